/*
 * Per-glyph size and bearing values that proportional fonts reach through their character mapping.
 */
package ca.syberia.graphics;

class FontMetrics
{
	int m_width;
	int m_leftSideBearing;
	int m_rightSideBearing;
	int m_ascent;
	int m_descent;


	FontMetrics()
	{
	}
}
