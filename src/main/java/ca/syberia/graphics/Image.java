/*
 * Draws into an indexed-colour canvas where each pixel byte is a palette index. All drawing calls
 * write the current colour index chosen by setColor, and the text calls use the font chosen by
 * setFont, which must be set before drawString or stringRect is called. Lines, rectangles and
 * circles keep within the image, in some places by skipping outside points and in others by
 * clamping coordinates. Subclasses supply the pixel array through createPixels and turn pixels and
 * palette into an output format through write and getAsStream.
 */
package ca.syberia.graphics;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Image class represents an image to be drawn to. 
 * The image is represented by an array of pixels and an ArrayList of 
 * related colors, the index into which is the color of the 
 * corresponding pixel.
 * The array is extended by 1 to facilitate the filter field used to 
 * encoded the PNG format.
 */
public abstract class Image
{
	/**
	 * A style packs the pixels-off count in the high 16 bits and the pixels-on count in the low 16
	 * bits, as makeStyle builds it; DASHED draws 2 pixels, then skips 1.
	 */
	public static final int DASHED = 0x00010002;
	public static final int DOTTED = 0x00010001;
	public static final int WIDE_DASHED = 0x00010003;
	public static final int LONG_DASHED = 0x00020004;
	
	private static final int STYLE_MASK = 0x0000FFFF;
	private static final int STYLE_MASK_SHIFT = 16;
	private static final int BITS_PER_BYTE = 8;
	
	private int m_width;
	private int m_height;
	private Font m_font;
	protected byte[] m_pixels;
	private ArrayList m_paletteColors;
	/**
	 * Palette index written by every drawing call; it starts as white's index.
	 */
	protected byte m_colorIndex;
	
	
	public int makeStyle(int pixelsOn, int pixelsOff)
	{
		// For example, makeStyle(2, 1) yields 0x00010002, the same value as DASHED.
		return (pixelsOff << STYLE_MASK_SHIFT) | pixelsOn;
	}
	
	
	public Image(int width, int height)
	{
		// Width and height must be set before createPixels runs, because subclasses size the array
		// through getWidth and getHeight.
		m_width = width;
		m_height = height;
		
		m_paletteColors = new ArrayList();
		m_font = null;
		
		// Pixel array 1 wider than image.
		m_pixels = createPixels();
		// White is the first colour added to the palette, so it takes index 0; with a zero-filled
		// array such as PngImage creates, the canvas starts white.
		m_colorIndex = getPaletteIndex(Color.WHITE);
	}
	
	public void setPixel(int x, int y)
	{
		// Points outside the image are ignored, and the clipped drawing paths rely on this.
		if (x >=0 && y >= 0 && x < m_width && y < m_height)
			m_pixels[getArrayIndex(x, y)] = m_colorIndex;
	}

	public void setColor(Color color)
	{
		m_colorIndex = getPaletteIndex(color);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		// A negative origin shrinks the extent by the overhang; for example, x = -3 with width 10
		// becomes x = 0 with width 7.
		if (x < 0)
		{
			width += x;
			x = 0;
		}
		if (y < 0)
		{
			height += y;
			y = 0;
		}
		width = clipWidth(x, width);
		height = clipHeight(y, height);
		
		if (width > 0 && height > 0)
		{
			int index = getArrayIndex(x, y);
			for (int i=0; i<height; i++)
			{
				Arrays.fill(m_pixels, index, index + width, m_colorIndex);
				// Steps one full stored row, which includes the extra leading byte.
				index += m_width + 1;
			}
		}
	}
	
	public void fillRect(Rectangle rect)
	{
		fillRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
	}
	
	public void drawRect(int x, int y, int width, int height)
	{
		// The last column and row are x + width - 1 and y + height - 1, so the outline covers
		// exactly width by height pixels.
		drawLine(x, y, x + width - 1, y);
		drawLine(x, y, x, y + height - 1);
		drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}

	public void drawRect(Rectangle rect)
	{
		drawLine(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getTop());
		drawLine(rect.getLeft(), rect.getTop(), rect.getLeft(), rect.getBottom());
		drawLine(rect.getRight(), rect.getTop(), rect.getRight(), rect.getBottom());
		drawLine(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getBottom());
	}

	public void setFont(Font font)
	{
		m_font = font;
	}
	
