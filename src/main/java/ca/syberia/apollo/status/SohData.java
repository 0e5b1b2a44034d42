/*
 * Holds one status-of-health triples bundle together with the channel it came from, a payload
 * token, its last update time and the metadata manager used to interpret it, and provides static
 * helpers that turn raw numbers plus unit tokens into readable strings. Subclasses such as
 * SohDataMap read the stored triples and join them against getMetadata(), so the metadata manager
 * must be set before any lookup. The static side classifies a unit token with getUnitCategory,
 * then either converts it through a common base unit or formats it with an auto-scaled suffix that
 * may contain HTML entities.
 */
package ca.syberia.apollo.status;

import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.apollo.ui.util.HtmlLabelManager;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.util.Log;

/**
 * Contains a triples bundle representing status of health information and methods 
 * to access data in that SOH triples bundle. Each SOH triples bundle is an instance of <code>SohData</code>.
 *
 */
public abstract class SohData
{
    /**
     * Fallback text passed to every DisplayFormatter call in this class.
     */
    public static final String NOT_AVAILABLE = "N/A";
    
    /**
     * Instances built without an update time keep Long.MIN_VALUE here until setTriples or
     * setLastUpdateTimeInMillis stores a real time.
     */
    private long m_lastUpdate = Long.MIN_VALUE;
    
    /**
     * Typed as Object because callers store either a Token or a plain String; the filtering
     * SohDataMap constructor stores the group name string taken from metadata.
     */
    private Object m_channel;
    private Token m_payload;
    private TriplesBundle m_triples;
    private MetaManager m_metaManager;
    
    /**
     * Sets only the metadata manager, so channel, payload and triples stay null until a subclass
     * fills them; the filtering SohDataMap constructor does so only when the channel has exactly
     * one group.
     */
    SohData(MetaManager metaManager)
    {
        setMetaManager(metaManager);
    }

    /*package private*/ SohData(
        MetaManager metaManager, 
        Object channel, 
        Token payload, 
        long updateTimeInMillis)
    {
        setMetaManager(metaManager);
        setChannel(channel);
        setPayloadName(payload);
        setLastUpdateTimeInMillis(updateTimeInMillis);
    }
    
    /*package private*/ SohData(MetaManager metaManager, Object channel)
    {
        setMetaManager(metaManager);
        setChannel(channel);
    }    
    
    SohData(MetaManager metaManager, Object channel, Token payload)
    {
        setMetaManager(metaManager);
        setChannel(channel);
        setPayloadName(payload);
    }    
    
    /**
     * Returns null until setTriples has run.
     */
    public TriplesBundle getTriples()
    {
        return m_triples;
    }
    
    /**
     * @return An <code>Object</code> identifying the channel that the data is from. 
     */
    public Object getChannel()
    {
        return m_channel;
    }
    
    protected void setChannel(Object channel)
    {
        m_channel = channel;
    }
    
    public long getLastUpdateTimeInMillis()
    {
        return m_lastUpdate;
    }
    
    protected void setLastUpdateTimeInMillis(long millis)
    {
        m_lastUpdate = millis;
    }
    
    /**
     * Stores the bundle and its timestamp in one step so the time always describes the current
     * bundle; SohDataMap overrides this to also drop its cached lookup maps.
     */
    protected void setTriples(TriplesBundle triples, long millis)
    {
        m_triples = triples;
        setLastUpdateTimeInMillis(millis);
    }
    
    protected Token getPayloadName()
    {
        return m_payload;
    }
    
    protected void setPayloadName(Token payload)
    {
        m_payload = payload;
    }
    
    /**
     * A null token returns defaultValue without consulting the label manager; otherwise
     * defaultValue is also what the label manager receives as its fallback.
     */
    public static String getLabel(Token value, String defaultValue)
    {
        if (value == null) return defaultValue;
        return HtmlLabelManager.instance().getLabelForToken(value, defaultValue);
    }

    /**
     * make use of the label manager and label definitions to get 
     * readable title for the metadata identified by the uri
     * 
     * @param uri URI to represent the metadata element
     * @return user friendly string representation of the metadata element
     */
    public static String getLabel(String uri)
    {
        // A null URI yields the literal text "null"; otherwise the URI itself is the fallback when
        // no label is defined.
        if (uri == null) return "null";
        return HtmlLabelManager.instance().getLabelForUri(uri, uri);
    }
    
