/*
 * Presents several Discovery services as one. Each query walks the registered members in the order
 * they were added: single lookups return the first non-null hit, and list queries join every
 * member's array. The backing list is copy-on-write, so addDiscovery may run while queries
 * iterate, and each loop sees the list as it was when the loop began. The lifecycle methods do
 * nothing, so members must be initialised on their own.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryComposite implements Discovery
{
    private final Collection<Discovery> m_discoveries = new CopyOnWriteArrayList<Discovery>();
    
    public DiscoveryComposite(){}
    
    public DiscoveryComposite(Discovery disco1, Discovery disco2)
    {
        addDiscovery(disco1);
        addDiscovery(disco2);
    }
    
    /**
     * Null arguments are skipped, so the two-argument constructor accepts a missing member.
     * Duplicates are not checked, so a discovery added twice is queried twice.
     */
    public void addDiscovery(Discovery discovery)
    {
        if (discovery != null)
            m_discoveries.add(discovery);
    }
    
    public NetworkInstrument getInstrument(String ipAddress)
    {
        for (Discovery disco : m_discoveries)
        {
            NetworkInstrument instrument = disco.getInstrument(ipAddress);
            if (instrument != null)
                return instrument;
        }
        return null;
    }

    public NetworkInstrument getInstrument(NmxField id)
    {
        for (Discovery disco : m_discoveries)
        {
            NetworkInstrument instrument = disco.getInstrument(id);
            if (instrument != null)
                return instrument;
        }
        return null;
    }

    /**
     * An instrument known to more than one member appears once per member, because no
     * de-duplication is done.
     */
    public NetworkInstrument[] getNetworkInstruments()
    {
        List<NetworkInstrument> instruments = new ArrayList<NetworkInstrument>();
        for (Discovery disco : m_discoveries)
        {
            instruments.addAll(Arrays.asList(disco.getNetworkInstruments()));
        }
        NetworkInstrument[] result = new NetworkInstrument[instruments.size()];
        return instruments.toArray(result);
    }

    public String[] getInstrumentIpList()
    {
        List<String> ips = new ArrayList<String>();
        for (Discovery disco : m_discoveries)
        {
            ips.addAll(Arrays.asList(disco.getInstrumentIpList()));
        }
        String[] result = new String[ips.size()];
        return ips.toArray(result);
    }

    /**
     * The count comes from the merged array, so it includes the same cross-member duplicates.
     */
    public int getNumInstruments()
    {
        return getNetworkInstruments().length;
    }

    public boolean isDiscovered(InstrumentId id)
    {
        for (Discovery disco : m_discoveries)
        {
            if (disco.isDiscovered(id))
                return true;
        }
        return false;
    }

    public String getServiceName()
    {
        return "DiscoveryComposite";
    }

    public void init()
    {
    }

    public void initAfterSystemStartupComplete()
    {
    }

}
