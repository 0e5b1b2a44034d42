/*
 * Declares the acquisition service's entry points: fetching and retransmitting packets for a band,
 * processing whole data blocks or single packets, and looking up the band server, gateway and
 * processing helpers kept for a band. It is also an NcPacketProcessor.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.nc.AsynchronousNcProcessor;
import ca.syberia.apollo.core.acq.nc.NcPacketProcessor;
import ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource;
import ca.syberia.field.BandId;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public interface DataAcquisition extends NcPacketProcessor {


	public DataResponse requestPackets(DataRequest request)
        throws IOException, InternalServerException;


	/**
	 * Unlike requestPackets, reports the outcome only as an int status code and hands
	 * retransmitted packets to the given handler.
	 */
	public int handleRetransmitRequest(DataRequest request, NpPacketHandler packetHandler)
        throws IOException, InternalServerException;


    DataBlockProcessResponse processDataBlock(NpDataBlock block, BandServer bandServer, ProgressMonitor monitorOrNull);


	/**
	 * Overloaded with the BandServer variant below; the declared type of the source argument
	 * selects which one runs.
	 */
	public void processPacket(NPPacket packet, InternalPacketSource packetSource);


	public long getOldestPacketTime(BandId bandId);


    public void updateBandServer(BandId bandId, BandServer bandServer);


    public void processPacket(NPPacket packet, BandServer source);


	public BandServer getBandServer(BandId bandId);


	public BandServerGateway getBandServerGateway(BandId bandId);


    public NpDataBlockProcessThread getProcessingBlockThread();


    public AsynchronousNcProcessor getAsynchronousNcProcessor();


    public void setDataRequestObserver(DataRequestObserver observer);


    NpStructureCache getStructureCache();
}
