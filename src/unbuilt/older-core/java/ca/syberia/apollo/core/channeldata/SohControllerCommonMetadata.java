/*
 * Fills a packet's metadata payload with the controller's state-of-health description. It uses the
 * first payload already carrying the given name, or creates a zipped one and adds it to the
 * packet. Into that payload it writes the instrument root, the controller, its processor, store
 * and memory, and then one packet stream and one store division for each band in the store
 * acquisition map. Store and division resources pass through TimedNmxField, so their names carry
 * the store creation time; packet stream resources are indexed but not timed.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.MetadataPayload;

import java.util.Iterator;
import java.util.List;

public class SohControllerCommonMetadata implements CommonMetadata{

	protected static final String HTTP_PREFIX = "http://";
	protected static final String SLASH = "/";

	/**
	 * The steps run in this order because each later step attaches its nodes under resources an
	 * earlier one declared. For example, the memory hangs under the processor and the divisions
	 * under the store.
	 */
	public void addMetadata(NPPacket packet, NmxField payloadName) {

		List payloads = packet.getPayloadsByName(payloadName);
		MetadataPayload payload = null;

		// Only the first matching payload is filled, and any others are left as they are. A new
		// payload is added to the packet before it is filled, so the later steps write into the
		// packet itself.
		if (payloads != null && payloads.size() != 0) {
			payload = (MetadataPayload) payloads.get(0);
		} else {
			payload = new MetadataPayload(packet.getHeader(), payloadName);
			payload.setZipped();
			packet.addPayload(payload);
		}


		addControllerMeta(payload);
		addStoreCommon(payload);
		addMemory(payload);
		addPacketStreamAndStoreDivision(payload);

	}

	private void addControllerMeta(MetadataPayload payload) {

		// The blank token stands for the instrument itself and is typed with this instrument's
		// type.
		NmxField root = Token.BLANK_TOKEN;

		payload.addType(root,	MyInstrumentId.get().getInstrumentType());				

		payload.addPartOfTypeWithLabel(
			root,
			PredefinedTokens.RESOURCE_CONTROLLER,
			PredefinedTokens.NMX_TYPE_CONTROLLER,
			PredefinedTokens.LABEL_CONTROLLER);

		payload.addPartOfTypeWithLabel(
			PredefinedTokens.RESOURCE_CONTROLLER,
			PredefinedTokens.RESOURCE_CONTROLLER_PPC,
			PredefinedTokens.NMX_TYPE_PROCESSOR,
			PredefinedTokens.LABEL_CONTROLLER_PPC);

	}

	private void addStoreCommon(MetadataPayload payload){

	// adding a store node in the RDF and assigning it to
	// the controller through part-of type vocabulary
		NmxField store =
		getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE);

			payload.addPartOfTypeWithLabel(
			PredefinedTokens.RESOURCE_CONTROLLER,
		store,
			PredefinedTokens.NMX_TYPE_STORE,
			PredefinedTokens.LABEL_CONTROLLER_STORE);

	}

	private void addMemory(MetadataPayload payload){

		// 	added for RAM information
		payload.addPartOfTypeWithLabel(
				PredefinedTokens.RESOURCE_CONTROLLER_PPC,
				PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY,
				PredefinedTokens.NMX_TYPE_MEMORY,
				PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY);
	}

	/**
	 * Adds packetstream and store division information corresponding to each band in the RDF
	 * @param payload the metadata payload
	 */
	private void addPacketStreamAndStoreDivision(MetadataPayload payload) {

		int index;
		Token packetStream;
		Token packetStreamName;
		Token packetStreamOldestSeqNum;
		Token packetStreamOldestSeqNumDetails;
		
		NmxField division;
		NmxField fName;
		NmxField store;

		BandId bandId = null;

		Iterator it = getBandAcqMap().getBandsIterator();
		while (it.hasNext()) {
			bandId = (BandId) it.next();
			// The packet stream index becomes the suffix of every per-band resource below, so it
			// keeps each band's resources apart.
			index = getBandAcqMap().getPacketStreamIndex(bandId);

			division =
				getTimedToken(
					PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION,
					index);
			// The store name is built again here with the same inputs as in addStoreCommon, so
			// each division attaches to the store node declared there.
			store =
				getTimedField(
					PredefinedTokens.RESOURCE_CONTROLLER_STORE);
			payload.addPartOfTypeWithLabel(
				store,
				division,
				PredefinedTokens.NMX_TYPE_STORE_DIVISION,
				index,
				bandId);

			fName =
				getTimedToken(
					PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_NAME,
					index);
			payload.addPartOfTypeWithLabel(
				division,
				fName,
				PredefinedTokens.NMX_TYPE_NAME,
				new IndexedToken(PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_NAME,
				index));
			// The division name's value is the band id.
			payload.addValue(fName, bandId.toField(), (byte) 12);
			
		

			// packet stream name
			packetStream = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM,index);
			// Each packet stream sits directly under the controller and is labelled with the band
			// id.
			payload.addPartOfTypeWithLabel(
				PredefinedTokens.RESOURCE_CONTROLLER,
				packetStream,
				PredefinedTokens.NMX_TYPE_PACKETSTREAM,
				bandId);

			packetStreamName = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_NAME,index);
			payload.addPartOfType(
				packetStream,
				packetStreamName,
				PredefinedTokens.NMX_TYPE_NAME);
			payload.addValue(packetStreamName, bandId.toField(), (byte) 12);

			// oldest sequence number

			NmxField timedPayloadName = new IndexedToken(PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM,index);
		
			packetStreamOldestSeqNum = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO,index);
			// The label joins the band id and the label text, as in "band: label".
			payload.addPartWithLabel(packetStream,
						packetStreamOldestSeqNum,
						bandId+": "+			
						PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO);

			// The oldest sequence number is read from this instrument's controller SOH band, in
			// the payload indexed by this stream.
			payload.addTypeBandPayload(packetStreamOldestSeqNum,
					PredefinedTokens.NMX_TYPE_OLDESTSEQNUM,
					new BandId(MyInstrumentId.get(),PredefinedTokens.BAND_SOH_CONTROLLER),
					timedPayloadName);

			// oldest sequence number - added as details for DataDelay Plot
			packetStreamOldestSeqNumDetails = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS,index);
			// The details node is grouped under the oldest sequence number node and bound to the
			// same band and payload.
			payload.addGroupOfTypeWithLabel(packetStreamOldestSeqNum,
					packetStreamOldestSeqNumDetails,
					PredefinedTokens.NMX_TYPE_OLDESTSEQNUM_DETAILS,
					PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS);

			payload.addBandPayload(
					packetStreamOldestSeqNumDetails,
					new BandId(MyInstrumentId.get(),PredefinedTokens.BAND_SOH_CONTROLLER),
					timedPayloadName);

		}

	}

	/**
	 * The map is fetched from the finder on every call, so each pass of the loop reaches it again.
	 */
	private BandAcquisitionMap getBandAcqMap(){
		return StoreAcquisitionFinder.get().getBandAcquisitionMap();
	}
	/**
	 * This is a protected hook that subclasses can override to change how store resources are
	 * named. A null field yields null.
	 */
	protected NmxField getTimedField(NmxField field) {

		return TimedNmxField.getTimedField(field);

	}

	protected NmxField getTimedToken(NmxField field, int index) {
		return TimedNmxField.getTimedToken(field, index);

	}
}
