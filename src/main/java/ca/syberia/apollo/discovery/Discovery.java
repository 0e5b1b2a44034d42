package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.Service;

/**
 * Read-only view of discovered instruments. DiscoveryComposite also implements it to merge several
 * sources.
 */
public interface Discovery extends Service
{

    /** returns an array containing all the IP addresses of the discovered instruments */
    String[] getInstrumentIpList();

    /** returns the discovered network instruments */
    NetworkInstrument[] getNetworkInstruments();

    /** return the total number of NetworkInstruments discovered */
    int getNumInstruments();

    /** if the ipAddress exists return the associated NetworkInstrument, otherwise returns null */
    NetworkInstrument getInstrument(String ipAddress);

    /** returns the corresponding NetworkInstrument if available, otherwise return null */
    NetworkInstrument getInstrument(NmxField field);

	/** return true only if the instrument id matches a discovered instrument */
	public boolean isDiscovered(InstrumentId instrumentId);

}
