/*
 * Static helpers that write HTML: appending query parameters to a URL buffer, wrapping a body in a
 * fixed page layout, and building a Year/Month/Day/Time form selector. printPage brackets its
 * table with printHead and printFoot, so the HTML, BODY and FONT elements they open and close stay
 * matched. getDateSelector fills option arrays and passes them to the per-field select builders,
 * which mark the option matching the given Calendar as selected.
 */
package ca.syberia.web;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

public class HtmlUtilities
{
	// Static HTML methods.

	public static void appendQueryString( StringBuffer requestUrl, Map params)
	{
		// Writes each non-null value as name=value joined by "&", and a Collection value becomes
		// one pair per element. For example {a=1, b=[x,y]} on "/p" gives "/p?a=1&b=x&b=y". Order
		// follows the map's key iteration, and an empty map leaves the buffer unchanged.
		Iterator it = params.keySet().iterator();
		if( it.hasNext()) {
			Object key = it.next();
			// A "?" found after the first character means a query already exists, so new pairs are
			// joined with "&" instead of starting with "?".
			if ( requestUrl.indexOf( "?") > 0 )
				requestUrl.append( "&");
			else
				requestUrl.append( "?");
			// appendParam doesn't place final "&" for more params
			boolean appended = params.get( key) != null;
			// appended records whether any pair has been written, so "&" goes only between pairs
			// and a null first value does not produce "?&".
			if( appended)
				appendParam( requestUrl, key, params.get( key));
			while( it.hasNext()) {
				key = it.next();
				Object value = params.get( key);
				if( value != null) {
					if( appended)
						requestUrl.append( "&");
					appendParam( requestUrl, key, value);
					appended = true;
				}
			}
		}
	}

	private static void appendParam( StringBuffer requestUrl, Object name, Object value )
	{
		// Elements are written by recursion, so nested collections flatten into repeated
		// name=value pairs under the same name.
		if( value instanceof Collection) {
			for( Iterator it = ((Collection)value).iterator(); it.hasNext();) {
				appendParam( requestUrl, name, it.next());
				// place '&' separator for more params ...
				if ( it.hasNext() )
					requestUrl.append( "&" );
			}
		}
		else {
			requestUrl.append( name.toString() );
			requestUrl.append( "=" );
			requestUrl.append( value.toString() );
		}
	}

	/**
	 * Lays out a table with a bold title, an italic subtitle above a rule, a centred red message
	 * row only when userMessage is non-null, then the body row. The body text is inserted as it
	 * is.
	 */
	public static void printPage( PrintWriter writer, String body, String title, String subtitle, String titleBar, String userMessage )
	{
		printHead( writer, titleBar );
		writer.println( "\n<TABLE width=100%>" );
		writer.println( "\n<TR><TH>" );
		writer.println( "\n<B>" + title + "</B><BR>" );
		writer.println( "\n<I>" + subtitle + "</I><BR><HR width=100%>" );
		if( userMessage != null ) {
			writer.println( "\n<TR><TD align=\"center\"><FONT color=\"red\"><B>" );
			writer.println( "\n" + userMessage );
			writer.println( "\n</B></FONT></TD></TR>" );
		}
		writer.println( "<TR><TD>" );
		writer.println( body );
		writer.println( "</TABLE>" );
		printFoot( writer );
	}

	public static void printPage( PrintWriter writer, String body, String title, String subtitle, String titleBar )
	{
		printPage( writer, body, title, subtitle, titleBar, null );
	}

	public static void printPage( PrintWriter writer, String body, String title )
	{
		// Uses the title both as heading and as browser title, with an empty subtitle and no
		// message.
		printPage( writer, body, title, "", title );
	}

	public static void printHead( PrintWriter writer, String title )
	{
		writer.println( "<HTML>" );
		writer.println( "<HEAD>" );
		writer.println( "<TITLE>" + title + "</TITLE>" );
		writer.println( "<STYLE type=\"text/css\">" );
		writer.println( "A        { color: black; } " );
		writer.println( "A:focus  { outline: medium solid black; font-weight:bold;font-style:italic;color:red } " );
		writer.println( "A:active { outline: medium solid red;   font-weight:bold;font-style:italic;color:red }  " );
		writer.println( "BODY\t { margin: 0; color: black; padding: 0 }" );
		writer.println( "</STYLE>" );
		writer.println( "</HEAD>" );
		writer.println( "<BODY bgcolor=white color=black>" );
		writer.println( "<FONT face=Helvetica size=3>" );
	}

	public static void printHead( PrintWriter writer ) { printHead( writer, "Syberia" ); }

	public static void printFoot( PrintWriter writer )
	{
		writer.println( "</FONT>" );
		writer.println( "</BODY>" );
		writer.println( "</HTML>" );
	}

	public static void printDateSelector( PrintWriter writer ) { printDateSelector( writer, "" ); }
	public static void printDateSelector( PrintWriter writer, String baseName )
	{
		writer.println( getDateSelector( baseName ));
	}

	public static void printDateSelector( PrintWriter writer, String baseName, long time )
	{
		writer.println( getDateSelector( baseName, new Date( time )));
	}

