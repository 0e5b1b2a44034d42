package ca.syberia.geographic;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.StringTokenizer;

/** 
 * Represents a location on the globe in latitude/longitude.
 * The location is stored internally as microdegrees.
 *
 */
public class MapLocation implements Cloneable {


	/** location used to indicate a null state (eg. not initialized) */
    protected final static int NULL_VALUE = -1;

	/** number of microdegrees in one degree */
    public final static int MICRODEGREES_PER_DEGREE = 1000000;

    /**
     * The value is 648,000,000. It is added to both sides of the comparisons below, so it never
     * changes their result while the sums stay within int range (up to 828,000,000).
     */
    protected final static int HALF_CIRCLE_MILLISECONDS = 180 * 60 * 60 * 1000;
	
    /**
     * That is 3,600,000 per degree. It turns the leftover microdegrees into thousandths of an arc
     * second for the DMS string.
     */
    protected final static int MILLISECONDS_PER_DEGREE = 60*60*1000;
	
	protected final static int MINUTES_PER_DEGREE = 60;
	
    protected final static float KM_PER_MILE = 1.609344f;
	
    protected final static float FEET_PER_METER = 3.28084f;
	
    public final static int EARTH_RADIUS_KM = 6371;

    /**
     * Distances in km are the angle in radians times this radius divided by 1000: 0.01 rad gives
     * 63.712 km.
     */
    public final static int EARTH_RADIUS_METERS = 6371200;
	
    private int m_latitude;
    private int m_longitude;
	
    /**
     * Cached DMS text. Any method that changes latitude or longitude must clear it, as both reset
     * methods do.
     */
    private String m_dmsString;
	
	/** Constructor: creates a null MapLocation */
    public MapLocation() {
    	// NULL_VALUE is -1 microdegree, a valid coordinate. isNullLocation therefore requires both
    	// fields to hold it.
    	m_latitude = NULL_VALUE;
    	m_longitude = NULL_VALUE;
    }

	/** 
	 * Constructor.
	 * @param latitude latitude (degrees)
	 * @param longitude longitude (degrees)
	 */
    public MapLocation(double latitude, double longitude) {
    	m_latitude = degreesToMicrodegrees(latitude);
    	m_longitude = degreesToMicrodegrees(longitude);
    }
	
	/** 
	 * Constructor.
	 * @param lat latitude (microdegrees)
	 * @param lon longitude (microdegrees)
	 */
    public MapLocation(int lat, int lon) {
    	m_latitude = lat;
    	m_longitude = lon;
    }

	/** 
	 * Constructor, creates object from stream.
	 * @param stream stream to read from
	 * @exception RuntimeException thrown on IOException error
	 */
    public MapLocation(DataInput stream) {
    	try {
    		m_latitude = stream.readInt();
			m_longitude = stream.readInt();
    	}
    	catch( IOException iox ) {
    		// IOException is wrapped as unchecked because this constructor declares no checked
    		// exception. EarthLocation(DataInput) then reads its altitude after these two ints.
    		throw new RuntimeException( iox );
    	}
    }
	
	/** 
	 * Constructor, creates object from byte array.
	 * @param array array to read from
	 * @param index array location to start reading at
	 */
    public MapLocation(ByteArray array, int index) {
    	reset( array, index );
    }

	/** Returns a copy of this location, of the same class. */
	public Object clone() {
		try {
			return super.clone();
		}
		catch( CloneNotSupportedException e ) {
			throw new InternalError( e.toString() );
		}
	}

	/** Resets location to null state */
	public void reset() {
		m_latitude = NULL_VALUE;
		m_longitude = NULL_VALUE;
		m_dmsString = null;
	}

	/** 
	 * Resets to specific state, given data in byte array.
	 * @param array array to read from
	 * @param index array location to start reading at
	 */
	public void reset( ByteArray array, int index ) {
		m_latitude = BigEndian.readInt( array, index );
		m_longitude = BigEndian.readInt( array, index+4 );
		m_dmsString = null;
	}
	
