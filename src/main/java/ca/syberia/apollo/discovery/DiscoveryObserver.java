package ca.syberia.apollo.discovery;

/** 
 * implement this interface if you want to be notified when new instruments
 * are discovered or go away 
 */
public interface DiscoveryObserver
{
	/** called when the Discovery process discovers a new instrument */
	public void instrumentDiscovered(NetworkInstrument instrument);
	
	/** called when the Discovery process loses an instrument */
	public void instrumentGone(NetworkInstrument instrument);
}
