/*
 * Extends the Apollo factory with one creator for each acquisition group that
 * ResourceOwnerApolloAcquisition adds: store creation, streaming libraries, Win streaming, UDP and
 * TCP receiver libraries, and the acquisition owner.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.acq.receiver.tcp.TcpReceiverLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.DataStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.win.WinStreamingResourceOwner;
import ca.syberia.apollo.core.acq.udp.UdpReceiverLibrary;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;

import java.util.List;

public interface ResourceOwnerFactoryAcquisition extends ResourceOwnerFactoryApollo
{
    StoreCreationResourceOwner createStoreCreation();
    List<DataStreamingLibrary> createNpStreamingLibraries();
    List<UdpReceiverLibrary> createUdpReceiverLibraries();
    List<TcpReceiverLibrary> createTcpReceiverLibraries();
    WinStreamingResourceOwner createWinStreaming();
    /**
     * May return null, in which case no acquisition group is added.
     */
    ResourceOwnerAcquisition createAcquisition();
}
