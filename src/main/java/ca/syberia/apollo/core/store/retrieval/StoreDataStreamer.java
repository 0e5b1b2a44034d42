/*
 * Writes a fixed-size binary RDF block describing the data conversion into the output stream,
 * after the superclass's first-packet step and before any packet data. The block's triples come
 * from three fixed static subjects: a main description that links to an input part and an output
 * part. The input is always typed as MiniSEED, while the output format comes from the subclass
 * through getFormat. Subclasses can extend the description through the protected add methods and
 * the addOtherTriples hook. The output file name is taken from the retrieval settings.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.LocationField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.BinaryRdfBlockWriter;
import ca.syberia.rdf.IteratedTriplesBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

public abstract class StoreDataStreamer extends MiniSeedStreamer {
	/**
	 * Size in bytes of the description block written ahead of the data, whatever the length of the
	 * serialized bundle.
	 */
	public static final int DATA_CONVERSION_DESCRIPTION_SIZE = 512;
	
	/**
	 * Starts as an empty string, so the name is non-null until setSettings or setOutputFileName
	 * replaces it.
	 */
	private String m_outputFileName = "";
	

	public abstract NmxField getFormat();
	
	public void beforeStreamingFirstPacket(NPPacket packet) {
		super.beforeStreamingFirstPacket(packet);
		byte[] buffer = createDataConversionDescription(packet);
		try {
			// A failed write is logged and not rethrown, so streaming goes on without the
			// description block.
			this.m_outStream.write(buffer);
		} catch (Exception e) {
			Log.error(this, 1, "Got exception while writing data conversion description", e);
		}
	}
	
	private byte[] createDataConversionDescription(NPPacket packet) {
		TriplesBundle bundle = createTriples(packet);
		BinaryRdfBlockWriter writer = new BinaryRdfBlockWriter();
		byte[] bundleBytes = writer.write(bundle);
		// The block is always exactly 512 bytes, and unused trailing bytes stay zero. A serialized
		// bundle longer than that, such as one naming a long output file, is cut at 512 bytes.
		byte[] buffer = new byte[DATA_CONVERSION_DESCRIPTION_SIZE];
		System.arraycopy(bundleBytes, 0, buffer, 0, Math.min(bundleBytes.length, buffer.length));
		return buffer;
	}

	private TriplesBundle createTriples(NPPacket packet) {
		// The triples are added in a fixed order: main subject, then input, then output, then any
		// the subclass adds.
		TriplesBundle bundle = new IteratedTriplesBundle();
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
	 * This class never calls this helper; a subclass can use it to attach the packet's location to
	 * a subject.
	 */
	protected void addLocationTriple(TriplesBundle bundle, NmxField subject, NPPacket packet) {
		bundle.addTriple(new Triple(subject, PredefinedTokens.NMX_TERMS_LOCATION, getLocation(packet), true));
	}

	private LocationField getLocation(NPPacket packet) {
		return new LocationField(packet.getLocation());
	}

	protected void addOutputSubjectTriples(TriplesBundle bundle, NmxField subject, NPPacket packet) {
		bundle.addTriple(new Triple(subject, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DATA_CONVERSION_OUTPUT, true));
		bundle.addTriple(new Triple(subject, PredefinedTokens.NMX_TERMS_FORMAT, getFormat(), true));
	}
	
	protected void addInputSubjectTriples(TriplesBundle bundle, NmxField subject, NPPacket packet) {
		bundle.addTriple(new Triple(subject, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DATA_CONVERSION_INPUT, true));
		bundle.addTriple(new Triple(subject, PredefinedTokens.NMX_TERMS_FORMAT, PredefinedTokens.NMX_DATA_FORMAT_MINISEED, true));
	}
	
	/**
	 * The current name is read at call time, so it holds the settings destination only if
	 * setSettings ran before the first packet; otherwise it is empty.
	 */
	protected void addOutputFileNameTriple(TriplesBundle bundle, NmxField subject) {
		bundle.addTriple(new Triple(subject, PredefinedTokens.NMX_TERMS_FILENAME, NmxFieldFactory.load(getOutputFileName()), true));
	}
	
	/**
	 * Default hook adds nothing; subclasses override it to append their own triples.
	 */
	protected void addOtherTriples(TriplesBundle bundle, NPPacket packet) {
	}
	
	/**
	 * Each of the two has-part triples points at one of the fixed input and output subjects, which
	 * tie the three parts together.
	 */
	protected void addMainSubjectTriples(TriplesBundle bundle, NmxField subject, NmxField inputSubject, NmxField outputSubject, NPPacket packet) {
		bundle.addTriple(new Triple(subject, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DATA_CONVERSION_DESCRIPTION, true));
		bundle.addTriple(new Triple(subject, PredefinedTokens.DC_HAS_PART, inputSubject, true));
		bundle.addTriple(new Triple(subject, PredefinedTokens.DC_HAS_PART, outputSubject, true));
	}

	

	
	public static NmxField getMainSubject() {
		return PredefinedTokens.RESOURCE_DATA_CONVERSION_DESCRIPTION;
	}
	
	public static NmxField getInputSubject() {
		return PredefinedTokens.RESOURCE_DATA_CONVERSION_DESCRIPTION_INPUT;
	}
	
	public static NmxField getOutputSubject() {
		return PredefinedTokens.RESOURCE_DATA_CONVERSION_DESCRIPTION_OUTPUT;
	}
	
	
	protected void setSettings(RetrievalSettings settings) {
		super.setSettings(settings);
		// The file destination from the settings becomes the output file name, which later goes
		// into the description block.
		this.setOutputFileName(settings.getFileDestination());
	}
	
	public String getOutputFileName() {
		return m_outputFileName;
	}
	
	public void setOutputFileName(String name) {
		m_outputFileName = name;
	}

}
