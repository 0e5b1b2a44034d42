package ca.syberia.apollo.core.alert;

import ca.syberia.rdf.Triple;

import java.util.Collection;

/** Implemented by classes that can construct a specific kind of alert.
 */
public interface AlertLoader {

	/** Loads a packet.
	 *
	 * @param timeInMillis  time of the packet.
	 * @param triples collection of triples with payload data
	 * @return an Alert containing data payload's data
	 */
	Alert load(long timeInMillis, Collection<Triple> triples);

}
