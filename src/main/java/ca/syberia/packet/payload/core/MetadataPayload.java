package ca.syberia.packet.payload.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * This class implements an NRDF payload. This payload
 * contains RDF triple information.
 *
 */
public class MetadataPayload implements RDFPayload {

	/**
	 * Saves the various helper functions from being repeated.
	 */
	private final BinaryRdfPayloadTwo m_delegate;

	/**
	 * Loads an existing <code>MetadataPayload</code> from a stream.
	 */
	public MetadataPayload(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		// This class holds no payload state of its own. Every constructor and operation goes to a
		// BinaryRdfPayloadTwo delegate.
		m_delegate = new BinaryRdfPayloadTwo(header, stream);
	}

	/**
	 * Loads an existing <code>MetadataPayload</code> from byte array.
	 */
	public MetadataPayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		m_delegate = new BinaryRdfPayloadTwo(header, buffer);
	}

	/**
	 * Constructs a new <code>MetadataPayload</code> with a given name.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param name The name for this payload
	 */
	public MetadataPayload(NmxHeader header, NmxField name) {
		m_delegate = new BinaryRdfPayloadTwo(header, name);
	}

	/**
	 * The delegate is built from an existing binary RDF payload, which lets its triples be used
	 * through this class's helper methods.
	 */
	public MetadataPayload(NmxHeader header, AbstractBinaryRdfPayload payload) throws IOException {
		m_delegate = new BinaryRdfPayloadTwo(header, payload);
	}

	/**
	 * Constructs a new <code>MetadataPayload</code> backed by a byte array.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param guts The bytes holding this payload.
	 * @param offsetToPayload The offset of this payload within the bytes.
	 */
	public MetadataPayload(NmxHeader header, ByteArray guts, int offsetToPayload) throws UnknownPayloadTypeException {
		m_delegate = new BinaryRdfPayloadTwo(header, guts, offsetToPayload);
	}

	/**
	 * Adds the type and a band payload. This is just a short-cut
	 * for using the more general addType and addBandPayload.
	 *
	 * @param resource The resource to add the type to.
	 * @param type The type to add to the resource. Adds the type as rdf.
	 * @param bandId The id of the band to add to the resource. Adds the band id as nmx.
	 * @param payloadName The name of the binary payload to add for the band. Adds the type as rdf.
	 */
	public void addTypeBandPayload(NmxField resource, NmxField type, BandId bandId, NmxField payloadName) {
		// The rdf:type triple is added before the band and payload triples, and the bundle keeps
		// them in that order.
		addType(resource, type);
		addBandPayload(resource, bandId, payloadName);
	}

	/**
	 * Adds the type with its type index, then a band payload.
	 *
	 * @param resource The resource to add the type to.
	 * @param type The type to add to the resource.
	 * @param typeIndex The type index to add to the resource.
	 * @param bandId The id of the band to add to the resource.
	 * @param payloadName The name of the binary payload to add for the band.
	 */
	public void addTypeBandPayload(NmxField resource, NmxField type, int typeIndex, BandId bandId, NmxField payloadName) {
		addType(resource, type, typeIndex);
		addBandPayload(resource, bandId, payloadName);
	}

	/**
	 * Adds a band payload to this resource. A Band Id and
	 * and association with a payload are added.
	 *
	 * @param resource The resource to add the band to.
	 * @param bandId The band Id to add. Adds the band id as nmx.
	 * @param payloadName The name of the binary payload to add for the band. Adds the type as rdf.
	 */
	public void addBandPayload(NmxField resource, BandId bandId, NmxField payloadName) {
		// The band id goes in through toField with an explicit object type byte. The payload name
		// goes in as a resource, not a literal.
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.NMX_TERMS_BAND, bandId.toField(), (byte) 12));
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.NMX_TERMS_PAYLOAD, payloadName, false));
	}

	/**
	 * Adds a band to this resource.
	 * In turtle syntax:
	 * 	resource nmx:band bandId.
	 *
	 * @param resource The resource to add the band to.
	 * @param bandId The band Id to add, as a domain relative URI.
	 */
	public void addBand(NmxField resource, BandId bandId) {
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.NMX_TERMS_BAND, bandId.toField(), Triple.OBJECT_URI_REFERENCE_DOMAIN_RELATIVE));
	}

	/**
	 * The band of the packet this payload is in, or null when its header is not an NP header.
	 */
	public BandId getBandId() {
		NmxHeader header = m_delegate.getHeader();
		return (header instanceof NpHeader) ? ((NpHeader) header).getBandId() : null;
	}

	/**
	 * Sets the type of the resource. This is added as an rdf:type.
	 *
	 * @param resource The resource to add the type to.
	 * @param type The type to add to the resource.
	 */
	public void addType(NmxField resource, NmxField type) {
		// The last argument false marks the object as a resource rather than a literal. Type
		// indexes and labels pass true.
		m_delegate.addTriple(new Triple(resource, RdfSchema.RDF_TYPE, type, false));
	}

	/**
	 * Sets the type of the resource. This is added as an rdf:type.
	 *
	 * @param resource The resource to add the type to.
	 * @param type The type to add to the resource.
	 * @param typeIndex The type index to add to the resource.
	 */
	public void addType(NmxField resource, NmxField type, int typeIndex) {
		addType(resource, type);
		addTypeIndex(resource, typeIndex);
	}

	/**
	 * Adds the type index to the resource. This is added as an nmx:typeindex.
	 *
	 * @param resource The resource to add the type index to.
	 * @param typeIndex The type index for the resource.
	 */
	public void addTypeIndex(NmxField resource, int typeIndex) {
		// The index is wrapped in an NmxNumber and stored as a literal.
		m_delegate.addTriple(new Triple(resource, NmxSchema.TERMS_TYPEINDEX, new NmxNumber(typeIndex), true));
	}

	/**
	 * Add a part to the resource. This is added as an dc:haspart.
	 *
	 * @param resource The resource to add a part to.
	 * @param part The part to add to the resource.
	 */
	public void addPart(NmxField resource, NmxField part) {
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.DC_HAS_PART, part, false));
	}

	/**
	 * Defines a type as a subclass of a closed group.
	 *
	 * @param type The type to define as a group.
	 */
	public void defineAsGroup(NmxField type) {
		// Every call adds another subclass triple. Defining the same type twice therefore yields
		// the same triple twice unless the bundle drops duplicates.
		setAsSubClassOf(type, NmxSchema.TYPE_CLOSEDGROUP);
	}

	/**
	 * States that one type is a subclass of another.
	 *
	 * @param type The type that will be the subclass
	 * @param parentClass The parent of this class
	 */
	public void setAsSubClassOf(NmxField type, NmxField parentClass) {
		m_delegate.addTriple(new Triple(type, RdfSchema.RDFS_SUBCLASSOF, parentClass, false));
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax:
	 * 	resource dc:hasPart part.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param label The label to add for the part.
	 */
	public void addPartWithLabel(NmxField resource, NmxField part, NmxField label) {
		addPart(resource, part);
		addLabel(part, label);
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax:
	 * 	resource dc:hasPart part.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param label The label to add for the part.
	 */
	public void addPartWithLabel(NmxField resource, NmxField part, BandId label) {
		// The band id is turned into a string and then into an NmxString, so the label is stored
		// as a string literal.
		addPartWithLabel(resource, part, label.toString());
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax:
	 * 	resource dc:hasPart part.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param label The label to add for the part.
	 */
	public void addPartWithLabel(NmxField resource, NmxField part, String label) {
		addPartWithLabel(resource, part, new NmxString(label));
	}

	/**
	 * Adds a part of a given type to the resource.
	 * In turtle syntax (overriding the type derived from part):
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 */
	public void addPartOfType(NmxField resource, NmxField part, NmxField type) {
		addPart(resource, part);
		addType(part, type);
	}

	/**
	 * Adds a part of a given type and type index to the resource.
	 * In turtle syntax:
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part nmx:typeindex typeIndex.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param typeIndex The type index for this part.
	 */
	public void addPartOfType(NmxField resource, NmxField part, NmxField type, int typeIndex) {
		addPart(resource, part);
		addType(part, type, typeIndex);
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax (overriding the type derived from part):
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part nmx:typeindex typeIndex.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param typeIndex The type index for this part.
	 * @param label The label for this part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField type, int typeIndex, NmxField label) {
		// Triples are added in this order: hasPart, type, typeindex, label.
		addPart(resource, part);
		addType(part, type, typeIndex);
		addLabel(part, label);
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax (overriding the type derived from part):
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param label The label for this part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField type, NmxField label) {
		addPart(resource, part);
		addType(part, type);
		addLabel(part, label);
	}

	/**
	 * Adds a group to the resource with the label for it.
	 * In turtle syntax (overriding the type derived from group):
	 * 	groupType rdfs:subClassOf closedGroup.
	 * 	resource dc:hasPart group.
	 * 	group rdf:type groupType.
	 * 	group rdfs:label groupLabel.
	 *
	 * @param resource The resource to add the group to.
	 * @param group The group to add to the resource.
	 * @param groupType The type to add for the group.
	 * @param groupLabel The label for the group.
	 */
	public void addGroupOfTypeWithLabel(NmxField resource, NmxField group, NmxField groupType, NmxField groupLabel) {
		// The group type is declared a subclass of the closed group before the part triples are
		// added. The declaration is repeated for each group of that type.
		defineAsGroup(groupType);
		addPartOfTypeWithLabel(resource, group, groupType, groupLabel);
	}

	/**
	 * As addGroupOfTypeWithLabel, with a type index for the group.
	 *
	 * @param resource The resource to add the group to.
	 * @param group The group to add to the resource.
	 * @param groupType The type to add for the group.
	 * @param typeIndex The type index for the group.
	 * @param groupLabel The label for the group.
	 */
	public void addGroupOfTypeWithLabel(NmxField resource, NmxField group, NmxField groupType, int typeIndex, NmxField groupLabel) {
		defineAsGroup(groupType);
		addPartOfTypeWithLabel(resource, group, groupType, typeIndex, groupLabel);
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax (overriding the type derived from part):
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param label The label to add for this part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField type, String label) {
		addPartOfTypeWithLabel(resource, part, type, new NmxString(label));
	}

	/**
	 * Adds a part and type to the resource with the label for it.
	 * In turtle syntax (overriding the type derived from part):
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part nmx:typeindex typeIndex.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param typeIndex The type index for this part.
	 * @param label The label to add for this part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField type, int typeIndex, String label) {
		addPartOfTypeWithLabel(resource, part, type, typeIndex, new NmxString(label));
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax:
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param label The label for this part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField type, BandId label) {
		addPartOfTypeWithLabel(resource, part, type, label.toString());
	}

	/**
	 * Adds a part to the resource with the label for it.
	 * In turtle syntax, adds the typeIndex like so:
	 * 	resource dc:hasPart part.
	 * 	part rdf:type type.
	 * 	part nmx:typeindex typeIndex.
	 * 	part rdfs:label label.
	 *
	 * @param resource The resource to add the part to.
	 * @param part The part to add to the resource.
	 * @param type The type to add for the part.
	 * @param typeIndex The type index for this part.
	 * @param label The label for this part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField type, int typeIndex, BandId label) {
		addPartOfTypeWithLabel(resource, part, type, typeIndex, label.toString());
	}

	/**
	 * Adds a value for a resource.
	 * In turtle syntax:
	 * 	resource rdf:value value.
	 *
	 * @param resource The resource to add the value to.
	 * @param value The value for this resource.
	 * @param isLiteral Shows if this value should just be interpreted as a literal.
	 */
	public void addValue(NmxField resource, NmxField value, boolean isLiteral) {
		// This overload sets only literal or not. The overload below gives the object type byte
		// directly.
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.RDF_VALUE, value, isLiteral));
	}

	/**
	 * Adds a value for a resource.
	 * In turtle syntax:
	 * 	resource rdf:value value.
	 *
	 * @param resource The resource to add the value to.
	 * @param value The value for this resource.
	 * @param objectType The object type of the value.
	 */
	public void addValue(NmxField resource, NmxField value, byte objectType) {
		// objectType is handed to Triple unchanged; this class does not check it.
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.RDF_VALUE, value, objectType));
	}

	/**
	 * The same as the byte form, with the object type given by its enumeration constant.
	 */
	public void addValue(NmxField resource, NmxField value, Triple.ObjectType objectType) {
		addValue(resource, value, objectType.getCode());
	}

	/**
	 * Adds a label for a resource.
	 * In turtle syntax:
	 * 	resource rdfs:label label.
	 * The label is added as a literal.
	 *
	 * @param resource The resource to add the label to.
	 * @param label The label for this resource.
	 */
	public void addLabel(NmxField resource, NmxField label) {
		// Labels are always stored as literals, whatever kind of field is passed.
		m_delegate.addTriple(new Triple(resource, PredefinedTokens.RDF_LABEL, label, true));
	}

	//////////// Simple pass-throughs

	public Collection getTriples() {
		return m_delegate.getTriples();
	}

	public TriplesBundle getTriplesBundle() {
		return m_delegate.getTriplesBundle();
	}

	/**
	 * Serializes the payload to the given stream.
	 *
	 * @param stream Where to write this object to.
	 */
	public void write(DataOutput stream) throws IOException {
		// Everything written comes from the delegate, including the header, extension headers and
		// body.
		m_delegate.write(stream);
	}

	public void addTriple(NmxField subj, NmxField pred, NmxField obj) {
		m_delegate.addTriple(subj, pred, obj);
	}

	public void addTriple(PrefixedTriple triple) {
		m_delegate.addTriple(triple);
	}

	public void addTriple(String subj, String pred, NmxField obj) {
		m_delegate.addTriple(subj, pred, obj);
	}

	public void addTriple(String subj, String pred, String obj) {
		m_delegate.addTriple(subj, pred, obj);
	}

	public void addTriple(Triple triple) {
		m_delegate.addTriple(triple);
	}

	public void addTriples(TriplesBundle triples) {
		m_delegate.addTriples(triples);
	}

	public boolean equals(Object obj) {
		// The argument is passed on unchanged. Another MetadataPayload is not unwrapped to its own
		// delegate before the comparison.
		return m_delegate.equals(obj);
	}

	public void load() throws IOException, UnknownPayloadTypeException {
		m_delegate.load();
	}

	public void loadBody(DataInputStream stream, int bodySize) throws IOException {
		m_delegate.loadBody(stream, bodySize);
	}

	public void writeBody(DataOutput stream) throws IOException {
		m_delegate.writeBody(stream);
	}

	public void addExtensionHeader(ExtensionHeader header) {
		m_delegate.addExtensionHeader(header);
	}

	public ByteArray getByteArray() {
		return m_delegate.getByteArray();
	}

	public NmxHeader getHeader() {
		return m_delegate.getHeader();
	}

	public NmxField getName() {
		return m_delegate.getName();
	}

	public NmxField getType() {
		return m_delegate.getType();
	}

	public boolean hasByteArray() {
		return m_delegate.hasByteArray();
	}

	public void payloadChanged() {
		// Callers that change the triples must call this so that the delegate drops any cached or
		// serialized form.
		m_delegate.payloadChanged();
	}

	public int size() {
		return m_delegate.size();
	}

	public void setZipped() {
		m_delegate.setZipped();
	}

	public List getExtHeaders() {
		return m_delegate.getExtHeaders();
	}

	public void setTriples(TriplesBundle triples) {
		m_delegate.setTriples(triples);
	}

	public long getEndTime() {
		return m_delegate.getEndTime();
	}

	public long getTime() {
		return m_delegate.getTime();
	}

	public Position getPosition() {
		return m_delegate.getPosition();
	}

	public RdfModel getRdfModel() {
		return m_delegate.getRdfModel();
	}
}
