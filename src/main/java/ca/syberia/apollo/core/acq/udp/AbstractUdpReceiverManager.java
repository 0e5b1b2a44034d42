package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.receiver.AbstractObservableReceiverManager;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for managing UdpDataReceiverService.
 */
public abstract class AbstractUdpReceiverManager
					  extends AbstractObservableReceiverManager<UdpDataReceiverService,UdpReceiverControlObserver>
					  implements UdpReceiverManager {

	private final UdpReceiverServiceFactory m_serviceFactory;

    /**
     * Constructs UdpReceiverManager with the given service factory.
     * 
     * @param serviceFactory This UDP receiver manager's UDP receiver service factory.
     */
    public AbstractUdpReceiverManager(UdpReceiverServiceFactory serviceFactory) {
        super("UDP Receiver");
        m_serviceFactory = serviceFactory;
    }

    /**
     * Returns a new UdpDataReceiverService described by <code>entry</code>.
     * 
     * @param entry The RDF entry describing the desired UdpDataReceiverService.
     * @return The UdpDataReceiverService described by the entry.
     */
    protected UdpDataReceiverService createService(NmxField entry) {
        // Each service is configured under this instrument's own id, and the manager passes itself
        // to the factory.
        return m_serviceFactory.create(createUdpReceiverResourceHelper(MyInstrumentId.get(), entry), this);
    }

    /**
     * <code>NetworkReceiverResourceHelper</code> factory method.
     * 
     * @param rootNode The instrument id of the RDF entry to be configured.
     * @param entry The RDF entry.
     * @return A new <code>NetworkReceiverResourceHelper</code> described by <code>rootNode</code> and <code>entry</code>
     */
    public abstract NetworkReceiverResourceHelper createUdpReceiverResourceHelper(InstrumentId rootNode, NmxField entry);

    /**
     * true reports a receiver added and false a receiver removed.
     */
    public void notifyObservers(boolean startedReceiver) {
        for (UdpReceiverControlObserver observer : getObservers()) {
            if (startedReceiver) observer.udpReceiverAdded();
            else observer.udpReceiverRemoved();
        }
    }

	/**
	 * Returns a new list on each call, so callers may change it freely. Null map entries are left
	 * out.
	 */
	public List<UdpDataReceiverService> getUdpReceiverServices() {
        List<UdpDataReceiverService> liveServices = new ArrayList<UdpDataReceiverService>();
        for (UdpDataReceiverService service : getServiceMap().values()) {
            if (service != null) liveServices.add(service);
        }
        return liveServices;
    }
}