    /**
     * Dispatches on the unit category; units that are null or of unknown category are formatted as
     * a bare number with no suffix, so the caller's digits argument is the only formatting
     * applied.
     */
    public static String formatNumber(Number number, Token units, int digits)
    {
        if (units == null) return DisplayFormatter.format(number.doubleValue(), digits, NOT_AVAILABLE);
        
        
        switch (getUnitCategory(units))
        {
        case UNIT_VOLTAGE:
            return formatVoltage(number, units, digits);
        case UNIT_CURRENT:
            return formatCurrent(number, units, digits);
        case UNIT_STORAGE:
            return formatBytes(number, units, digits);
        case UNIT_TIME:
            try 
            {
                // Time values are truncated to a long before formatting, so a fractional 1.9
                // seconds is passed as 1.
                return DisplayFormatter.formatAsTime(number.longValue(), units);
            }
            catch (IncompatibleUnitsException ex) 
            {
                // A time unit the formatter rejects is logged and shown as "?" rather than
                // propagating the exception to display code.
                Log.warning("SohData", 14, "Time invalid Units: " + units);
                return "?";
            }
        case UNIT_LENGTH:
            return formatLength(number, units, digits);
        case UNIT_TEMPERATURE:
            return formatTemperature(number, units, digits);            
        default:
            return DisplayFormatter.format(number.doubleValue(), digits, NOT_AVAILABLE);
        }

    }
    
    /**
     * Converts between units of one category through a base unit: 2500 millivolts becomes
     * 2,500,000 microvolts and then 2.5 volts. fromUnits must be non-null because equals is called
     * on it.
     */
    public static double getValueInUnits(Number number, Token fromUnits, Token toUnits) throws IncompatibleUnitsException
    {
        double value = number.doubleValue();
        // Identical units return early, so even storage, length or temperature units pass through
        // unchanged although their categories have no conversion below.
        if (fromUnits.equals(toUnits)) 
            return value;
        
        //
        // determine unit mode
        
        double nanosec, volts, currentInUnits;
        // Only voltage, current and time convert; a target in another category, such as volts to
        // milliamps, throws from the getXInUnits helper because it matches neither of its tokens.
        switch (getUnitCategory(fromUnits))
        {
        case UNIT_VOLTAGE:
            volts = getMicrovolts(value, fromUnits);
            currentInUnits = getVoltageInUnits(volts, toUnits);
            break;
        case UNIT_CURRENT:
            double amps = getMicroamps(value, fromUnits);
            currentInUnits = getCurrentInUnits(amps, toUnits);
            break;
        case UNIT_TIME:
            nanosec = getNanoseconds(value, fromUnits);
            currentInUnits = getTimeInUnits(nanosec, toUnits);
            break;
        default:
            throw new IncompatibleUnitsException(toUnits.toString());
       }
                
        return currentInUnits;
       
    }

    /**
     * Powers of two are exact in float, so these are exactly 1024, 1,048,576 and 1,073,741,824.
     */
    protected static final float KB = 1024.0f;
    protected static final float MB = KB*KB;
    protected static final float GB = MB*KB;
    
    /**
     * Plain int constants rather than an enum so they can serve directly as switch case labels in
     * formatNumber and getValueInUnits.
     */
    protected static final int UNIT_UNKNOWN = -1;
    protected static final int UNIT_VOLTAGE = 0;
    protected static final int UNIT_CURRENT = 1;
    protected static final int UNIT_STORAGE = 2;
    protected static final int UNIT_TIME = 3;
    protected static final int UNIT_LENGTH = 4;
    protected static final int UNIT_TEMPERATURE = 5;
    
