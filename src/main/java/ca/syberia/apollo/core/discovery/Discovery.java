package ca.syberia.apollo.core.discovery;

import ca.syberia.field.NmxField;
import ca.syberia.util.Service;

import java.util.Iterator;

/**
 * Discovery engine for an application.
 */
public interface Discovery
	extends Service
{
	/**
	 * Returns the list of discovered instruments as IP addresses in string
	 * format.
	 *
	 * @return Instrument IP list.
	 */
	public String[] getInstrumentIpList();

	/**
	 * Returns the list of discovered instruments.
	 *
	 * @return Instrument iterator.
	 */
	
	public Iterator getInstruments();

	/**
	 * Array form of the discovered instruments. DiscoveryServlet turns it into RDF triples on
	 * every GET.
	 */
	public NetworkInstrument[] getInstrumentArray();
	
	/**
	 * Returns the number of discovered instruments.
	 *
	 * @return Number of instruments.
	 */
	public int getNumInstruments();

	/**
	 * Returns the instrument with a specified IP.
	 *
	 * @param ip IP address in string format.
	 * @return NetworkInstrument matching that IP.
	 *    Returns null if not found.
	 */
	public NetworkInstrument getInstrument(String ip);

	/**
	 * Starts the discovery process.
	 */
	public void start();

	/**
	 * Shutdown the discovery process.
	 */
	public void shutdown();

	/**
	 * Add an observer.
	 * Calls instrumentDiscovered() immediately for all instruments let by this discovery.
	 *
	 * @param observer Observer to add.
	 * @param backfillLimit Maximum number of instruments to callback with instrumentDiscovered.
	 */
	public void addObserver(DiscoveryObserver observer, int backfillLimit);

	/**
	 * Lookup keyed by an NmxField instead of an IP string.
	 */
	public NetworkInstrument getInstrument(NmxField field);

	/**
	 * Add an observer.
	 * Calls instrumentDiscovered() immediately for all instruments let by this discovery.
	 *
	 * @param observer Observer to add.
	 */
	public void addObserver(DiscoveryObserver observer);

	/**
	 * Removes an observer.
	 *
	 * @param observer Observer to remove.
	 * @return True if the observer was found and removed, else false.
	 */
	public boolean removeObserver(DiscoveryObserver observer);

	/**
	 * Calls instrumentDiscoverd() immediately for all instruments.
	 *
	 * @param observer Observer to backfill.
	 */
	public void backfillObserver(DiscoveryObserver observer);

	/**
	 * Calls instrumentDiscovered() immediately for some instruments.
	 *
	 * @param observer Observer to backfill.
	 * @param backfillLimit Maximum number of instruments to callback with instrumentDiscovered.
	 */
	public void backfillObserver(DiscoveryObserver observer, int backfillLimit);


	/**
	 * Adds an observer, then calls instrumentDiscovered() immediately for all instruments
	 * delivered by this Discovery. This is the unlimited form of the two-argument overload below.
	 * Use it rather than addObserver() followed by backfillObserver() when the observer must see
	 * both past and future instruments.
	 */
	public void addAndBackfillObserver(DiscoveryObserver observer);

	/**
	 * Adds an observer then calls instrumentDiscovered() immediately for some instruments
	 * delivered by this Discovery.
	 *
	 * @param observer Observer to add and backfill.
	 * @param backfillLimit Maximum number of instruments to callback with instrumentDiscovered.
	 */
	public void addAndBackfillObserver(DiscoveryObserver observer, int backfillLimit);
}
