package ca.syberia.geographic;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Subclass of MapLocation which includes altitude.
 *
 */
public class EarthLocation extends MapLocation {
	
	/** enumeration designating altitude and depth measured in meters */
	public final static int ALTITUDE_METERS = 0;
	
	/** enumeration designating depth in kilometers */
	public final static int DEPTH_KILOMETERS = 1;

	/** enumeration designating depth in meters */
	public final static int DEPTH_METERS = 2;

	/** enumeration designating altitude in feet */
	public final static int ALTITUDE_FEET = 3;

	/** enumeration designating depth in miles */
	public final static int DEPTH_MILES = 4;

	/** enumeration designating altitude in miles */
	public final static int ALTITUDE_MILES = 5;

	/** altitude in meters */
    int m_altitude;

	/** Constructor: creates an empty location */
    public EarthLocation() {
        // The superclass default constructor already sets latitude and longitude to NULL_VALUE.
        // The location counts as null only when all three fields hold it.
        m_altitude = NULL_VALUE;
    }
    
	/** 
	 * Constructor.
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param altitude altitude in meters
	 */
    public EarthLocation( double latitude, double longitude, int altitude ) {
        super(latitude, longitude);
        m_altitude  = altitude;
    }
	
	/** 
	 * Constructor.
	 * @param location location 
	 * @param altitude altitude in meters
	 */
    public EarthLocation( MapLocation location, int altitude ) {
        super(location.getLatitudeMicrodegrees(), location.getLongitudeMicrodegrees());
        m_altitude  = altitude;
    }
	
	/** 
	 * Constructor.
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param altitude altitude in meters
	 */
    public EarthLocation(double latitude, double longitude, double altitude) {
        super(latitude, longitude);
        // The cast truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
        m_altitude  = (int)altitude;
    }

	/** 
	 * Constructor.
	 * @param lat latitude
	 * @param lon longitude
	 * @param altitude altitude in meters
	 */
    public EarthLocation(int lat, int lon, int altitude) {
        super(lat, lon);
        m_altitude = altitude;
    }

	/** 
	 * Constructor.
	 * @param b byte array to parse
	 * @param index index into array
	 */
    public EarthLocation(byte b[], int index) {
        super( BigEndian.readInt(b,index), BigEndian.readInt(b,index+4) );
        // Binary layout is latitude int at index, longitude int at index+4, then a signed 16-bit
        // altitude at index+8. Altitude is limited to -32768..32767 m.
        m_altitude = BigEndian.readShort( b, index+8 );
    }
    
	/** 
	 * Constructor.
	 * @param array to parse
	 * @param index into array
	 */
    public EarthLocation(ByteArray array, int index) {
        super( BigEndian.readInt(array,index), BigEndian.readInt(array,index+4) );
        m_altitude = BigEndian.readShort( array, index+8 );
    }
	
	/** 
	 * Constructor.
	 * @param stream to read from
	 * @exception IOException thrown on error
	 */
    public EarthLocation( DataInput stream ) throws IOException {
    	super( stream );
    	m_altitude = stream.readShort();
    }
	
	/** Resets location to null state */
	public void reset() {
		super.reset();
		m_altitude = NULL_VALUE;
	}
	
	/** 
	 * Resets location to given state.
	 * @param array byte array to read from
	 * @param index into array to read from
	 */
	public void reset( ByteArray array, int index ) {
		super.reset(array,index);
        m_altitude = BigEndian.readShort( array, index+8 );
	}
	
	/** Returns altitude in meters */
    public int getAltitude() {
        return m_altitude; 
    }
	
	/** return TRUE if represents a null state (not set) */
    public boolean isNullLocation() {
        // A location counts as null only when latitude, longitude and altitude all equal
        // NULL_VALUE (-1).
        return super.isNullLocation() && getAltitude() == NULL_VALUE;
    }
    
	/** 
	 * Writes location to stream.
	 * @param stream stream to write to
	 * @exception IOException thrown on error
	 */
    public void write( DataOutput stream ) throws IOException {
    	super.write(stream);
    	stream.writeShort( getAltitude() );
    }
	
	/** 
	 * Writes location to array.
	 * @param guts array to write to
	 * @param index location to write to
	 */
    public void write( ByteArray guts, int index ) {
    	super.write(guts,index);
    	// The cast keeps only the low 16 bits, so an altitude must lie within short range to read
    	// back unchanged.
    	BigEndian.writeShort( guts, index + 8, (short)getAltitude() );
    }
	
	/** 
	 * Reads location from stream.
	 * @param stream stream to read from
	 * @return parsed location
	 * @exception IOException thrown on error
	 */
    public static MapLocation read( DataInput stream ) throws IOException {
    	MapLocation base = MapLocation.read( stream );
    	int altitude = stream.readShort();
    	// Reads the layout that write(DataOutput) produces: two ints followed by a short.
    	return new EarthLocation( base.getLatitudeDegrees(), base.getLongitudeDegrees(), altitude );
    }