	/** returns TRUE if location is a null state (eg. unset) */
    public boolean isNullLocation() {
        return getLatitudeMicrodegrees() == NULL_VALUE && getLongitudeMicrodegrees() == NULL_VALUE;
    }

	/** 
	 * Returns TRUE if given location is equal.
	 * @param obj location to compare with
	 * @return TRUE if equal
	 */
    public boolean equals(Object obj) {
		if( !(obj instanceof MapLocation) ) {
			return false;
		}
		
		MapLocation copy = (MapLocation)obj;

		return getLatitudeMicrodegrees() == copy.getLatitudeMicrodegrees() 
			&& getLongitudeMicrodegrees() == copy.getLongitudeMicrodegrees();
    }

	/** Returns a hash code consistent with equals */
    public int hashCode() {
		return 31 * getLatitudeMicrodegrees() + getLongitudeMicrodegrees();
    }
    
	/** Returns the latitude (degrees) */
    public double getLatitudeDegrees() {
        return microdegreesToDegrees(m_latitude);
    }
    
	/** Returns the latitude (microdegrees) */
    public int getLatitudeMicrodegrees() {
        return m_latitude;
    }

	/** Returns the longitude (degrees) */
    public double getLongitudeDegrees() {
        return microdegreesToDegrees(m_longitude);
    }

	/** Returns the longitude (microdegrees) */
    public int getLongitudeMicrodegrees() {
        return m_longitude;
    }

	/** Returns the great circle angle (radians) between objects  */
    private double getGreatCircleAngleInRadians( MapLocation loc ) {
		// instead of dealing with negative latitutdes as included in microdegrees
		// we move our position to the other side of the globe by adding 180 degrees
		double lat1 = Math.toRadians( getLatitudeDegrees() + 180 );
		double lng1 = Math.toRadians( getLongitudeDegrees() + 180 );

		double lat2 = Math.toRadians( loc.getLatitudeDegrees() + 180 );
		double lng2 = Math.toRadians( loc.getLongitudeDegrees() + 180 );
		
		// This is the spherical law of cosines: cos(angle) = cos lat1 cos lat2 cos(lng1 - lng2) +
		// sin lat1 sin lat2, with b being cos(lng1 - lng2) expanded. Adding 180 degrees flips the
		// sign of both factors in each product, so the result is unchanged.
		double a = Math.cos( lat1 ) * Math.cos( lat2 );
		double b = Math.cos( lng1 ) * Math.cos( lng2 ) + Math.sin( lng1 ) * Math.sin( lng2 );
		double c = Math.sin( lat1 ) * Math.sin( lat2 );
		
		return Math.acos( Math.max( -1.0, Math.min( 1.0, a * b + c ) ) );
    }
    
	/** Returns the great circle angle (microdegrees) between objects  */
    public int getGreatCircleAngleInMicrodegrees( MapLocation loc ) {
    	// One radian gives 57.29578 degrees, which becomes 57,295,779 microdegrees after
    	// truncation.
    	return (int)(Math.toDegrees(getGreatCircleAngleInRadians(loc)) * 1e6);
    }
	
	/** 
	 * Return the distance (microdegrees) between two locations using Pythagoras.
	 * @param loc location to compare with
	 * @return distance in microdegrees
	 */
	public int distanceToAsMicrodegrees( MapLocation loc ) {
		if( equals( loc ) ) {
			return 0;
		}
	
		if( equals(loc) ) {
			return 0;
		}
		
		// The division is done in int arithmetic before the result becomes a double, so
		// differences are truncated to whole millidegrees. A latitude gap of 3,000,000 and a
		// longitude gap of 4,000,000 become 3000 and 4000, and the result is 5,000,000.
		double x = (getLatitudeMicrodegrees() - loc.getLatitudeMicrodegrees()) / 1000;
		double y = (getLongitudeMicrodegrees() - loc.getLongitudeMicrodegrees()) / 1000;
	
		double x2 = x*x;
		double y2 = y*y;
	
		int result = (int)(1000*Math.sqrt(x2+y2));
		
		return result;
	}

