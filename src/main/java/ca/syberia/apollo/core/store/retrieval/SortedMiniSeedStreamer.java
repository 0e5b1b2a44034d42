/*
 * Streams stored data as miniSEED. Output subjects get the base triples plus an output file name
 * triple and a SEED data record length triple. The length is copied from the retrieval settings
 * when setSettings runs, and it stays 0 until then or until setDataFrameLength is called.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

public class SortedMiniSeedStreamer extends StoreDataStreamer
{
  private static final NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_MINISEED;
  private int m_dataFrameLength;

  public NmxField getFormat() {
    return FORMAT;
  }

  protected void addOutputSubjectTriples(TriplesBundle bundle, NmxField outputSubject, NPPacket packet) {
    super.addOutputSubjectTriples(bundle, outputSubject, packet);

    addOutputFileNameTriple(bundle, outputSubject);
    
    bundle.addTriple(
              new Triple(outputSubject, PredefinedTokens.NMX_TERMS_SEED_DATA_RECORD_LENGTH,
                NmxNumber.get(getDataFrameLength()), true));
  }

  /**
   * Applies the base settings first and then takes the record length later written into the output
   * triples.
   */
  protected void setSettings(RetrievalSettings settings) {
    super.setSettings(settings);
    setDataFrameLength(settings.getDataFrameLength());
  }

  public int getDataFrameLength()
  {
    return m_dataFrameLength;
  }

  public void setDataFrameLength(int dataFrameLength)
  {
    m_dataFrameLength = dataFrameLength;
  }

}
