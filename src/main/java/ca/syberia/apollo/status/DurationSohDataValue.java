/*
 * Formats a status value as a time duration for display, falling back to "N/A" or the raw string.
 * The constructors only pass their arguments to SohDataValue. format checks for missing units
 * first, then numeric values, then handles all other values.
 */
package ca.syberia.apollo.status;

import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.util.Log;

/**
 * <code>SohDataValue</code> subclass representing a duration value (e.g., 60 seconds).
 */
public class DurationSohDataValue extends SohDataValue
{

    public DurationSohDataValue(MetaManager manager,
                        TriplesBundle triples,
                        Token device,
                        Token channel,
                        long updateTime)
    {
        super(manager, triples, device, channel, updateTime);
    }

    public DurationSohDataValue(MetaManager manager,
                        Token device,
                        Token channel,
                        long updateTime)
    {
        super(manager, device, channel, updateTime);
    }


    public DurationSohDataValue(MetaManager manager,
                        Token device,
                        Token channel)
    {
        super(manager, device, channel);
    }


    /**
     * Returns this object as a formatted duration string.
     * @return this object as a formatted duration string.
     */
    public String format()
    {
        try
        {
            final Object units = getUnits();
            // Units are checked first, so a numeric value with no units still shows as "N/A".
            if( units == null )
            {
                return "N/A";
            }
            else if( isNumber() )
            {
                // Only numeric values reach the duration formatter; any other value is shown as
                // its plain string.
                return DisplayFormatter.formatAsTimeDuration( this, null );
            }
            else
            {
                return getValueAsString();
            }
        }
        catch( NullPointerException e )
        {
            // A NullPointerException from any call above is logged and turned into "N/A" instead
            // of reaching the caller.
            Log.warning( this, 2, "Could not format", e );
            return "N/A";

        }
    }
}