	/**
	 * Returns the distance in kilometers between point and given location based
	 * on a great circle approximation.
	 * @param loc location to measure from
	 * @return distance in kilometers (-1 if error)
	 */
	public double distanceToInKm( MapLocation loc ) {
		return getGreatCircleDistanceInKm(loc);
	}

	/**
	 * Returns the distance in miles between point and given location based
	 * on a great circle approximation.
	 * @param loc location to measure from
	 * @return distance in miles (-1 if error)
	 */
	public double distanceToInMiles( MapLocation loc ) {
		return distanceToInKm(loc) / KM_PER_MILE;
	}
	
	/**
	 * Returns the distance in millimetres between point and given location based
	 * on a great circle approximation.
	 * @param loc location to measure from
     * @return distance (millimetres)
	 */
	public int getGreatCircleDistance( MapLocation loc ) {
		return kmToMm( getGreatCircleDistanceInKm(loc) );
	}
	
	/**
	 * Returns the distance in kilometers between point and given location based
	 * on a great circle approximation.
	 * @param loc location to measure from
	 * @return distance in kilometers (-1 if error)
	 */
	public double getGreatCircleDistanceInKm( MapLocation loc ) {
		// -1 is the error value returned when either point tests as a pole.
		if( isNorthPole() || isSouthPole() || loc.isNorthPole() || loc.isSouthPole() ) {
			return -1;	
		}
		
    	double alpha = getGreatCircleAngleInRadians(loc);
		
		// Turns the central angle into arc length: radians times the radius in metres, then
		// divided by 1000 for km.
		alpha = alpha * EARTH_RADIUS_METERS / 1000.0;
		
		return alpha;
	}

	/** Converts kilometers to millimeters represented by an int (maximum of 2.147 kilometres!) */
	private int kmToMm( double kilometers ) {
		// One km is 1,000,000 mm. Integer.MAX_VALUE is 2,147,483,647 mm, about 2147 km, and larger
		// values clamp to it when cast.
		return (int)(kilometers * 1000000);
	}

	/** Returns TRUE if location is in Northwest hemisphere */
    public boolean isNW() {
        return isNorth() && isWest();
    }

	/** Returns TRUE if location is in Northeast hemisphere */
    public boolean isNE() {
        return isNorth() && isEast();
    }

	/** Returns TRUE if location is in Southwest hemisphere */
    public boolean isSW() {
        return isSouth() && isWest();
    }

	/** Returns TRUE if location is in southeast hemisphere */
    public boolean isSE() {
        return isSouth() && isEast();
    }

	/** Returns TRUE if location is in East hemisphere */
    public boolean isEast() {
        // Zero longitude is neither east nor west, and zero latitude below is neither north nor
        // south.
        return m_longitude > 0;
    }

	/** Returns TRUE if location is in west hemisphere */
    public boolean isWest() {
        return m_longitude < 0;
    }

	/** Returns TRUE if location is in north hemisphere */
    public boolean isNorth() {
        return m_latitude > 0;
    }

	/** Returns TRUE if location is in Southern hemisphere */
    public boolean isSouth() {
        return m_latitude < 0;
    }

	/** Returns TRUE if location is south pole */
    public boolean isSouthPole() {
        return m_latitude == -90 * MICRODEGREES_PER_DEGREE;
    }

	/** Returns TRUE if location is north pole */
    public boolean isNorthPole() {
        return m_latitude == 90 * MICRODEGREES_PER_DEGREE;
    }

	/** Returns TRUE if location is equator */
    public boolean isEquator() {
        return m_latitude == 0;
    }

	/** Returns TRUE if location is prime meridian */
    public boolean isPrimeMeridian() {
        return m_longitude == 0;
    }

	/** Returns TRUE if location is international date line */
    public boolean isInternationalDateLine() {
        return Math.abs(m_longitude) == 180 * MICRODEGREES_PER_DEGREE;
    }

