package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;

import java.io.Serializable;

/**
 * Base instrument information for a network addressed instrument.
 *
 */
public interface NetworkInstrument
	extends NetworkInstrumentIP, Serializable
{
	/**
	 * NetworkInstrumentImpl bases equals() and hashCode() on this id alone.
	 */
	public InstrumentId getInstrumentId();

	/**
	 * Last heard time.
	 * Milliseconds from midnight Jan 1, 1970
	 *
	 * @return Last heard time in milliseconds.
	 */
	public long getTime();

	/**
	 * Sets when was last heard, milliseconds since epoch
	 *
	 * @param milliseconds Time in milliseconds.
	 */
	public void setTime(long milliseconds);

	/**
	 * Checks if this given instrument can be considered to be still alive according to recent
	 * communication. (You must probably call setTime() before using this method).
	 * The definition of "alive" depends on the time-to-live given for this instance.
	 *
	 * @return true if instrument is considered still alive, false otherwise.
	 */
	public boolean isAlive();

	/**
	 * Should be called if no communication has been received for an instrument.
	 * This won't imeediately kill instruments, but will trigger an immediate
	 * remove if the instrument hasn't been heard from for a significant amount of time.
	 * The definition of "alive" depends on the time-to-live given for this instance.
	 *
	 * @return true is instrument is likely dead, false otherwise.
	 */
	public boolean isPossiblyGone();

	/**
	 * In NetworkInstrumentImpl, two instruments are equal when their ids match, whatever their
	 * address, time or time to live. Implementations should agree on this so sets and maps treat
	 * them alike.
	 */
	public boolean equals(Object obj);

	public int hashCode();

	public String toString();

	/**
	 * Get the time to live for this instance.
	 *
	 * @return The time to live in millis.
	 */
	public long getTimeToLive();

	/**
	 * Set the time to live for this instance.
	 *
	 * @param timeToLive The time to live in millis.
	 */
	public void setTimeToLive(long timeToLive);
}
