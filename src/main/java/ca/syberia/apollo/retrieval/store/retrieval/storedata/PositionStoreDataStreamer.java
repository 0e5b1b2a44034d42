/*
 * Base for output formats that record where the data came from. Its input subject also gets a
 * location triple from the packet position, and its output subject also gets the output file name.
 * The output format is fixed through the constructor by each subclass; the protected constructors
 * keep creation to subclasses and this package.
 */
package ca.syberia.apollo.retrieval.store.retrieval.storedata;

import ca.syberia.field.NmxField;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.RdfModel;

public class PositionStoreDataStreamer extends AbstractStoreDataStreamer
{
	private final NmxField m_format; 
	
	protected PositionStoreDataStreamer(NmxField format)
	{
		this(format, null);
	}
	
	protected PositionStoreDataStreamer(NmxField format, GlobalMetadata globalMetadata)
	{
		super(globalMetadata);
		
		// Returned unchanged by getFormat for the output subject's format triple.
		m_format = format; 
	}
	
	public NmxField getFormat()
	{
		return m_format;
	}
	
	protected void addInputSubjectTriples(RdfModel bundle, NmxField inputSubject, NPPacket packet)
	{
		super.addInputSubjectTriples(bundle, inputSubject, packet);
		
		addLocationTriple(bundle, inputSubject, packet); 
	}
	
	protected void addOutputSubjectTriples(RdfModel bundle, NmxField outputSubject, NPPacket packet)
	{
		super.addOutputSubjectTriples(bundle, outputSubject, packet);
		
		addOutputFileNameTriple(bundle, outputSubject); 
	}
}
