/*
 * Reports the JVM's current total heap size, as returned by Runtime.totalMemory, as one channel.
 * Its single triple links the total-memory resource to a number through the RDF value predicate.
 * The triple is built on first use, and after that only its object is replaced. Because isOnDemand
 * returns false, the periodic source's createPacket adds this triple to every data packet it
 * builds.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

public class TotalMemoryChannelServer extends AbstractChannelServer {
	private Triple	m_triple;

	public TotalMemoryChannelServer(NmxField prefix) {
		super(prefix);
	}

	public boolean isOnDemand() {
		return false;
	}

	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SYSTEM;
	}

	public NmxField getPayloadNameForMeta() {
		return PredefinedTokens.PAYLOAD_META;
	}

	/**
	 * Each call reads the runtime again, so two packets built a second apart can carry different
	 * totals.
	 */
	protected Triple getDataTriple() {
		updateValue();
		return m_triple;
	}

	// Creates the triple once, then only refreshes its value
	private void updateValue() {
		if (m_triple == null) {
			m_triple = createTriple();
		} else {
			m_triple.setObject(getValue());
		}
	}

	protected Triple createTriple() {
		return new Triple(getField(), PredefinedTokens.RDF_VALUE, getValue(), true);
	}

	protected NmxField getField() {
		return PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL;
	}

	public ca.syberia.field.NmxField getValue() {
		return new NmxNumber(Runtime.getRuntime().totalMemory());
	}

	public void addDataTriples(NPPacket packet) {
		// Reuses the first payload that carries the system-data name if there is one. Otherwise it
		// creates a binary RDF payload under that name and attaches it, so several servers writing
		// into one packet share one payload. An existing payload is cast to RDFPayload.
		List payloads = packet.getPayloadsByName(getPayloadNameForData());
		RDFPayload payload = null;
		if (payloads == null || payloads.size() == 0) {
			payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(),
					getPayloadNameForData());
			packet.addPayload(payload);
		} else {
			payload = (RDFPayload) payloads.get(0);
		}
		payload.addTriple(getDataTriple());
	}

	protected void addMetaDataTriples(MetadataPayload payload) {
		// Declares the total as a labelled part of the memory resource. It then types it and binds
		// it to this instrument's controller SOH band under the system payload, the same payload
		// name addDataTriples writes to.
		payload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY,
				PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL,
				PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_TOTAL);
		payload
				.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL,
						PredefinedTokens.NMX_TYPE_TOTAL_MEMORY, new BandId(MyInstrumentId.get(),
								PredefinedTokens.BAND_SOH_CONTROLLER),
						PredefinedTokens.PAYLOAD_SYSTEM);
	}
}
