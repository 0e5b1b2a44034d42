package ca.syberia.graphics;

/**
 * A rectangle of pixels. The left and top edges are the first pixel column and row inside it; the
 * right and bottom edges are the last ones, so a rectangle at x 0 with width 10 has right edge 9.
 */
public class Rectangle
{
	private int m_x;
	private int m_y;
	private int m_width;
	private int m_height;

	/**
	 * An empty rectangle at the origin, to be placed with set.
	 */
	public Rectangle()
	{
		this(0, 0, 0, 0);
	}

	public Rectangle(int x, int y, int width, int height)
	{
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height)
	{
		m_x = x;
		m_y = y;
		m_width = width;
		m_height = height;
	}

	/**
	 * Moves the rectangle by dx pixels to the right and dy pixels down; its size is unchanged.
	 */
	public void offset(int dx, int dy)
	{
		m_x += dx;
		m_y += dy;
	}

	/**
	 * Grows the rectangle by dwidth pixels in width and dheight pixels in height, keeping its left
	 * and top edges; negative values shrink it.
	 */
	public void inflate(int dwidth, int dheight)
	{
		m_width += dwidth;
		m_height += dheight;
	}

	public int getX()
	{
		return m_x;
	}

	public int getY()
	{
		return m_y;
	}

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	public int getLeft()
	{
		return m_x;
	}

	public int getTop()
	{
		return m_y;
	}

	public int getRight()
	{
		return m_x + m_width - 1;
	}

	public int getBottom()
	{
		return m_y + m_height - 1;
	}

	public String toString()
	{
		return "Rectangle[x=" + m_x + ",y=" + m_y + ",width=" + m_width + ",height=" + m_height + "]";
	}
}