	public void drawString(String text, Rectangle rectangle)
	{
		Rectangle rectText = stringRect(text);
		
		// Centres the text box in the rectangle. The y passed is a baseline, because drawString
		// subtracts each glyph's ascent. For a rectangle at x 10 with width 100 and text width 40,
		// x is 10 + 61 / 2 + 1 = 41.
		drawString(text, 
				   rectangle.getX() + (rectangle.getWidth() - rectText.getWidth() + 1) / 2 + 1, 
				   rectangle.getY() + (rectangle.getHeight() + rectText.getHeight() + 1) / 2 - 1);
	}	
	
	public void drawString(String text, int x, int y)
	{
		int xposition = x;

		for (int i=0; i<text.length(); i++)
		{
			// Each character code indexes the font's mapping array, so it must lie inside that
			// array.
			int character = text.charAt(i);

			int width = m_font.getWidth(character);
			// Rounds the bitmap width up to whole bytes; for example, 9 pixels need 2 bytes.
			int byteWidth = (m_font.getBitmapWidth(character) + 7) / BITS_PER_BYTE;
			int height = m_font.getHeight(character);
			byte[] bitmap = m_font.getBitmap(character);
			// y is the baseline, so the glyph's top row sits its ascent above it.
			int yy = y - m_font.getAscent(character);
			
			int left = m_font.getLeftSideBearing(character);

			// Moves to where the bitmap starts and takes the same amount off the advance, so
			// xposition + width still lands on the next pen position.
			xposition += left;
			width -= left;

			// The fast path runs only when the whole cell lies strictly inside the image;
			// otherwise every set bit goes through setPixel, which drops points outside the image.
			if (xposition >= 0 && xposition + width < m_width && yy > 0 && yy + height < m_height)
			{
				// All in bounds - no clipping checks needed
				int index = (yy * (m_width + 1)) + xposition + 1;
									
				for (int j=0; j<height; j++)
				{
					for (int n=0; n<byteWidth; n++)
					{
						// Bitmaps are stored by byte column: all rows of the first 8-pixel column,
						// then all rows of the next, so byte n of row j is at j + n * height.
						int bite = bitmap[j + n*height];
						
						if (bite != 0)
						{
							// The most significant bit is the leftmost pixel of the byte.
							int bit = 0x80;
	
							for (int k=0; k<BITS_PER_BYTE; k++)
							{
								if ((bite & bit) != 0)
								{
									m_pixels[index + k + BITS_PER_BYTE * n] = m_colorIndex;
								}
								
								bit = bit >> 1;
							}
						}
	
					}
					
					index += m_width + 1;
				}
			}
			else
			{
				// Bitmap is clipped
				// TODO - make this faster
				for (int j=0; j<height; j++)
				{
					for (int n=0; n<byteWidth; n++)
					{
						int bite = bitmap[j + n*height];

						if (bite != 0)
						{
							int bit = 0x80;
							int xx = xposition + BITS_PER_BYTE * n;
	
							for (int k=0; k<BITS_PER_BYTE; k++)
							{
								if ((bite & bit) != 0)
								{
									setPixel(xx + k, yy + j);
								}
								
								bit = bit >> 1;
							}
						}
					}
				}
			}
	
			// Advances the pen by the glyph's advance width, with the earlier bearing shift
			// already taken off.
			xposition += width;
		}
	}
		
	public int stringWidth(String text)
	{
		return stringRect(text).getWidth();
	}

	public Rectangle stringRect(String text)
	{
		int width = 0;
		int height = 0;
		
		for (int i=0; i<text.length(); i++)
		{
			int character = text.charAt(i);
	
			width = width + m_font.getWidth(character);
			height = Math.max(height, m_font.getHeight(character));
		}
	
		if (m_font.isFixed())
		{
			width = text.length() * m_font.getWidth();
		}
	
		// Adds 2 pixels to each dimension; for example, glyph widths 6 and 7 with heights 10 and
		// 12 give a 15 by 14 rectangle at the origin.
		return new Rectangle(0,0,width + 2,height + 2);
	}
	
	public void drawLine(int x1, int y1, int x2, int y2, int style)
	{
		// Only horizontal styled lines are drawn; any other line throws
		// UnsupportedOperationException.
		if (y1 == y2)
		{
			// Special cases - use fast routine.
			drawStyledHorizontalLine(y1, x1, x2, style);			
		}
		else
		{
			// Would need to write method to draw dashed vertical and diagonal 
			// lines. Probably not worth the effort.
			throw new UnsupportedOperationException("Styles only supported for horizontal lines.");
		}
	}
	
