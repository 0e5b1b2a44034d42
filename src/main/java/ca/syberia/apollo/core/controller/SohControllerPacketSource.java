/*
 * Periodic internal packet source for the controller state-of-health band and its meta band. It
 * always allows packet generation, and its channel table holds six channel servers, all keyed to
 * this instrument's id. Its metadata factory adds the processor and memory resources that the
 * memory channels name as parents. Instances come only from the static factory, which registers
 * each new source as a store event listener before handing it out.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.channeldata.AbstractControllerMetadataFactory;
import ca.syberia.apollo.core.channeldata.MetadataFactory;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.payload.core.MetadataPayload;

public class SohControllerPacketSource extends AbstractPeriodicInternalPacketSource {
	
	public static final Token BAND_NAME = PredefinedTokens.BAND_SOH_CONTROLLER;
	
	/**
	 * The constructor is private, so going through this method guarantees the listener
	 * registration happens for every instance.
	 */
	public static SohControllerPacketSource createSohControllerPacketSource(InstrumentId id) {
		SohControllerPacketSource packetSource = new SohControllerPacketSource(id);
		packetSource.registerAsStoreEventListener();
		return packetSource;
	}
	
	private SohControllerPacketSource(InstrumentId id) {
		super(id);

	}
	
	@Override
	protected boolean canGeneratePacket() {
		return true;
	}
	
	@Override
	protected void createChannelTable() {
		// Each channel server is keyed to the local instrument, not to a remote data source.
		final InstrumentId dataSource = MyInstrumentId.get();

		addChannelServer(new ApolloVersionChannelServer(dataSource)); 
		addChannelServer(new SystemVersionChannelServer(dataSource));
		addChannelServer(new CurrentTimeChannelServer(dataSource));
		addChannelServer(new NumPacketsChannelServer(dataSource));
		addChannelServer(new FreeMemoryChannelServer(dataSource));
		addChannelServer(new TotalMemoryChannelServer(dataSource));
	}
	
	@Override
	protected MetadataFactory createMetadataFactory() {
		return new SohControllerMetadataFactory();
	}
	
	@Override
	protected NmxField getBandName() {
		return BAND_NAME;
	}
	
	@Override
	protected NmxField getMetaBandName() {
		return PredefinedTokens.BAND_SOH_CONTROLLER_META;
	}
	
	/**
	 * Extends the controller metadata with a processor resource under the controller and a memory
	 * resource under that processor.
	 */
	public static class SohControllerMetadataFactory extends AbstractControllerMetadataFactory {

		@Override
		public void addMoreMetadata(MetadataPayload payload) {
			// The processor is added first, then the memory resource that names it as parent.
			addControllerPpcMeta(payload);
			addMemory(payload);
		}
		
		private void addControllerPpcMeta(MetadataPayload payload) {
			payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC);
		}
		
		private void addMemory(MetadataPayload payload) {
			payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY, PredefinedTokens.NMX_TYPE_MEMORY, PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY);
		}
	}

}
