package ca.syberia.apollo.core.seismic;

import ca.syberia.apollo.seismic.TravelTime;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.util.DateFormats;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Base class for seismic event locales.
 * 
 */
public class HypoCenter
{
    private long m_time;
	private EarthLocation m_location;
	private String m_label;
	private float m_magnitude;
	
	
	/**
	 * The constructor for HypoCenter
	 * @param label text description
	 * @param time time of occurrence (java time)
	 * @param location location of the occurrence
	 * @param magnitude magnitude of occurrence
	 */
	public HypoCenter(String label, long time, EarthLocation location, float magnitude)
	{
        setLabel(label);
        setTime(time);
        setLocation(location);
        setMagnitude(magnitude);
	}
	
	
	/**
	 * Constructor for HypoCenter.
	 * @param hypoString text in the format of {@link #getParsableString()}
	 */
	public HypoCenter(String hypoString) throws ParseException
	{
		try
		{
			// StringTokenizer skips empty tokens, so the trailing ';' written by
			// getParsableString() is ignored.
			StringTokenizer st = new StringTokenizer(hypoString, ";");
			setTime(Long.parseLong(st.nextToken()));
			// The location text must be what EarthLocation.toString() writes, since
			// getParsableString() uses that form.
			setLocation((EarthLocation) EarthLocation.parseLocation(st.nextToken()));
			setLabel(st.nextToken());
			setMagnitude(Float.parseFloat(st.nextToken()));
		}
		catch (NoSuchElementException e)
		{
			throw new ParseException(hypoString, 0);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException(hypoString, 0);
		}
	}

	
	/**
	 * Gets the travel time of waves from the HypoCenter to a specified earth location.
	 * @param l the other earth location.
	 * @return travel time result
	 */
	public TravelTime getTravelTime(EarthLocation l)
	{
		return new TravelTime(getTime(), getLocation(), l);
	}
	
	
	/**
	 * Gets the {@link EarthLocation} location.
	 * @return location
	 */
	public EarthLocation getLocation()
	{
		return m_location;
	}
	
	
	/**
	 * Sets the location of the hypo center
	 * @param location The earth location
	 */
	public void setLocation(EarthLocation location)
	{
		m_location = location;
	}
	
	
	/**
	 * Gets the time of occurrence.
	 * @return time in Java lang time
	 */
	public long getTime()
	{
		return m_time;
	}
	
	
	/**
	 * Sets the time of occurrence.
	 * @param time time in java lang Time
	 */
	public void setTime(long time)
	{
		m_time = time;
	}
	
	
	/**
	 * Gets the magnitude of the occurrence.
	 * @return magnitude
	 */
	public float getMagnitude()
	{
		return m_magnitude;
	}
	
	
	/**
	 * Sets the magnitude of the occurrence.
	 * @param magnitude the magnitude
	 */
	public void setMagnitude(float magnitude)
	{
		m_magnitude = magnitude;
	}

	
	/**
	 * Gets the text label for the occurrence.
	 * @return text label
	 */
	public String getLabel()
	{
		return m_label;
	}
	
	
	/**
	 * Sets the text label for the occurrence.
	 * @param label text label
	 */
	public void setLabel(String label)
	{
		m_label = label;
	}
	
	
	/**
	 * Gets a text representation of the object, the format can be parsed using {@link #HypoCenter(String)} .
	 * @return parsable string
	 */
	public String getParsableString()
	{
		StringBuffer text = new StringBuffer();
		text.append(getTime());
		text.append(";");
		text.append(getLocation().toString());
		text.append(";");
		text.append(getLabel());
		text.append(";");
		text.append(getMagnitude());
		text.append(";");
		return text.toString();
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return new StringBuffer().append(DateFormats.getISO8601NoZone().format(getTime())).append(" ").append(getLocation()).append(" ").append(getLabel()).append(" ").append(getMagnitude()).append("M").toString();
	}
	

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof HypoCenter))
			return false;
		HypoCenter that = (HypoCenter) obj;
		if (this.getTime() != that.getTime())
			return false;
		if (!this.getLocation().equals(that.getLocation()))
			return false;
		if (!this.getLabel().equals(that.getLabel()))
			return false;
		return true;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		int h = (int) (getTime() ^ (getTime() >>> 32));
		h = 31 * h + (getLocation() == null ? 0 : getLocation().hashCode());
		h = 31 * h + (getLabel() == null ? 0 : getLabel().hashCode());
		return h;
	}
}