	/** return TRUE if this location is completely north of given location */
    public boolean isNorthOf(MapLocation loc) {
        return getLatitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS > loc.getLatitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS;
    }

	/** return TRUE if this location is completely south of given location */
    public boolean isSouthOf(MapLocation loc) {
        return getLatitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS < loc.getLatitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS;
    }

	/** return TRUE if this location is completely east of given location */
    public boolean isEastOf(MapLocation loc) {
        return getLongitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS > loc.getLongitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS;
    }

	/** return TRUE if this location is completely west of given location */
    public boolean isWestOf(MapLocation loc) {
        return getLongitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS < loc.getLongitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS;
    }

	/** Returns location as a string */
    public String toString() {
		return getDecimalDegreeString(6);
    }
    
    /** return location as a decimal string with six decimal places, ex:  "27.200000S, 32.400000E" */
    public String getDecimalDegreeString() {
    	return getDecimalDegreeString(6);
    }
    
	/** 
	 * Return location as a decimal string, ex:  "27.31S, 32.46E". 
	 * Number of decimal places is user specified.
	 * @param numDecimalPlaces number of decimal places
	 */
    public String getDecimalDegreeString(int numDecimalPlaces) {
		StringBuffer buffer = new StringBuffer();
		DecimalFormat formatter;

		// Padding to seven digits ensures there is a digit before the inserted point. 5,000
		// formats as "0005000" and then "0.005000", while 27,200,000 becomes "27.200000".
		StringBuffer pattern = new StringBuffer("0000000");
		
		formatter = new DecimalFormat(pattern.toString());
		buffer.append( formatter.format(
			Math.abs( getLatitudeMicrodegrees() )) );
		
		buffer.insert( buffer.length() - 6, '.');
		// Trims to numDecimalPlaces, which must be 0..6. With 2, "27.200000" becomes "27.20", and
		// 0 leaves a trailing point. A value above 6 makes the delete start past the end and
		// throw.
		buffer.delete( buffer.length() - (6 - numDecimalPlaces), buffer.length() );
		// Zero counts as north here and as east below.
		buffer.append( getLatitudeMicrodegrees() >= 0 ? "N, " : "S, ");
		
		buffer.append(
			formatter.format(Math.abs( getLongitudeMicrodegrees())));
		buffer.insert( buffer.length() - 6, '.' );
		buffer.delete( buffer.length() - (6 - numDecimalPlaces), buffer.length() );
		buffer.append( getLongitudeMicrodegrees() >= 0 ? "E" : "W" );
		
		return buffer.toString();
    }
    
    /** Returns the location in degree-minute-second format */
    public String getDegMinSecString() {
        // Built once and cached, then reused until a reset clears it.
        if( m_dmsString == null ) {
            StringBuffer buffer = new StringBuffer();
            
            int latitude = getLatitudeMicrodegrees();
            boolean isNorth = latitude >= 0;
            buffer.append( getDegMinSecString( Math.abs(latitude) ) );
            buffer.append( isNorth ? "N, " : "S, ");
            
            int longitude = getLongitudeMicrodegrees();
            boolean isEast = longitude >= 0;
            buffer.append( getDegMinSecString( Math.abs(longitude) ) );
            buffer.append( isEast ? "E" : "W" );
            
            m_dmsString = buffer.toString();
        }

        return m_dmsString;
    }

