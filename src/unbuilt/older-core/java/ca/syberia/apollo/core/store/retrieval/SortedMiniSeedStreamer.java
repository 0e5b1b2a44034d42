package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

/**
 * Streams SEED data formatted into Miniseed records
 */

public class SortedMiniSeedStreamer extends StoreDataStreamer
{
	private static final NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_MINISEED;
    private int m_dataFrameLength;
	
	/**
	 * Supplies format of data handled by this streamer
	 * @return NmxField containing the Miniseed data format
	 */
	public NmxField getFormat()
	{
		return FORMAT;
	}

	/**
	 * Supplies subject output source triples for insertion into a header
	 * @param bundle TriplesBundle to add triples to 
	 * @param outputSubject NmxField containing the URI of the output SEED file
	 * @param packet NPPacket to source extra data for additional triples
	 */
	protected void addOutputSubjectTriples(TriplesBundle bundle, NmxField outputSubject, NPPacket packet)
	{
		super.addOutputSubjectTriples(bundle, outputSubject, packet);
		// The file name triple is added after the base output triples.
		addOutputFileNameTriple(bundle, outputSubject);
		
		// The record length is whatever was last set. It stays 0 unless setSettings or
		// setDataFrameLength ran first.
		bundle.addTriple(new Triple(outputSubject, PredefinedTokens.NMX_TERMS_SEED_DATA_RECORD_LENGTH, 
									new NmxNumber(getDataFrameLength()), true));
	}
	
	protected void setSettings(RetrievalSettings settings)
	{
		super.setSettings(settings);
	    // Copies the length once, after the base settings are stored. A later setDataFrameLength
	    // overrides it.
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
