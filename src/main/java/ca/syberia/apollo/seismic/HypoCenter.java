package ca.syberia.apollo.seismic;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.util.DateFormats;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <p>
 * Title: HypoCenter
 * </p>
 * <p>
 * Description: Seismic hypo center (event) description class.
 * </p>
 */

public class HypoCenter
{
	private long m_time;

	private EarthLocation m_location;

	private String m_label;

	private float m_magnitude;

	/**
	 * Constructs a HypoCenter.
	 * 
	 * @param label
	 *            the name/label of the hypocenter
	 * @param time
	 *            the origin time in milliseconds
	 * @param location
	 *            the origin location.
	 * @param magnitude
	 *            the magnitude of the hypocenter.
	 */
	public HypoCenter(String label, long time, EarthLocation location, float magnitude)
	{
		setLabel(label);
		setTime(time);
		setLocation(location);
		setMagnitude(magnitude);
	}

	/**
	 * Parses the given string and constructs a HypoCenter accordingly
	 * 
	 * @throws ParseException
	 */
	public HypoCenter(String parsableString) throws ParseException
	{
		// Expects "time;location;label;magnitude", the form getParsableString writes.
		// StringTokenizer merges adjacent ';', so an empty label shifts the fields and ends in
		// ParseException. A label containing ';' splits the same way.
		try
		{
			StringTokenizer tok = new StringTokenizer(parsableString, ";");
			setTime(Long.parseLong(tok.nextToken()));
			setLocation((EarthLocation) EarthLocation.parseLocation(tok.nextToken()));
			setLabel(tok.nextToken());
			setMagnitude(Float.parseFloat(tok.nextToken()));
		}
		catch (NoSuchElementException e)
		{
			throw new ParseException(parsableString, 0);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException(parsableString, 0);
		}
	}

	public TravelTime getTravelTime(EarthLocation location)
	{
		return new TravelTime(getTime(), getLocation(), location);
	}

	public EarthLocation getLocation()
	{
		return m_location;
	}

	public void setLocation(EarthLocation location)
	{
		m_location = location;
	}

	public long getTime()
	{
		return m_time;
	}

	public void setTime(long time)
	{
		m_time = time;
	}

	public float getMagnitude()
	{
		return m_magnitude;
	}

	public void setMagnitude(float magnitude)
	{
		m_magnitude = magnitude;
	}

	public String getLabel()
	{
		return m_label;
	}

	public void setLabel(String label)
	{
		m_label = label;
	}

	/**
	 * The location goes out through toString() and comes back through EarthLocation.parseLocation,
	 * so the two must agree. Example output: "1000;<location>;Event 1;4.5;". The trailing ';' is
	 * skipped when tokenizing.
	 */
	public String getParsableString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(getTime());
		buff.append(";");
		buff.append(getLocation().toString());
		buff.append(";");
		buff.append(getLabel());
		buff.append(";");
		buff.append(getMagnitude());
		buff.append(";");
		return buff.toString();
	}

	public String toString()
	{
		return new StringBuffer().append(DateFormats.getISO8601NoZone().format(getTime())).append(" ").append(
				getLocation()).append(" ").append(getLabel()).append(" ").append(getMagnitude()).append("M")
				.toString();
	}

	/**
	 * Magnitude is not compared, so events with the same time, location and label are equal
	 * whatever their magnitudes.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof HypoCenter))
		{
			return false;
		}

		HypoCenter that = (HypoCenter) o;

		// A null location or label on this object throws NullPointerException.
		return getTime() == that.getTime() && getLocation().equals(that.getLocation())
				&& getLabel().equals(that.getLabel());
	}

	public int hashCode()
	{
		int h = (int) (getTime() ^ (getTime() >>> 32));
		h = 31 * h + (getLocation() == null ? 0 : getLocation().hashCode());
		h = 31 * h + (getLabel() == null ? 0 : getLabel().hashCode());
		return h;
	}

}
