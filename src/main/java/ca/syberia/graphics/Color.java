package ca.syberia.graphics;

/**
 * An opaque RGB colour, as held in an Image's palette. Two colours with the same red, green and
 * blue components are equal, so the palette keeps one entry for each distinct colour.
 */
public class Color
{
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color LIGHT_GRAY = new Color(192, 192, 192);
	public static final Color RED = new Color(255, 0, 0);
	public static final Color GREEN = new Color(0, 255, 0);
	public static final Color BLUE = new Color(0, 0, 255);

	private static final int COMPONENT_MASK = 0xFF;

	private final int m_red;
	private final int m_green;
	private final int m_blue;

	/**
	 * Each component is 0 to 255; only the low 8 bits of a value outside that range are kept.
	 */
	public Color(int red, int green, int blue)
	{
		m_red = red & COMPONENT_MASK;
		m_green = green & COMPONENT_MASK;
		m_blue = blue & COMPONENT_MASK;
	}

	public int getRed()
	{
		return m_red;
	}

	public int getGreen()
	{
		return m_green;
	}

	public int getBlue()
	{
		return m_blue;
	}

	/**
	 * The colour as a PNG palette entry: red, green and blue, one byte each.
	 */
	public byte[] getBytes()
	{
		return new byte[] {(byte)m_red, (byte)m_green, (byte)m_blue};
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof Color))
		{
			return false;
		}

		Color color = (Color)other;
		return m_red == color.m_red && m_green == color.m_green && m_blue == color.m_blue;
	}

	public int hashCode()
	{
		return (m_red << 16) | (m_green << 8) | m_blue;
	}

	public String toString()
	{
		return "Color[" + m_red + "," + m_green + "," + m_blue + "]";
	}
}
