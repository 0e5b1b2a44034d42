/*
 * Supplies default acquisition resource owners, each built by passing this factory to the
 * library's create method. It returns the UDP streaming library followed by the HTTP streaming
 * library, one UDP receiver library, one TCP receiver library and a Win streaming owner. It
 * returns no acquisition owner, and createStoreCreation is left to subclasses.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.acq.receiver.tcp.TcpReceiverLibrary;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.DataStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.win.WinStreamingResourceOwner;
import ca.syberia.apollo.core.acq.udp.UdpReceiverLibrary;
import ca.syberia.apollo.core.configuration.AbstractResourceOwnerFactoryApollo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractResourceOwnerFactoryAcquisition extends AbstractResourceOwnerFactoryApollo implements ResourceOwnerFactoryAcquisition
{
    public List<DataStreamingLibrary> createNpStreamingLibraries()
    {
        // The cast gives both arguments the type DataStreamingLibrary, so that Arrays.asList
        // yields a fixed-size List<DataStreamingLibrary>.
        return Arrays.asList(NpUdpStreamingLibrary.create(this),
                             (DataStreamingLibrary)NpHttpStreamingLibrary.create(this));
    }

    public List<UdpReceiverLibrary> createUdpReceiverLibraries()
    {
        return Collections.singletonList(UdpReceiverLibrary.create(this));
    }

    public List<TcpReceiverLibrary> createTcpReceiverLibraries()
    {
        return Collections.singletonList(TcpReceiverLibrary.create(this));
    }

    public WinStreamingResourceOwner createWinStreaming()
    {
        return WinStreamingResourceOwner.create(this);
    }
    
    public ResourceOwnerAcquisition createAcquisition()
    {
        // Null tells ResourceOwnerApolloAcquisition to add no acquisition group.
        return null;
    }    
}
