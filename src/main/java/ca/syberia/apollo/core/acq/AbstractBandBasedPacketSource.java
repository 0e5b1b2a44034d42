/*
 * Packet source whose channel servers follow the bands in the band acquisition map. Subclasses
 * decide which servers belong to a band, and this class adds or removes those servers as bands
 * appear and disappear. Servers are recorded per BandId so that bandRemoved and storeClosedEvent
 * can take back exactly the servers that were added. Packet generation is refused, with a warning,
 * when no bands exist.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;
import ca.syberia.util.collections.MultiValueMap;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractBandBasedPacketSource extends AbstractBandObservingPacketSource {

    /**
     * Records which servers were added for each band so they can be removed when that band or the
     * store goes away.
     */
    private final MultiValueMap<BandId, ChannelServer> m_bandBasedChannelServers = new MultiValueMap<BandId, ChannelServer>();

    protected AbstractBandBasedPacketSource() {
    }

    protected AbstractBandBasedPacketSource(InstrumentId id,
            PacketSourceRegistry registry) {
        super(id);
        // Registration is optional; a null registry skips it.
        if (registry != null) {
            registerWithPacketSourceRegistry(registry);
        }
    }

    @Override
    public void newBandAdded(int index, BandId bandId) {
        if(!isBackfilling() && Log.isDebug()){
            Log.debug(this, 10, "New Band " + bandId + " -- Index #" + index);
        }
        // Each server the subclass returns is added to this source and also recorded under the
        // band.
        Collection<ChannelServer> servers = getBandBasedChannelServers(index, bandId);
        for (ChannelServer server : servers) {
            addChannelServer(server);
            m_bandBasedChannelServers.put(bandId, server);
        }
    }

    @Override
    public void bandRemoved(int index, BandId bandId) {
        // The servers are fetched before the key is dropped; the null check covers a band with no
        // recorded servers.
        Iterator<ChannelServer> servers = m_bandBasedChannelServers.getValues(bandId);
        m_bandBasedChannelServers.remove(bandId);
        if (servers != null) {
            while (servers.hasNext()) {
                removeChannelServerFromMap(servers.next());
            }
        }
    }

    protected abstract Collection<ChannelServer> getBandBasedChannelServers(int index, BandId bandId); 

    /**
     * Returns null instead of a packet whenever canGeneratePacket refuses.
     */
    public NPPacket generateSohPacket() {
        return (canGeneratePacket()) ? generatePacket() : null;
    }
    
    @Override
    protected boolean canGeneratePacket() {
        // Requires both the inherited checks and at least one band; the no-bands warning is logged
        // whenever either condition fails.
        if (super.canGeneratePacket() && doBandsExist()) {
            return true;
        }
        else {
            Log.warning(this, 30, "Trying to generate a band-based packet with no bands");
            return false;
        }
    }

    private boolean doBandsExist() {
        return doesBandAcquisitionMapExist() && getBandAcquisitionMap().size() > 0;
    }

    @Override
    public void storeClosedEvent() {
        super.storeClosedEvent();
        // Runs after the superclass has stopped observing the band map. It removes every recorded
        // server and then empties the record.
        for (BandId bandId : m_bandBasedChannelServers.keySet()) {
            Iterator<ChannelServer> servers = m_bandBasedChannelServers.getValues(bandId);
            while (servers.hasNext()) {
                ChannelServer server = servers.next();
                removeChannelServerFromMap(server);
            }
        }
        m_bandBasedChannelServers.clear();
    }
}