    /**
     * The predefined token is always on the left of equals, so a null units argument matches
     * nothing and falls through to UNIT_UNKNOWN.
     */
    protected static int getUnitCategory(Token units)
    {
        if (PredefinedTokens.NMX_UNIT_VOLTS.equals(units) ||
            PredefinedTokens.NMX_UNIT_MILLIVOLTS.equals(units))
        {
            return UNIT_VOLTAGE;
        }
        
        else if (PredefinedTokens.NMX_UNIT_AMPS.equals(units) ||
            PredefinedTokens.NMX_UNIT_MILLIAMPS.equals(units))
        {
            return UNIT_CURRENT;
        }        

        else if (PredefinedTokens.NMX_UNIT_BYTES.equals(units) ||
            PredefinedTokens.NMX_UNIT_KILOBYTES.equals(units) ||
            PredefinedTokens.NMX_UNIT_MEGABYTES.equals(units) ||
            PredefinedTokens.NMX_UNIT_GIGABYTES.equals(units))
        {
            return UNIT_STORAGE;            
        }
            
        else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units) ||
            PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units) ||
            PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(units) ||
            PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units))
        {
            return UNIT_TIME;            
        }
        
        else if (PredefinedTokens.NMX_UNIT_METERS.equals(units) ||
            PredefinedTokens.NMX_UNIT_MILLIMETERS.equals(units) ||
            PredefinedTokens.NMX_UNIT_KILOMETERS.equals(units))
        {
            return UNIT_LENGTH;
        }
            
        else if (PredefinedTokens.NMX_UNIT_CELSIUS.equals(units))
        {
            return UNIT_TEMPERATURE;
        }
        
        return UNIT_UNKNOWN;
    }
    
    public static String formatTemperature(Number number, Token units, int decimal)
    {
        String result;
        
        // Only Celsius is formatted; the suffix is an HTML entity, so the result is meant for
        // HTML-rendered labels.
        if (PredefinedTokens.NMX_UNIT_CELSIUS.equals(units))
        {
            result = DisplayFormatter.format(number.floatValue(), 0, decimal, NOT_AVAILABLE) + " " + "&deg;C";
        }
        else
            result = number.toString();

        return result;
    }
    
    public static String formatLength(Number number, Token units, int decimal)
    {
        String result;
        if (PredefinedTokens.NMX_UNIT_MILLIMETERS.equals(units))
        {
            // The value is truncated to a long and scaled to microns: 1500 millimetres becomes
            // 1,500,000 microns, which the private overload shows with the metre suffix.
            result = formatLength(number.longValue()*1000, decimal);
        }
        else if (PredefinedTokens.NMX_UNIT_METERS.equals(units))
        {
            result = formatLength(number.longValue()*1000000, decimal);
        }
        else
        {
            // Kilometres belong to the length category but reach this branch and are shown as the
            // raw number with no unit.
            result = number.toString();
        }
        
        return result;
    }

    /**
     * Chooses the suffix by magnitude in microns: at least 1,000,000 uses m, at least 1000 uses
     * mm, anything smaller, including negatives, uses the micro entity with no decimals.
     */
    private static String formatLength(long lengthInMicrons, int decimal)
    {
        if (lengthInMicrons  >= 1000000)
        {
            return DisplayFormatter.format(lengthInMicrons, -6, decimal, NOT_AVAILABLE) + " " + "m";
        }
        else if (lengthInMicrons >= 1000)
        {
            return DisplayFormatter.format(lengthInMicrons, -3, decimal, NOT_AVAILABLE) + " " + "mm";
        }
        else
        {
            return DisplayFormatter.format(lengthInMicrons, 0, 0, NOT_AVAILABLE) + " " + "&micro;m";
        }

    }
    
    /**
     * Normalises to microamps so formatCurrent and getValueInUnits share one scale; 0.5 amps gives
     * 500,000 microamps.
     */
    private static double getMicroamps(double current, Token units) throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_MILLIAMPS.equals(units))
        {
            return current * 1000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_AMPS.equals(units))
        {
            return current * 1000000.0;
        }
        
        throw new IncompatibleUnitsException(units.toString());
    }
    
    public static String formatCurrent(Number number, Token units, int digits)
    {
        try 
        {
            return formatCurrent(getMicroamps(number.doubleValue(), units), digits);
        }
        catch (IncompatibleUnitsException e) 
        {
            // Unsupported current units fall back to the number's own toString, unlike
            // formatVoltage, which still formats the bare number.
            return number.toString();
        }
    }
    
    private static String formatCurrent(double microAmps, int digits)
    {
        // Magnitude is compared with Math.abs so negative currents scale the same way as positive
        // ones: 2500 microamps shows as 2.5 with the mA suffix.
        if (Math.abs(microAmps) >= 1000000.0) 
        {
            return DisplayFormatter.format(microAmps/1000000.0, digits, NOT_AVAILABLE) + " " + "A";
        }
        else if (Math.abs(microAmps) >= 1000.0)
        {
            return DisplayFormatter.format(microAmps/1000.0, digits, NOT_AVAILABLE) + " " + "mA";
        }
        else
            return DisplayFormatter.format(microAmps, digits, NOT_AVAILABLE) + " " + "&micro;A"; 
    }
    
    private static double getCurrentInUnits(double microamps, Token toUnits) throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_MILLIAMPS.equals(toUnits))
        {
            return microamps / 1000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_AMPS.equals(toUnits))
        {
            return microamps / 1000000.0;
        }
        
        throw new IncompatibleUnitsException(toUnits.toString());
    }
    
    private static double getMicrovolts(double number, Token units) throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_MILLIVOLTS.equals(units))
        {
            return number * 1000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_VOLTS.equals(units))
        {
            return number * 1000000.0;
        }
        
        throw new IncompatibleUnitsException(units.toString());
    }
    
    public static String formatVoltage(Number number, Token units, int digits)
    {
        try 
        {
            // 0.0025 volts becomes 2500 microvolts, which the private overload shows as 2.5 with
            // the mV suffix.
            return formatVoltage(getMicrovolts(number.doubleValue(), units), digits);
        }
        catch (IncompatibleUnitsException e) 
        {
            return DisplayFormatter.format(number.doubleValue(), digits, NOT_AVAILABLE);
        }
    }
    
    private static String formatVoltage(double microVolts, int digits)
    {
        // Uses the same absolute-value thresholds as formatCurrent, so negative voltages get the
        // same suffix as their positive counterparts.
        if (Math.abs(microVolts) >= 1000000.0) 
        {
            return DisplayFormatter.format(microVolts/1000000.0, digits, NOT_AVAILABLE) + " " + "V";
        }
        else if (Math.abs(microVolts) >= 1000.0)
        {
            return DisplayFormatter.format(microVolts/1000.0, digits, NOT_AVAILABLE) + " " + "mV";
        }
        else
            return DisplayFormatter.format(microVolts, digits, NOT_AVAILABLE) + " " + "&micro;V"; 
    }
    
    private static double getVoltageInUnits(double microvolts, Token toUnits) throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_MILLIVOLTS.equals(toUnits))
        {
            return microvolts / 1000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_VOLTS.equals(toUnits))
        {
            return microvolts / 1000000.0;
        }
        
        throw new IncompatibleUnitsException(toUnits.toString());
    }
    
    /**
     * Nanoseconds are the common base for time conversion; 3 milliseconds gives 3,000,000
     * nanoseconds, and getTimeInUnits then divides by the target's factor.
     */
    private static double getNanoseconds(double time, Token units) throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units))
        {
            return time;
        }
        else if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(units))
        {
            return time * 1000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units))
        {
            return time * 1000000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units))
        {
            return time * 1000000000.0;
        }
        
        throw new IncompatibleUnitsException(units.toString());        
    }
    
    private static double getTimeInUnits(double nanoseconds, Token toUnits) throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(toUnits))
        {
            return nanoseconds;
        }
        else if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(toUnits))
        {
            return nanoseconds/1000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(toUnits))
        {
            return nanoseconds/1000000.0;
        }
        else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(toUnits))
        {
            return nanoseconds/1000000000.0;
        }
        
        throw new IncompatibleUnitsException(toUnits.toString());
    }
    
    /**
     * Scales the count to bytes before auto-ranging; the value is truncated to a long first, so
     * 1.5 kilobytes is treated as 1 kilobyte, that is 1024 bytes.
     */
    public static String formatBytes(Number number, Token units,  int digits)
    {
        String result;
        if (PredefinedTokens.NMX_UNIT_BYTES.equals(units))
        {
            result = formatBytes(number.longValue(), digits);
        }
        else if (PredefinedTokens.NMX_UNIT_KILOBYTES.equals(units))
        {
            result = formatBytes(number.longValue()*1024, digits);
        }
        else if (PredefinedTokens.NMX_UNIT_MEGABYTES.equals(units))
        {
            result = formatBytes(number.longValue()*1024*1024, digits);
        }
        else if (PredefinedTokens.NMX_UNIT_GIGABYTES.equals(units))        {
            // The first operand is a long, so the whole product is computed in long arithmetic
            // rather than int.
            result = formatBytes(number.longValue()*1024*1024*1024, digits);
        }
        else
        {
            result = number.toString();
        }
        
        return result;
    }
 
    /**
     * Compares against the float constants from the top down, so the largest unit not exceeding
     * the value wins: 1536 bytes gives 1536/1024 = 1.5 with the KB suffix.
     */
    public static String formatBytes(long numBytes, int digits)
    {
        if (numBytes  >= GB)
        {
           return DisplayFormatter.format(numBytes/GB, 0, digits, NOT_AVAILABLE) + " " + "GB";
        }
        else if (numBytes >= MB)
        {
            return DisplayFormatter.format(numBytes/MB, 0, digits, NOT_AVAILABLE) + " " + "MB";
            
        }
        else if (numBytes >= KB)
        {
            return DisplayFormatter.format(numBytes/KB, 0, digits, NOT_AVAILABLE) + " " + "KB";
        }
        else
        {
            // Values below 1024 bytes, including zero and negatives, are shown as whole bytes with
            // no decimals.
            return DisplayFormatter.format(numBytes, 0, 0, NOT_AVAILABLE) + " " + "B"; 
        }

    }
    
    /**
     * Every lookup into the metadata goes through here, so the manager must be non-null; each
     * constructor sets it first.
     */
    protected TriplesBundle getMetadata()
    {
        return m_metaManager.getMetadata();
    }
    
    /**
     * Public so callers can swap the metadata source after construction; SohDataMap builds its
     * maps lazily, but maps that are already cached are not recomputed when the manager changes.
     */
    public void setMetaManager(MetaManager metaData)
    {
        m_metaManager = metaData;
    }

}