	// Implementation of Bresenham's line algorithm
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		if (x1 == x2)
		{
			// Special cases - use fast routine.
			drawVerticalLine(x1, y1, y2);
		}
		else if (y1 == y2)
		{
			// Special cases - use fast routine.
			drawHorizontalLine(y1, x1, x2);
		}

		// Only points inside the image are written, so the index walk below stays inside the pixel array.
		int x = x1;
		int y = y1;
		// ystep moves the y coordinate, while yinc moves the array index by one stored row, so
		// index stays equal to getArrayIndex(x, y) as both advance.
		int ystep = (y2 >= y1) ? 1 : -1;
		
		int xinc;
		int yinc;
		if (x2 >= x1) 
		  xinc = 1;
		else 
		  xinc = -1;
		if (y2 >= y1) 
		  yinc = m_width + 1;
		else 
		  yinc = - (m_width + 1);
	   
		int deltax = ( x2 > x1 ? x2 - x1 : x1 - x2 );     /* The difference between the x's */
		int deltay = ( y2 > y1 ? y2 - y1 : y1 - y2 );     /* The difference between the y's */

		int index = getArrayIndex(x1, y1);
		 
		// Steps along the longer axis one pixel at a time. num accumulates the shorter delta and
		// steps the minor axis whenever it reaches the major delta. For (0,0) to (4,2), num starts
		// at 2 and rises by 2 per pixel, so y steps after the first and third pixels, giving y
		// values 0, 1, 1, 2, 2.
		if (deltax >= deltay) 
		{
			int num = deltax / 2;
			
			for (int curpixel = 0; curpixel <= deltax; curpixel++) 
	      	{
				if (x >= 0 && y >= 0 && x < m_width && y < m_height)
					m_pixels[index] = m_colorIndex;
				x += xinc;
	          
				num += deltay;
	          
				if (num >= deltax)
				{
					num -= deltax;
					index = index + yinc;
					y += ystep;
				}
				
				index = index + xinc;
	      	}
		} 
	   	else
	   	{
	      	int num = deltay / 2;
	      	
	      	for (int curpixel = 0; curpixel <= deltay; curpixel++) 
	      	{
				if (x >= 0 && y >= 0 && x < m_width && y < m_height)
					m_pixels[index] = m_colorIndex;
				y += ystep;
	          
				num += deltax;
	          
				if (num >= deltay) 
				{
					num -= deltay;
					index = index + xinc;
					x += xinc;
				}
				
				index = index + yinc;
	      	}
	   	}
	}

	/**
	 * Skips the leading byte of each stored row; with width 10, point (0, 1) maps to 1 * 11 + 0 +
	 * 1 = 12.
	 */
	protected int getArrayIndex(int x, int y)
	{
		return y*(m_width+1)+x+1;
	}

	protected abstract byte[] createPixels();
	
	// Write the image stream to the OutputStream.
	public abstract ByteArrayOutputStream getAsStream();
	public abstract void write(OutputStream out);
	
	// Retrieve color from palette. If the palette does not contain
	// the color add it, assuming the palette is not full.
	private byte getPaletteIndex(Color colour)
	{
		// ArrayList.indexOf decides equality by Color.equals, so the same colour reuses its entry.
		// The byte cast keeps the bit pattern of indices up to 255 for a reader that treats the
		// index as unsigned.
		int index = m_paletteColors.indexOf(colour);
		if (index != -1)
		{
			return (byte)index;
		}
		else
		{
			m_paletteColors.add(colour);
			return (byte)(m_paletteColors.size()-1);
		}
	}		

	/**
	 * Clamps into 0 to m_width - 1 rather than discarding, so an out-of-range horizontal or
	 * vertical line lands on the edge.
	 */
	private int clipX(int x)
	{
		if (x < 0)
			x = 0;
		if (x >= m_width)
			x = m_width - 1;
		
		return x;
	}

	private int clipY(int y)
	{
		if (y < 0)
			y = 0;
		if (y >= m_height)
			y = m_height - 1;
		
		return y;
	}

	private int clipWidth(int x, int width)
	{
		// Only the far edge is trimmed here; a caller such as fillRect moves a negative origin
		// first.
		if (x + width > m_width)
			width = m_width - x;
		
		return width;
	}		

	private int clipHeight(int y, int height)
	{
		if (y + height > m_height)
			height = m_height - y;
		
		return height;
	}		

	private void drawHorizontalLine(int y, int x1, int x2)
	{
		y = clipY(y);
		x1 = clipX(x1);
		x2 = clipX(x2);
	   
		if (x1 > x2)
		{
			int xs = x1;
			x1 = x2;
			x2 = xs;
		}

		int index = getArrayIndex(x1, y);
		// Fills columns x1 up to but not including x2, so callers pass one past the last column,
		// as fillCircle does.
		Arrays.fill(m_pixels, index, index + (x2 - x1), m_colorIndex);
	}
	
	private void drawStyledHorizontalLine(int y, int x1, int x2, int style)
	{
		y = clipY(y);
		x1 = clipX(x1);
		x2 = clipX(x2);
	   
		if (x1 > x2)
		{
			int xs = x1;
			x1 = x2;
			x2 = xs;
		}

		int index = getArrayIndex(x1, y);

		// The low 16 bits give the pixels on, and the high 16 bits give the pixels off.
		int on = style & STYLE_MASK;
		int off = (style >>> STYLE_MASK_SHIFT) & STYLE_MASK;
		
		
		int count = on;
		
		for (int i=index; i < index + (x2 - x1); )
		{
			m_pixels[i++] = m_colorIndex;
			
			// After each run of on pixels, the index jumps over the off pixels; with DASHED, 2
			// pixels are set and 1 is skipped, repeating until x2.
			if (--count == 0)
			{
				count = on;
				i += off;
			}
		}
	}
	
	private void drawVerticalLine(int x, int y1, int y2)
	{
		x = clipX(x);
		y1 = clipY(y1);
		y2 = clipY(y2);
	   
		if (y1 > y2)
		{
			int ys = y1;
			y1 = y2;
			y2 = ys;
		}

		int index = getArrayIndex(x, y1);
		// Writes rows y1 up to but not including y2, stepping one stored row per pixel.
		int height = y2 - y1;
		
		for (int i=0; i<height; i++)
		{
			m_pixels[index] = m_colorIndex;
			index = index + (m_width + 1);
		}
	}
	
	public void drawCircle(int cx, int cy, int radius)
	{
		// Uses radius - 1 as the extent, so radius 5 reaches 4 pixels from the centre and spans 9
		// pixels.
		radius = radius - 1;
		int x = radius;
		int y = 0;
		
		int xChange = 1 - (2 * radius);
		int yChange = 1;
		int radiusError = 0;

		// Computes one octant of the midpoint circle and mirrors each point into all eight
		// octants; setPixel drops any point that falls off the image.
		while (x >= y)
		{
			setPixel(cx + x, cy + y);
			setPixel(cx - x, cy + y);
			setPixel(cx - x, cy - y);
			setPixel(cx + x, cy - y);
			setPixel(cx + y, cy + x);
			setPixel(cx - y, cy + x);
			setPixel(cx - y, cy - x);
			setPixel(cx + y, cy - x);

			y++;
			radiusError += yChange;
			yChange += 2;
			
			// radiusError tracks how far the current point is off the circle; when twice that
			// error plus xChange turns positive, x moves one pixel inward.
			if (((radiusError*2) + xChange) > 0)
			{
				x--;
				radiusError += xChange;
				xChange += 2;
			}
		}
	}
	
	public void fillCircle(int cx, int cy, int radius)
	{
		radius = radius - 1;
		
		int x = radius;
		int y = 0;
		
		int xChange = 1 - (2 * radius);
		int yChange = 1;
		int radiusError = 0;

		while (x >= y)
		{
			// Each span ends at cx + x + 1 because drawHorizontalLine excludes its end column; the
			// four spans fill the rows of both mirrored octant pairs.
			drawHorizontalLine(cy + y, cx - x, cx + x + 1);
			drawHorizontalLine(cy - y, cx - x, cx + x + 1);
			drawHorizontalLine(cy + x, cx - y, cx + y + 1);
			drawHorizontalLine(cy - x, cx - y, cx + y + 1);

			y++;
			radiusError += yChange;
			yChange += 2;
			
			if (((radiusError*2) + xChange) > 0)
			{
				x--;
				radiusError += xChange;
				xChange += 2;
			}
		}
	}
	
	public Font getFont()
	{
		return m_font;
	}

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	protected ArrayList getPaletteColors()
	{
		return m_paletteColors;
	}

	protected byte[] getPixels()
	{
		return m_pixels;
	}
}
