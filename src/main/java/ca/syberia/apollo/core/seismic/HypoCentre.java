/*
 * Earthquake record of origin time in milliseconds, location, label and magnitude, built by the
 * list parsers and convertible to and from a semicolon-separated text form. Equality and hashing
 * use time, location and label but not magnitude, so two reports of one event with different
 * magnitudes compare equal.
 */
package ca.syberia.apollo.core.seismic;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.util.DateFormats;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HypoCentre {
    private static final String SEMICOLON = ";";
    
    private long m_time;
    private Position m_location;
    private String m_label;
    private float m_magnitude;
    
    public HypoCentre(String label, long time, Position location, float magnitude) {
        setLabel(label);
        setTime(time);
        setLocation(location);
        setMagnitude(magnitude);
    }
    
    /**
     * Expects fields in the order getParsableString writes them: time;location;label;magnitude. A
     * missing field becomes a ParseException holding the whole input, while a non-numeric time or
     * magnitude throws NumberFormatException.
     */
    public HypoCentre(String parseableString) throws ParseException {
        try {
            StringTokenizer tokenizer = new StringTokenizer(parseableString, SEMICOLON);
            
            setTime(Long.parseLong( tokenizer.nextToken() ));
            
            // The location text is read with its altitude in meters.
            setLocation( PositionFactory.get().parseLocationWithAltitude( tokenizer.nextToken(),
                                                                         Position.AltitudeUnits.ALTITUDE_METERS));
           
            setLabel(tokenizer.nextToken());
            
            setMagnitude(Float.parseFloat( tokenizer.nextToken() ));
        }
        catch (NoSuchElementException e) {
            throw new ParseException(parseableString, 0); 
        }
    }
    
    /**
     * Pairs this event's origin time and location with the receiver position.
     */
    public SeismicTravelTime getTravelTime(Position receiver) {
        return new SeismicTravelTime(getTime(), getLocation(), receiver);
    }
    
    public Position getLocation() {
        return m_location;
    }
    
    public void setLocation(Position eventLocation) {
        m_location = eventLocation;
    }
    
    public long getTime() {
        return m_time;
    }
    
    public void setTime(long origTime) {
        m_time = origTime;
    }
    
    public float getMagnitude() {
        return m_magnitude;
    }
    
    public void setMagnitude(float magnitude) {
        m_magnitude = magnitude;
    }
    
    public String getLabel() {
        return m_label;
    }
    
    public void setLabel(String label) {
        m_label = label;
    }
    
    /**
     * The trailing semicolon does not disturb the parsing constructor because StringTokenizer
     * returns no empty tokens. A label must not contain a semicolon, or the fields shift when read
     * back.
     */
    public String getParsableString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getTime());
        buffer.append(SEMICOLON);
        buffer.append(getLocation().toString());
        buffer.append(SEMICOLON);
        buffer.append(getLabel());
        buffer.append(SEMICOLON);
        buffer.append(getMagnitude());
        buffer.append(SEMICOLON);
        return buffer.toString();
    }
    
    public String toString() {
        return DateFormats.getISO8601NoZone().format(getTime()) + " "
            + getLocation() + " " + getLabel() + " " + getMagnitude()
            + "M";
    }
 
    public boolean equals(Object obj) {        
        if (! (obj instanceof HypoCentre)) {
            return false;
        }
        
        HypoCentre that = (HypoCentre) obj;
        return getTime() == that.getTime()
            && getLocation().equals(that.getLocation())
            && getLabel().equals(that.getLabel());
            
    }
    
    /**
     * Folds the 64-bit time into 32 bits by XORing its high and low halves, then mixes in the
     * location and label hashes with a factor of 31 at each step, matching the fields equals
     * compares.
     */
    public int hashCode() {
        return 31 * (31 * (int) (getTime() ^ (getTime() >>> 32)) + getLocation().hashCode())
            + getLabel().hashCode();
    }
}