	private StringBuffer getDegMinSecString( int microdegrees ) {
		StringBuffer buffer = new StringBuffer();
		DecimalFormat format = new DecimalFormat("0");
		
		if( microdegrees < 0 ) {
			buffer.append('-');
			microdegrees = -microdegrees;
		}
		
		int degrees = microdegrees / MICRODEGREES_PER_DEGREE;
		buffer.append(format.format(degrees) + "°"); // can't be negative
		
		format = new DecimalFormat("00");
		// Long arithmetic matters at the milliseconds step, where remainder * 3,600,000 can reach
		// about 3.6e12. For 45,508,333: 45 degrees, 30 minutes, 8,333 left, 29,998 ms, giving
		// 45°30'29.998".
		long remainder = microdegrees - degrees * MICRODEGREES_PER_DEGREE; // positive number
		long minutes = (remainder * MINUTES_PER_DEGREE) / MICRODEGREES_PER_DEGREE;
		
		buffer.append(format.format(minutes) + "'"); // can't be negative
		// Multiplication comes before division, so 30 minutes removes exactly 500,000.
		remainder -= minutes * MICRODEGREES_PER_DEGREE / MINUTES_PER_DEGREE;
		
		long millseconds = (remainder * MILLISECONDS_PER_DEGREE) / (MICRODEGREES_PER_DEGREE);
		
		// Five digits with the point inserted three from the end always gives two-digit seconds
		// with three decimals: 5,000 becomes "05.000".
		format.applyPattern( "00000" ); // need this to pad string with leading zeros
		buffer.append(format.format(millseconds));
		buffer.insert(buffer.length()-3, '.');
		buffer.append('"');
		
		return buffer;
	}
	   
	/** 
	 * Writes location to stream.
	 * @param stream stream to write to
	 * @exception IOException thrown on error
	 */
    public void write( DataOutput stream ) throws IOException {
    	stream.writeInt( getLatitudeMicrodegrees() );
    	stream.writeInt( getLongitudeMicrodegrees() );
    }
	
	/** 
	 * Writes location to array.
	 * @param guts array to write to
	 * @param index location to write to
	 */
    public void write( ByteArray guts, int index ) {
		// Big-endian latitude at index and longitude at index+4. EarthLocation adds its altitude
		// at index+8.
		BigEndian.writeInt( guts, index, getLatitudeMicrodegrees() );
		BigEndian.writeInt( guts, index + 4, getLongitudeMicrodegrees() );
    }
	
	/** 
	 * Reads location from stream.
	 * @param stream stream to read from
	 * @return parsed location
	 * @exception IOException thrown on error
	 */
    public static MapLocation read( DataInput stream ) throws IOException {
    	int latitude = stream.readInt();
    	int longitude = stream.readInt();
    	
    	return new MapLocation( latitude, longitude );
    }
	
	/** parses degree representation to microdegrees */
    private int degreesToMicrodegrees(double degrees) {
    	// Truncates toward zero: 45.1234567 becomes 45,123,456.
    	return (int)(degrees * MICRODEGREES_PER_DEGREE);
    }

	/** converts microdegrees to degrees */
    private double microdegreesToDegrees(double microdegrees) {
    	return microdegrees / (double)MICRODEGREES_PER_DEGREE;
    }
   
