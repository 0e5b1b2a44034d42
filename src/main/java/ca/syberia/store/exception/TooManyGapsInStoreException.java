package ca.syberia.store.exception;

import ca.syberia.range.PacketRange;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when a band's availability has more gaps than a request may list. It is not a
 * StoreException: the store works, the answer is just too large, so callers handle it apart.
 * It carries the gaps found up to the limit.
 */
public class TooManyGapsInStoreException extends RuntimeException
{
	private final List<PacketRange> m_gaps;

	public TooManyGapsInStoreException(String message, List<PacketRange> gaps)
	{
		super(message);
		m_gaps = gaps == null ? Collections.<PacketRange>emptyList() : gaps;
	}

	/**
	 * The gaps found before the limit was reached, oldest first.
	 */
	public List<PacketRange> getGaps()
	{
		return m_gaps;
	}
}