	/** 
	 * Returns location as decimal degree string followed by the depth, ex: "43.5N, 125.3W 200m" 
	 * @param numDecimalPlaces number of decimal places
	 * @param depthUnits one of DEPTH_KILOMETERS, DEPTH_METERS, etc.
	 */
	public String getDecimalDegreeDepthString( int numDecimalPlaces, int depthUnits ) {
		StringBuffer buffer = new StringBuffer(getDecimalDegreeString(numDecimalPlaces));
		
		buffer.append(" ");
		
		// Depth is the negated altitude, so an altitude of -200 prints as "200m". Kilometres use
		// integer division, so 1500 m gives 1km. Miles first truncate to km: 5000 m gives 5 km,
		// then 5/1.609344 gives 3mi. Any other unit, DEPTH_METERS included, prints metres.
		int depth = -getAltitude();
		String units = "m";
		
		switch( depthUnits ) {
		case DEPTH_KILOMETERS:
			depth /= 1000;
			units = "km";
			 break;
		case DEPTH_MILES:
			 depth = (int)((depth / 1000) / KM_PER_MILE);
			 units = "mi";
			 break;
		}
		buffer.append(depth);
		buffer.append(units);
		
		return buffer.toString();
	}

	/** Returns tuple as string */
    public String toString() {
    	return new StringBuffer().append(super.toString()).append(" ").append(getAltitude()).append("m").toString();
    }

	/** return TRUE if objects are equal */
    public boolean equals( Object obj ) {
    	return super.equals( obj ) 
    		   && obj instanceof EarthLocation 
    		   && ((EarthLocation)obj).getAltitude() == getAltitude();
    }
   
	/** 
	 * Parses decimal degree location text, ex: "-53, 32", "N 32, E 21". 
	 * Altitude measured in meters above sea level.
	 * @param text text to parse
	 * @return parsed location
     * @exception ParseException thrown on error
	 */
	public static MapLocation parseLocation( String text ) throws ParseException {
		// The declared return type is MapLocation, but the object returned is always an
		// EarthLocation.
		return parseLocation( text, ALTITUDE_METERS );
	}
   
	/** 
	 * Parses decimal degree location text, ex: "-53, 32", "N 32, E 21". 
	 * A last token after the coordinates is read as altitude or depth in the given units;
	 * without one the altitude is 0.
	 * @param text text to parse
	 * @param altitudeUnits one of ALTITUDE_METERS, ALTITUDE_FEET, etc.
	 * @return parsed location
     * @exception ParseException thrown on error
	 */
	public static EarthLocation parseLocation( String text, int altitudeUnits ) throws ParseException {
		MapLocation loc = MapLocation.parseLocation( text );
		
		try {
			// Only the last space-separated token is read as the height, and only when the text
			// before it already gives the whole location, so a coordinate is never read as height.
			StringTokenizer tokenizer = new StringTokenizer( text, " " );
			String token = null;
			
			while( tokenizer.hasMoreTokens() ) {
				token = tokenizer.nextToken();
			}
			
			float depth = 0.0f;
			
			if( token != null && endsWithHeight( text, token, loc ) ) {
				if( token.endsWith("m") || token.endsWith("M") 
					|| token.endsWith("t") || token.endsWith("T") )
				{
					// Up to two suffix letters are removed, one from each set. For example,
					// "200km" becomes "200k" and then "200", and "100m" becomes "100".
					token = token.substring( 0, token.length()-1 );
				}
				
				if( token.endsWith("k") || token.endsWith("K") 
					|| token.endsWith("m") || token.endsWith("M") 
					|| token.endsWith("c") || token.endsWith("C") )
				{
					token = token.substring( 0, token.length()-1 );
				}
					
				depth = Float.parseFloat( token.trim() );
				
				// Inside the switch, depth is positive downward, and altitude is its negation.
				// "150" in ALTITUDE_METERS gives altitude 150. "2" in DEPTH_KILOMETERS gives
				// -2000. "328" in ALTITUDE_FEET gives about -99.97 depth, which becomes 99. Units
				// with no case leave the number as depth in metres.
				switch( altitudeUnits ) {
				case ALTITUDE_METERS: 
					depth = -depth;
					break;
				case DEPTH_KILOMETERS:
					depth *= 1000.0f;
					break;
				case ALTITUDE_FEET:
					depth = -(depth / FEET_PER_METER);
					break;
				case DEPTH_MILES:
					depth *= KM_PER_MILE * 1000.0f;
					break;
				case ALTITUDE_MILES:
					depth = -(depth * KM_PER_MILE * 1000.0f);
					break;
				default:
				}
			}
			
			int altitude = (int)(-depth); // in meters
			
			return new EarthLocation( loc.getLatitudeMicrodegrees(), loc.getLongitudeMicrodegrees(), altitude );
		}
		catch( Exception e ) {
			// Any failure, including a NumberFormatException from the height token, is reported as
			// a ParseException at offset 0.
			throw new ParseException( text, 0 );
		}	
	}

	/** Returns true if the text before its last token already gives the location. */
	private static boolean endsWithHeight( String text, String lastToken, MapLocation loc ) {
		try {
			return loc.equals( MapLocation.parseLocation( text.substring( 0, text.lastIndexOf( lastToken ) ) ) );
		}
		catch( ParseException e ) {
			return false;
		}
	}
}