	/** 
	 * Parses decimal degree location text, ex: "-53, 32", "N 32, E 21". 
	 * @param text text to parse
	 * @return parsed location 
	 */
	public static MapLocation parseLocation( String text ) throws ParseException {
		// Delimiters are returned as tokens, so hemisphere letters, commas and spaces each arrive
		// as one-character tokens. A leading '-' is not a delimiter and stays part of the number.
		StringTokenizer tokenizer = new StringTokenizer( text, "NWES,\t ", true );
		
		try {
			double lat = 0.0;
			double lon = 0.0;
			
			String token = tokenizer.nextToken( "NWES,\t " );
			
		   /*
			* Parses the latitude, supporting the following formats: "N 35", "35N", "-35", "+35".
			* First token is a special case of the format "N 35"
			*/
			if( token.length() == 1 && !isNumber(token.charAt(0)) ) {
				boolean isNegative = isNegative( token.charAt(0) );
				
				do {
					token = tokenizer.nextToken();
				} while( token.trim().length() == 0 );
				lat = parseDegrees( token );
				
				if( isNegative ) {
					lat = -lat;
				}
				token = tokenizer.nextToken();
			}
			else {
				lat = parseDegrees( token );
				token = tokenizer.nextToken();
				
				// Consumes hemisphere letters after the latitude, as in "35N, 125W". It stops at
				// the first space or comma.
				while( token.length() == 1 && token.charAt(0) != ' ' && token.charAt(0) != ',' ) {
					if( isNegative(token.charAt(0)) ) {
						lat = -lat;
					}
					
					token = tokenizer.nextToken();
				}
			}
			
			// Skips the separators between the two coordinates. For "-53, 32" this skips "," and "
			// " to reach "32".
			while( token.length() == 1 && !isNumber(token.charAt(0)) 
					&& (token.charAt(0) == ' ' || token.charAt(0) == ',') )
			{
				token =  tokenizer.nextToken();
			}
			
			if( token.length() == 1 && !isNumber(token.charAt(0)) ) {
				boolean isNegative = isNegative( token.charAt(0) );

				do {
					token = tokenizer.nextToken();
				} while( token.trim().length() == 0 );
				lon = parseDegrees( token );
				
				if( isNegative ) {
					lon = -lon;
				}
			}
			else {
				lon = parseDegrees( token );
				
				if( tokenizer.hasMoreTokens() ) {
					token = tokenizer.nextToken();
					
					// Only the single token after the longitude is checked for a hemisphere
					// letter. In "125W" the W makes it -125.
					if( isNegative(token.charAt(0)) ) {
						lon = -lon;
					}
				}
			}
			
			return new MapLocation( lat, lon );
		}
		catch( Exception e ) {
		   /*
			* Sometimes people forget the separator between latitude/longitude coordinates (ex: "43-125"),
			* so catch this case and try reparsing the string by looking for an occurance of '-' in the string 
			* then re-extract the potential coordinates and parse again.
			*/
			try {
				int negativeIndex = -1;
				
				if( text.trim().startsWith("-") ) {
					// When the text starts with a minus, the split point is the second '-'.
					// "-43-125" becomes "-43 -125", while "43-125" becomes "43 -125".
					negativeIndex = text.indexOf( "-", text.indexOf("-") + 1 );
				}
				else {
					negativeIndex = text.indexOf( "-" );
				}
				
				if( negativeIndex > -1 && !Character.isWhitespace( text.charAt(negativeIndex - 1) ) ) {
					String newText = new StringBuffer()
							.append( text.substring(0,negativeIndex) )
							.append( " " ) // separate the coordinates
							.append( text.substring(negativeIndex) ).toString();
					return parseLocation( newText );
				}				
			}
			catch( Exception e2 ) {
				throw new java.text.ParseException( text, 0 );
			}
		}
		
		// Reached when the fallback finds no unseparated '-' to split on.
		throw new java.text.ParseException( text, 0 );
	}
	
	/**
	 * Any character other than W or S, including digits and punctuation, counts as positive.
	 */
	private static boolean isNegative( char c ) {
		switch( c ) {
		case 'N':case 'n':case 'E':case 'e':
			return false;
		case 'W':case 'w':case 'S':case 's':
			return true;
		default:
			return false;
		}
	}
	
	private static boolean isNumber( char c ) {
		return c >='0' && c <= '9';
	}
	
	/**
	 * An apostrophe marks degree-minute-second text, with '*' accepted as a degree sign.
	 * "45°30'36\"" gives 45 + 0.5 + 0.01 = 45.51.
	 */
	private static double parseDegrees( String text ) throws NumberFormatException {
		if( text.indexOf("'") > -1 ) {
			StringTokenizer tokenizer = new StringTokenizer( text, "*°'\" " );
			
			int deg = Integer.parseInt(tokenizer.nextToken());
			int min = Integer.parseInt(tokenizer.nextToken());
			float sec = 0.0f;
			
			if( tokenizer.hasMoreTokens() ) {
				sec = Float.parseFloat(tokenizer.nextToken());
			}
			
			return deg + min / 60.0 + sec / 3600.0;
		}
		
		return Double.parseDouble(text);
	}
}
