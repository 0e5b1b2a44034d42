/*
 * Keeps one lazily created list of loaded fonts and answers lookups against it. When getFont runs
 * while the list is empty, it scans the fonts subdirectory of the working directory and reads each
 * font file it finds with XWindowsFontFile. Fonts enter the list through the package-level add
 * method. Each lookup is a linear search, and a request with no match ends in
 * FontNotFoundException.
 */
package ca.syberia.graphics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FontFactory
{
	/**
	 * Name of the subdirectory, under the directory given to load, that is scanned for font files.
	 */
	public static String DEFAULT_DIR = "fonts";
	private ArrayList m_fonts;
	private static FontFactory m_instance;
	private static boolean m_debug = false;

	public static Font getFont(String faceName,int weight, int size, boolean isItalic)
	{
		// Loading happens only while the list is empty, so if a scan finds nothing, every later
		// call scans again before it fails.
		if (instance().m_fonts.size() == 0)
		{
			instance().load(".");

			if (m_debug)
				instance().print();
		}

		for (int i = 0; i < instance().m_fonts.size(); i++ )
		{
			Font font = (Font)instance().m_fonts.get(i);
			
			// Face names match without regard to case, while weight, size and italic must match
			// exactly; the first matching font in load order wins.
			if (font.getFaceName().equalsIgnoreCase(faceName) &&
				font.getWeight() == weight &&
				font.getSize() == size &&
				font.isItalic() == isItalic)
			{
				return font;
			}
		}		
		
		throw new FontNotFoundException(faceName, weight, size, isItalic);
	}

	void add(Font font)
	{
		m_fonts.add(font);
	}

	static FontFactory instance()
	{
		if (m_instance == null)
		{
			m_instance = new FontFactory();
		}

		return m_instance;
	}

	private FontFactory()
	{
		m_fonts = new ArrayList();
	}
	
	public void load(String directoryName)
	{
		if (!directoryName.endsWith(File.separator))
		{
			directoryName = directoryName + File.separator;
		}
		
		File directory = new File(directoryName + File.separator + DEFAULT_DIR);
		if (directory.isDirectory())
		{
			String[] children = directory.list(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						// Accepts any name that ends in pcf in any case; no dot is required before
						// it.
						if (name.toLowerCase().endsWith("pcf"))
						{
							return true;
						}
						else
						{
							return false;
						}
					}
				});
			
			for (int i=0; i<children.length; i++)
			{
				// A file whose name equals the file name of a loaded font is skipped, so repeated
				// loads do not read it twice.
				if (! isFileLoaded(children[i]))
				{
					File file = new File(directory, children[i]);
					XWindowsFontFile fontFile = new XWindowsFontFile();
					fontFile.read(file);
				}
			}		
		}	
	}
	
	private boolean isFileLoaded(String fileName)
	{
		for (int i=0; i<m_fonts.size(); i++)
		{
			Font font = (Font)m_fonts.get(i);
			
			if (fileName.equals(font.getFileName()))
			{
				return true;
			}
		}
		
		return false;
	}

	private void print()
	{
		for (int i=0; i<m_fonts.size(); i++)
		{
			Font font = (Font)m_fonts.get(i);
			
			System.out.println("File:\""    + font.getFileName() + "\", " +
							   "Face:\""    + font.getFaceName() + "\", " +
							   "Weight: "    + font.getWeight() + ", " +
							   "Size: "      + font.getSize() + ", " +
							   "Italic: "    + font.isItalic() + ", " +
							   "Width: "     + font.getWidth() + ", " +
							   "Height: "    + font.getHeight() + ", " +
							   "Ascent: "    + font.getAscent() + ", " +
							   "IntLead: "   + font.getInternalLeading() + "," +
							   "ExtLead: "    + font.getExternalLeading());
		}				
	}
}
