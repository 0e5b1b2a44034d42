/*
 * A StoreException that can also carry the BandId of an affected band. The band is set through the
 * band-taking constructors or through setBandId. When a band is present, toString appends " -- "
 * and the band's text; otherwise it gives the plain StoreException text.
 */
package ca.syberia.store.exception;

import ca.syberia.np.tokens.BandId;

public class CorruptedStoreException extends StoreException
{
	private BandId m_bandId;

	public CorruptedStoreException()
	{
		super();
	}

	public CorruptedStoreException(String s, Throwable t)
	{
		super(s, t);
	}

	public CorruptedStoreException(String s)
	{
		super(s);
	}

	public CorruptedStoreException(String s, BandId band)
	{
		super(s);
		setBandId(band);
	}

	public CorruptedStoreException(String s, BandId band, Throwable cause)
	{
		super(s, cause);
		setBandId(band);
	}

	public CorruptedStoreException(Throwable t)
	{
		super(t);
	}

	public BandId getBandId()
	{
		return m_bandId;
	}

	public void setBandId(BandId band)
	{
		m_bandId = band;
	}


	public String toString()
	{
		if (getBandId() == null)
		{
			return (super.toString());
		}

		return super.toString() + " -- " + getBandId().toString();
	}
}
