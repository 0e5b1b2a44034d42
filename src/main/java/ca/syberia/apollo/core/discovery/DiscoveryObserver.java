package ca.syberia.apollo.core.discovery;

/**
 * Callback interface for a NetworkDiscovery.
 *
 */
public interface DiscoveryObserver
{
	/**
	 * Called when an instrument is discovered.
	 * Called once per instrument.
	 *
	 * @param instrument Instrument which was discovered.
	 */
	public void instrumentDiscovered(NetworkInstrument instrument);

	/**
	 * Called when an instrument is no longer available.
	 * Called once per instrument.
	 *
	 * @param instrument Instrument which is gone.
	 */
	public void instrumentGone(NetworkInstrument instrument);

	
}