	/*
	 * Date selector form with a 24 hour clock, defaulting to the current time.
	 */
	public static String getDateSelector(String baseName)
	{
		return getDateSelector(baseName, new Date(System.currentTimeMillis()));
	}

	/**
	 * The Calendar uses a zero-offset GMT zone, so the fields show GMT rather than server-local
	 * time. Years offer the current year and the four before it (N down to N-4). Months are 0-11
	 * to match Calendar.MONTH, days are 1-31, and time is three text fields named baseName plus
	 * Hour, Minute and Second on a 24-hour clock.
	 */
	public static String getDateSelector( String baseName, Date time )
	{
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		cal.setTime(time);

		// Time is specified as hour:minute:second
		StringBuffer buffer = new StringBuffer();
		buffer.append( "\n\t\t<TABLE border=\"0\">" );
		buffer.append( "\n\t\t\t<TR><TD align=\"center\">Year<TD align=\"center\">Month<TD align=\"center\">Day<TD align=\"center\">Time" );
		buffer.append( "\n\t\t\t<TR>" );
		int[] options = new int[5];
		// Set to now only to read the current year for the year list, then reset to the requested
		// time. A time outside those five years leaves no year option selected.
		cal.setTimeInMillis(System.currentTimeMillis());
		options[0] = cal.get(Calendar.YEAR);
		for(int i=1; i < options.length; ++i) options[i]=options[i-1]-1;

		// Default to the start time.
		cal.setTime(time);

		buffer.append( "\n\t\t\t<TD>" + getYearSelect( baseName, options, cal ));

		options = new int[12];
		for(int i=0; i < options.length; ++i) options[i]=i;
		buffer.append( "\n\t\t\t<TD>" + getMonthSelect( baseName, options, cal ));

		options = new int[31];
		for(int i=0; i < options.length; ++i) options[i]=i+1;
		buffer.append( "\n\t\t\t<TD>" + getDaySelect( baseName, options, cal ));

		buffer.append( "\n\t\t\t<TD> <INPUT type=\"text\" name=\"" + baseName + "Hour\" size=\"2\" maxlength=\"2\" value=\"" + cal.get(Calendar.HOUR_OF_DAY) + "\">:" +
									 "<INPUT type=\"text\" name=\"" + baseName + "Minute\" size=\"2\" maxlength=\"2\" value=\"" + cal.get(Calendar.MINUTE) + "\">:" +
									 "<INPUT type=\"text\" name=\"" + baseName + "Second\" size=\"2\" maxlength=\"2\" value=\"" + cal.get(Calendar.SECOND) + "\">" );
		buffer.append( "\n\t\t</TABLE>" );
		return(buffer.toString());
	}

	/**
	 * Builds a select named baseName plus "Year", selecting the option equal to the Calendar's
	 * YEAR.
	 */
	private static String getYearSelect(String baseName, int[] years, Calendar cal)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append( "\n\t<SELECT name=\"" + baseName + "Year\">" );
		for(int i=0; i < years.length; ++i)
		{
			buffer.append( "\n\t\t<OPTION value=\"" + years[i] + "\"" +
						   (((years[i] == cal.get(Calendar.YEAR)) ? " selected" : "") + ">" + years[i]));
		}
		buffer.append( "\n\t</SELECT>" );
		return(buffer.toString());
	}

	private static String getMonthSelect(String baseName, int[] months, Calendar cal)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append( "\n\t<SELECT name=\"" + baseName + "Month\">" );
		for(int i=0; i < months.length; ++i)
		{
			buffer.append( "\n\t\t<OPTION value=\"" + months[i] + "\"" +
						   ((cal.get(Calendar.MONTH) == months[i]) ? " selected" : "") + ">" + getMonthString(months[i]));
		}
		buffer.append( "\t</SELECT>" );
		return(buffer.toString());
	}

	/**
	 * Takes the zero-based month numbers Calendar uses; any value outside 0-11 returns an empty
	 * string.
	 */
	private static String getMonthString(int month)
	{
		String x = "";
		switch(month)
		{
			case 0: x = "January"; break;
			case 1: x = "February"; break;
			case 2: x = "March"; break;
			case 3: x = "April"; break;
			case 4: x = "May"; break;
			case 5: x = "June"; break;
			case 6: x = "July"; break;
			case 7: x = "August"; break;
			case 8: x = "September"; break;
			case 9: x = "October"; break;
			case 10: x = "November"; break;
			case 11: x = "December"; break;
		}

		return(x);
	}

	/**
	 * Always offers days 1 to 31 whatever the month, selecting the one equal to DAY_OF_MONTH.
	 */
	private static String getDaySelect(String baseName, int[] days, Calendar cal)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append( "\n\t<SELECT name=\"" + baseName + "Day\">" );
		for(int i=0; i < days.length; ++i)
		{
			buffer.append( "\n\t\t<OPTION value=\"" + days[i] + "\"" +
						   ((cal.get(Calendar.DAY_OF_MONTH) == days[i]) ? " selected" : "") + ">" + days[i]);
		}
		buffer.append( "\t</SELECT>" );
		return(buffer.toString());
	}
}
