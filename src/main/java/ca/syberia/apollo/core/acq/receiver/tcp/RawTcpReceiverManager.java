/*
 * Manages raw-data TCP receivers. create builds the manager and runs initialize, which reads every
 * configured library of the TCP receiver library type, and each service is built from a
 * RawTcpReceiverResourceHelper made for the local instrument.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * Manages the raw data TCP receivers.
 */
public class RawTcpReceiverManager extends AbstractTcpReceiverManager<RawTcpReceiverResourceHelper> 
{
	public static RawTcpReceiverManager create(final TcpReceiverServiceFactory<RawTcpReceiverResourceHelper> serviceFactory)
	{
		RawTcpReceiverManager manager = new RawTcpReceiverManager(serviceFactory);
		// A manager made with the constructor alone skips this step, so no configured libraries
		// are loaded.
		manager.initialize();

		return manager;
	}

	
	public RawTcpReceiverManager(TcpReceiverServiceFactory<RawTcpReceiverResourceHelper> factory)
	{
		super(factory, "Raw Tcp Receiver");
	}



	@Override
	protected NmxField getReceiverLibraryType()
	{
		return TcpReceiverLibrary.TYPE_TCP_RECEIVER_LIBRARY;
	}


	@Override
	public RawTcpReceiverResourceHelper createTcpReceiverResourceHelper(InstrumentId instrumentId, NmxField entry)
	{
		return RawTcpReceiverResourceHelper.create(instrumentId, entry);
	}

}
