package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;

import java.io.Serializable;

/**
 * A card found on the network. The card may represent a card on another system
 * that's connected by a Card port.
 * 
 */
public interface NetworkInstrument
	extends NetworkInstrumentIP, Serializable
{
	/**
	 * Gets the identity of the instrument.
	 * 
	 */
	InstrumentId getInstrumentId();

	/**
	 * Gets the time in milliseconds that this card was discovered or updated.
	 * 
	 */
	long getTime();

	/**
	 * Sets time in milliseconds that this card was discovered or updated.
	 * 
	 */
	void setTime(long milliseconds);
	
	/**
	 * True if the NetworkInstrument is still considered present.
	 */
	boolean isAlive();
	
	/**
	 * True if the NetworkInstrument time is perhaps outside of the time to live.
	 */
	boolean isPossiblyGone();
	
	/**
	 * True if the object equals this object.
	 */
	boolean equals(Object obj);
	
	/**
	 * Creates a hash of this object.
	 * 
	 */
	int hashCode();
	
	/**
	 * Creates a simple string representation of the network instrument
	 */
	String toString();

	/**
	 * Notifies the NetworkInstrument that a query has been sent to
	 * the NetworkInstrument
	 */
	void sentQuery();
	
	/**
	 * Receives notification that a message has been received
	 * from this NetworkInstrument.
	 */
	void receivedMessage();
}
