package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

/**
 * Streams out the retrieved time series data in SEGY format
 */
public class SegyStreamer extends StoreDataStreamer
{
	private static NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_SEGY;
	
	/**
	 * Supplies format of data handled by this streamer
	 * @return the SEGY data format
	 */
	public NmxField getFormat()
	{
		return FORMAT;
	}

	/**
	 * Supplies input subject triples and their source data for insertion into a header
	 * @param bundle TriplesBundle to add triples to 
	 * @param inputSubject Subject NmxField containing the URI of data being read
	 * @param packet NPPacket to source extra data for additional triples
	 */
	protected void addInputSubjectTriples(TriplesBundle bundle, NmxField inputSubject, NPPacket packet)
	{
		// Base triples go in first, then location and serial number.
		super.addInputSubjectTriples(bundle, inputSubject, packet);
		addLocationTriple(bundle, inputSubject, packet);
		addSerialNumberTriple(bundle, inputSubject, packet);
	}
	
	/**
	 * Supplies subject and output source triples for insertion into a header
	 * @param bundle TriplesBundle to add triples to 
	 * @param outputSubject NmxField containing the URI of the output SEGY file
	 * @param packet NPPacket passed on to the base implementation
	 */
	protected void addOutputSubjectTriples(TriplesBundle bundle, NmxField outputSubject, NPPacket packet)
	{
		super.addOutputSubjectTriples(bundle, outputSubject, packet);
		addOutputFileNameTriple(bundle, outputSubject);
	}
	
	/**
	 * Adds to bundle the triple for the instrument serial number for a subject URI
	 * @param bundle TriplesBundle to add triple to
	 * @param subject NmxField containing the subject URI
	 * @param packet NPPacket to source the instrument serial number
	 */
	private void addSerialNumberTriple(TriplesBundle bundle, NmxField subject, NPPacket packet)
	{
        // A serial number triple is added on every call, whether or not the bundle already holds
        // one for this subject.
        bundle.addTriple( new Triple(subject, 
        						PredefinedTokens.NMX_TERMS_SERIALNUMBER, 
        						getSerialNumber(packet), true ) );
	}
	
	protected NmxField getSerialNumber(NPPacket packet)
	{
		// The serial number comes from the data source of the packet's band id, not from the
		// subject URI.
		InstrumentId instrumentId = packet.getBandId().getDataSource();
		return new NmxNumber(instrumentId.getSerial());
	}
}
