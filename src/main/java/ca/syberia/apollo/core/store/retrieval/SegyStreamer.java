/*
 * Streams stored data in SEG-Y format. Input subjects get the base triples plus a location triple
 * and an instrument serial number triple, and output subjects get the base triples plus an output
 * file name triple.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

public class SegyStreamer extends StoreDataStreamer
{
  private static NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_SEGY;

  public NmxField getFormat()
  {
    return FORMAT;
  }

  /**
   * The base triples are added first, and the format-specific triples are appended after them.
   */
  protected void addInputSubjectTriples(TriplesBundle bundle, NmxField inputSubject, NPPacket packet) {
    super.addInputSubjectTriples(bundle, inputSubject, packet);

    addLocationTriple(bundle, inputSubject, packet);
    addSerialNumberTriple(bundle, inputSubject, packet);
  }

  protected void addOutputSubjectTriples(TriplesBundle bundle, NmxField outputSubject, NPPacket packet) {
    super.addOutputSubjectTriples(bundle, outputSubject, packet);
    addOutputFileNameTriple(bundle, outputSubject);
  }

  private void addSerialNumberTriple(TriplesBundle bundle, NmxField subject, NPPacket packet) {
    bundle.addTriple(
              new Triple(subject, PredefinedTokens.NMX_TERMS_SERIALNUMBER,
                getSerialNumber(packet), true));
  }

  /**
   * The serial comes from the instrument id that the packet's band gives as its data source.
   */
  protected NmxField getSerialNumber(NPPacket packet) {
    InstrumentId instrumentId = packet.getBandId().getDataSource();

    return NmxNumber.get(instrumentId.getSerial());
  }

}
