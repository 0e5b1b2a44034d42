/*
 * Holds one loaded bitmap font: its face, weight, size, style, line metrics and glyph bitmaps,
 * reached through a character-to-glyph mapping array. Fixed-pitch fonts answer every per-character
 * query from the shared width, height and ascent. Proportional fonts look up a FontMetrics entry
 * at the mapped index. Package code builds instances, and callers get them through FontFactory,
 * which matches requests against getFaceName, getWeight, getSize and isItalic.
 */
package ca.syberia.graphics;

public class Font
{
	public static final String COURIER = "Courier";
	public static final String TIMES = "Times";
	public static final String HELVETICA = "Helvetica";
	
	public static final int NORMAL = 400;
	public static final int MEDIUM = 600;
	public static final int BOLD = 800;

	private String m_fileName;
	private String m_faceName;
	private int m_weight;
	private boolean m_isItalic;
	private int m_width;
	private int m_height;
	private boolean m_isFixed = true; // Default

	private int m_ascent;
	private int m_internalLeading;
	private int m_externalLeading;
	private int m_size;
	/**
	 * Maps a character code to a glyph index. The same index selects both the metrics entry and
	 * the bitmap, so a character code must be smaller than this array's length.
	 */
	private int[] m_mapping;
	/**
	 * The fixed-pitch constructor leaves this null, so getMetrics returns null for fixed fonts.
	 */
	private FontMetrics[] m_metrics;
	private byte[][] m_bitmaps;

	public static Font getFont(String faceName,int weight, int size, boolean isItalic)
	{
		return FontFactory.getFont(faceName, weight, size, isItalic);
	}
	
	Font(String fileName, String faceName, int weight, boolean isItalic, int width, int height, int ascent, int internal, int external, int size, int[] mapping, byte[][] bitmaps)
	{
		m_isFixed = true;
		m_fileName 			= fileName;
		m_faceName 			= faceName;
		m_weight			= weight;
		m_isItalic 			= isItalic;
		m_width 			= width;
		m_height 			= height;
		m_ascent 			= ascent;
		m_internalLeading 	= internal;
		m_externalLeading 	= external;
		m_size 				= size;
		m_mapping 			= mapping;
		m_bitmaps 			= bitmaps;
	}
	
	Font(String fileName, String faceName, int weight, boolean isItalic, int width, int height, int ascent, int internal, int external, int size, int[] mapping, FontMetrics[] metrics, byte[][] bitmaps)
	{
		m_isFixed 			= false;
		m_fileName 			= fileName;
		m_faceName 			= faceName;
		m_weight			= weight;
		m_isItalic 			= isItalic;
		m_width 			= width;
		m_height 			= height;
		m_ascent 			= ascent;
		m_internalLeading 	= internal;
		m_externalLeading 	= external;
		m_size 				= size;
		m_mapping 			= mapping;
		m_metrics 			= metrics;
		m_bitmaps 			= bitmaps;
	}
	
	public int getWeight()
	{
		return m_weight;
	}
	
	public boolean isItalic()
	{
		return m_isItalic;
	}

	public boolean isFixed()
	{
		return m_isFixed;
	}

	public int getWidth(int character)
	{
		if (m_isFixed)
			return m_width;

		return m_metrics[m_mapping[character]].m_width;
	}

	public int getBitmapWidth(int character)
	{
		if (m_isFixed)
			return m_width;

		// Bitmap width is the span between the two bearings; for example, bearings of -1 and 6
		// give -(-1) + 6 = 7 pixel columns.
		return - m_metrics[m_mapping[character]].m_leftSideBearing
			   + m_metrics[m_mapping[character]].m_rightSideBearing;
	}


	public int getLeftSideBearing(int character)
	{
		if (m_isFixed)
			return 0;

		return m_metrics[m_mapping[character]].m_leftSideBearing ;
	}


	public int getRightSideBearing(int character)
	{
		// For fixed fonts the right bearing equals the advance width, which is consistent with a
		// left bearing of 0.
		if (m_isFixed)
			return m_width;

		return m_metrics[m_mapping[character]].m_rightSideBearing;
	}


	public int getAscent()
	{
		return m_ascent;
	}


	public int getAscent(int character)
	{
		if (m_isFixed)
			return m_ascent;

		return m_metrics[m_mapping[character]].m_ascent;
	}


	public int getExternalLeading()
	{
		return m_externalLeading;
	}


	public String getFaceName()
	{
		return m_faceName;
	}

	public int getHeight()
	{
		return m_height;
	}


	public int getHeight(int character)
	{
		if (m_isFixed)
			return m_height;

		// Adds the font-wide internal leading to the glyph's own ascent and descent; for example,
		// ascent 9, descent 2 and leading 1 give 12.
		return m_internalLeading + m_metrics[m_mapping[character]].m_ascent + m_metrics[m_mapping[character]].m_descent;
	}


	public int getInternalLeading()
	{
		return m_internalLeading;
	}


	public int getSize()
	{
		return m_size;
	}


	public int getWidth()
	{
		return m_width;
	}


	public FontMetrics[] getMetrics()
	{
		return m_metrics;
	}


	public byte[] getBitmap(int character)
	{
		// Used by both kinds of font; the bytes are laid out the way Image.drawString indexes
		// them.
		return m_bitmaps[m_mapping[character]];
	}


	public String getFileName()
	{
		return m_fileName;
	}
}
