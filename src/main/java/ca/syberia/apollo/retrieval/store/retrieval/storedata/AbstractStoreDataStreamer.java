/*
 * Writes a fixed-size RDF description block at the head of a MiniSEED-derived output stream, just
 * before the first packet is streamed. The block is built from three fixed subject nodes. The main
 * description subject is linked by hasPart to an input subject, which has MiniSEED as its format,
 * and to an output subject, whose format comes from getFormat. Subclasses add triples by
 * overriding the protected add*Triples hooks, which createTriples calls in a set order. The output
 * file name comes from setSettings, so settings must be applied before the first packet for the
 * name triple to carry it.
 */
package ca.syberia.apollo.retrieval.store.retrieval.storedata;

import ca.syberia.apollo.retrieval.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PositionField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneWriter;
import ca.syberia.util.Log;

public abstract class AbstractStoreDataStreamer extends MiniSeedStreamer
{
	
	/**
	 * The size of the data conversion description.
	 */
	public final static int DATA_CONVERSION_DESCRIPTION_SIZE = 512;
	
	/**
	 * Starts empty and is replaced by the file destination in setSettings; addOutputFileNameTriple
	 * reads it when the description is built.
	 */
	private String m_outputFileName = ""; 
	
	public AbstractStoreDataStreamer()
	{
		// Passes null metadata to the superclass.
		this(null);
	}
	
	public AbstractStoreDataStreamer(GlobalMetadata globalMetadata)
	{
		super(globalMetadata);
	}
	
	/**
	 * Gives the output-format node for the output subject; each concrete streamer returns a fixed
	 * format.
	 */
	abstract public NmxField getFormat();
	
	/**
	 * Runs before the first packet, so the description block comes before any packet data in the
	 * output; a failed write is only logged, and this method still returns normally.
	 */
	public void beforeStreamingFirstPacket(NPPacket packet)
	{
		super.beforeStreamingFirstPacket(packet);
		
		// The description uses this first packet, so its position and band shape the block.
		byte[] buffer = createDataConversionDescription(packet);
	
		try
		{
			getOutputStream().write(buffer); 
		}
		catch (Exception e)
		{
			Log.error(this, 1, "Got exception while writing data conversion description", e);
		}

	}

	/**
	 * The buffer is newly allocated and therefore zero-filled: a 300-byte bundle fills bytes 0 to
	 * 299 and leaves bytes 300 to 511 as zeros.
	 */
	private byte[] createDataConversionDescription(NPPacket packet)
	{
		RdfModel bundle = createTriples(packet); 
		
		BinaryRdfBlockOneWriter writer = new BinaryRdfBlockOneWriter();
		
		byte[] bundleBytes = writer.write(bundle);
		
		byte[] buffer = new byte[DATA_CONVERSION_DESCRIPTION_SIZE]; 
		
		// A serialized bundle longer than 512 bytes, such as one naming a long output file, is
		// cut at 512 bytes, so the data still starts right after the header.
		System.arraycopy(bundleBytes, 0, buffer, 0, Math.min(bundleBytes.length, buffer.length)); 
		
		return buffer;
	}

	/**
	 * Triples are added in this order: main subject, input, output, then the addOtherTriples hook.
	 * All three subjects are the same fixed resources returned by the static getters.
	 */
	private RdfModel createTriples(NPPacket packet)
	{
		RdfModel bundle = RdfModelFactory.load(10);
		
		NmxField mainSubject = getMainSubject();
		NmxField inputSubject = getInputSubject();
		NmxField outputSubject = getOutputSubject();
		addMainSubjectTriples(bundle, mainSubject, inputSubject, outputSubject, packet); 
		
		addInputSubjectTriples(bundle, inputSubject, packet);
		
		addOutputSubjectTriples(bundle, outputSubject, packet);
		
		addOtherTriples(bundle, packet);
		
		return bundle;
	}
	
	/**
	 * Only subclasses call this; the location is taken from the position of the packet passed in.
	 */
	protected void addLocationTriple(RdfModel bundle, NmxField subject, NPPacket packet)
	{
		bundle.addTriple(TripleFactory.triple(subject, PredefinedTokens.NMX_TERMS_LOCATION, getLocation(packet), true)); 
		
	}
	private PositionField getLocation(NPPacket packet)
	{
		return PositionField.get(packet.getPosition());
	}	

	protected void addOutputSubjectTriples(RdfModel bundle, NmxField outputSubject, NPPacket packet)
	{
		bundle.addTriple(TripleFactory.triple(outputSubject, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DATA_CONVERSION_OUTPUT, true));
		bundle.addTriple(TripleFactory.triple(outputSubject, PredefinedTokens.NMX_TERMS_FORMAT, getFormat(), true));
	}

	protected void addInputSubjectTriples(RdfModel bundle, NmxField inputSubject, NPPacket packet)
	{
		bundle.addTriple(TripleFactory.triple(inputSubject, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DATA_CONVERSION_INPUT, true));
		bundle.addTriple(TripleFactory.triple(inputSubject, PredefinedTokens.NMX_TERMS_FORMAT, PredefinedTokens.NMX_DATA_FORMAT_MINISEED, true));
	}

	protected void addOutputFileNameTriple(RdfModel bundle, NmxField outputSubject)
	{
		bundle.addTriple(TripleFactory.triple(outputSubject, PredefinedTokens.NMX_TERMS_FILENAME, NmxString.get(getOutputFileName(), null, true), true)); 
	}
	
	/**
	 * Empty hook that runs last, so subclasses can add triples that belong to no one subject.
	 */
	protected void addOtherTriples(RdfModel bundle, NPPacket packet)
	{
		
	}

	/**
	 * Types the main subject as a conversion description and links it to both the input and output
	 * subjects by hasPart.
	 */
	protected void addMainSubjectTriples(RdfModel bundle, NmxField mainSubject, NmxField inputSubject, NmxField outputSubject, NPPacket packet)
	{
		bundle.addTriple(TripleFactory.triple(mainSubject, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DATA_CONVERSION_DESCRIPTION, true));
		bundle.addTriple(TripleFactory.triple(mainSubject, PredefinedTokens.DC_HAS_PART, inputSubject, true));
		bundle.addTriple(TripleFactory.triple(mainSubject, PredefinedTokens.DC_HAS_PART, outputSubject, true));
	}

	public static NmxField getMainSubject()
	{
		return PredefinedTokens.RESOURCE_DATA_CONVERSION_DESCRIPTION;
	}
	
	public static NmxField getInputSubject()
	{
		return PredefinedTokens.RESOURCE_DATA_CONVERSION_DESCRIPTION_INPUT;
	}
	
	public static NmxField getOutputSubject()
	{
		return PredefinedTokens.RESOURCE_DATA_CONVERSION_DESCRIPTION_OUTPUT;
	}
	
	/**
	 * Calls the superclass first, then copies the file destination, so getOutputFileName matches
	 * the latest settings.
	 */
	protected void setSettings(RetrievalSettings settings)
	{
		super.setSettings(settings); 
		
		setOutputFileName(settings.getFileDestination());
	}

	public String getOutputFileName()
	{
		return m_outputFileName;
	}

	public void setOutputFileName(String outputFileName)
	{
		m_outputFileName = outputFileName;
	}
}
