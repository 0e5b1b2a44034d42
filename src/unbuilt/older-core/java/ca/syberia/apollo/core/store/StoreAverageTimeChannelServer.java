/*
 * Serves one value on demand: the store's average time per band in hours, as an RDF triple in a
 * data payload, plus metadata giving its label, units and band. getDataTriple builds the triple on
 * first use and after that only replaces its object, so each request computes the average again
 * from the store through one fixed band filter. Computation fails with ChannelServerException when
 * the store does not exist or is not ready.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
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
import ca.syberia.store.BandFilter;
import ca.syberia.store.TimeSeriesBandFilter;

import java.util.List;

public class StoreAverageTimeChannelServer extends AbstractChannelServer {
	 
	/**
	 * Created once and reused for every average request.
	 */
	private final BandFilter m_filter = new TimeSeriesBandFilter();
	
    private Triple m_triple;
    private NmxField m_field;
	private NmxField m_dataPayload;

	public StoreAverageTimeChannelServer(NmxField field) {
		super(field);
	}

	protected NmxField getField() {
		// Built lazily and cached; the data triple and all metadata triples use this same field as
		// their subject.
		if (m_field == null) {
			m_field = getTimedField(PredefinedTokens.RESOURCE_STORE_AVG_TIME_USED_FOR_BAND);
		}
		return m_field;
	}
	
	public boolean isOnDemand() {
		return true;
	}
	
	public NmxField getPayloadNameForMeta() {
		return PredefinedTokens.PAYLOAD_META;
	}

	protected Triple getDataTriple() throws ChannelServerException {
		updateValue();
		return m_triple;
	}
	
	private void updateValue() throws ChannelServerException {
		// The first call builds the triple; later calls reuse it and only swap in a newly computed
		// value.
		if (m_triple == null) {
			m_triple = createTriple();
		}
		else {
			m_triple.setObject(getValue());
		}
	}

	public NmxField getValue() throws ChannelServerException {
		try {
			return calculateAvgTime();
		}
		catch (Exception e) {
			throw new ChannelServerException("Could not calculate values for Store Average Time", e);
		}
	}
	
	private NmxField calculateAvgTime() throws ChannelServerException {
		if(StoreExists.not() || StoreReady.not()) {
			throw new ChannelServerException("Store is invalid or not ready.  Could not calculate Store Average Time");
		}
		return new NmxNumber(getAvgTimeInHours());
	}

	private double getAvgTimeInHours() {
		// Converts minutes to hours with floating division, e.g. 90 minutes gives 1.5.
		return getStore().getAverageMinutesPerBand(m_filter) / 60.0;
	}
	
	public NmxField getPayloadNameForData() {
		if (m_dataPayload == null) {
			m_dataPayload = PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND;
		}
		return m_dataPayload;
	}
	
	protected Triple createTriple() throws ChannelServerException {
		return new Triple(getField(), PredefinedTokens.RDF_VALUE, getValue(), true); 
	}
	
	public void addDataTriples(NPPacket packet) throws ChannelServerException {
		List payloads = packet.getPayloadsByName(getPayloadNameForData());
		RDFPayload payload = null;
		// Reuses the first payload already in the packet under the data payload name; a new one is
		// created and added only when none exists.
		if ((payloads == null) || (payloads.size() == 0)){
			payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
			packet.addPayload(payload);
		}
		else {
			payload	= (RDFPayload)payloads.get(0);
		}
		payload.addTriple(getDataTriple());			
	}
	
	protected void addMetaDataTriples(MetadataPayload payload) {
		
		NmxField store = getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE);
		
		payload.addPartWithLabel(store,
				getField(),PredefinedTokens.LABEL_STORE_AVG_TIME_USED);
		payload.addTriple(getField(),
				PredefinedTokens.NMX_TERMS_UNITS, PredefinedTokens.NMX_UNIT_HOURS);
		
		// Ties the field to this instrument's SOH controller band and to the same data payload
		// name used in addDataTriples.
		payload.addTypeBandPayload(getField(),
						PredefinedTokens.NMX_TYPE_STORE_TIME_AVG_USED,
						new BandId(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER),
						getPayloadNameForData());
	}
}
