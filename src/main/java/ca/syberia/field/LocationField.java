package ca.syberia.field;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.Iso6709Formatter;
import ca.syberia.geographic.MapLocation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;

/**
 * Represents a map or earth location in the location field format as a field object.
 *
 **/
public class LocationField extends ConstantField
{
   /**
    * Altitude value used in the stream for a location that has no altitude
    **/
   private static final short NULL_ALTITUDE = -1;

   private final MapLocation m_location;

   public LocationField(final MapLocation location) {
      m_location = location;
   }

   /**
    * Construct a LocationField object using a location in ISO 6709 format
    * @param position the location in ISO 6709 format
    * @throws ParseException if the measurement is not in ISO 6709 format
    **/
   public LocationField(final String position) throws ParseException {
      m_location = Iso6709Formatter.parse(position);
   }

   public LocationField(final DataInput stream)
      throws IOException {
      // The wire layout is latitude int, longitude int, altitude short: 10 bytes. The order must
      // match write().
      int lat = stream.readInt();
      int lon = stream.readInt();
      short alt = stream.readShort();
      if (alt == NULL_ALTITUDE) {
         m_location = new MapLocation(lat, lon);
      }
      else {
         m_location = new EarthLocation(lat, lon, alt);
      }
   }

   public MapLocation getLocation() { return m_location; }

   public boolean isLiteral() { return true; }

   public boolean isStringReady() { return (m_location != null); }

   public void write (final DataOutput stream)
      throws IOException
   {
      stream.writeInt(m_location.getLatitudeMicrodegrees());
      stream.writeInt(m_location.getLongitudeMicrodegrees());
      // Only an EarthLocation carries an altitude. Every other location writes NULL_ALTITUDE.
      if (m_location instanceof EarthLocation) {
         stream.writeShort(((EarthLocation)m_location).getAltitude());
      }
      else {
         stream.writeShort(NULL_ALTITUDE);
      }
   }

   protected String createString() {
      return m_location.toString();
   }

   protected boolean optimizedEquals(final Object obj) {
      if(obj instanceof LocationField) {
         return getLocation ().equals (((LocationField)obj).getLocation ());
      }
      return false;
   }

   public int getHashCode () {
      // The hash is derived from the same location that optimizedEquals compares.
      return getLocation().hashCode();
   }
}
