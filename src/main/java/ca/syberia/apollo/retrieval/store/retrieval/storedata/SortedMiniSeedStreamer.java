/*
 * Writes the conversion description for MiniSEED output, so input and output both use the MiniSEED
 * format. The output subject also gets the output file name and the SEED data record length. Both
 * values come from setSettings, which must run before the first packet for the description to
 * reflect them.
 */
package ca.syberia.apollo.retrieval.store.retrieval.storedata;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.TripleFactory;

public class SortedMiniSeedStreamer extends AbstractStoreDataStreamer
{
	private final static NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_MINISEED;
	
	/**
	 * Stays 0 until setSettings or setDataFrameLength assigns it, and a 0 would then be written as
	 * the record length.
	 */
	private int m_dataFrameLength;
	
	public SortedMiniSeedStreamer()
	{
		this(null);
	}
	
	public SortedMiniSeedStreamer(GlobalMetadata globalMetadata)
	{
		super(globalMetadata);
	}
	
	public NmxField getFormat()
	{
		return FORMAT;
	}
	
	protected void addOutputSubjectTriples(RdfModel bundle, NmxField outputSubject, NPPacket packet)
	{
		super.addOutputSubjectTriples(bundle, outputSubject, packet);
		
		addOutputFileNameTriple(bundle, outputSubject); 
		
		bundle.addTriple(TripleFactory.triple(outputSubject, PredefinedTokens.NMX_TERMS_SEED_DATA_RECORD_LENGTH, NmxNumber.get(getDataFrameLength()), true)); 
	}

	protected void setSettings(RetrievalSettings settings)
	{
		super.setSettings(settings);
		
		// Runs after the superclass stores the file name, so both output values come from the same
		// settings.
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
