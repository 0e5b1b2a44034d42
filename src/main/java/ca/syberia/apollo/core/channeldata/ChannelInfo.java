package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.NmxField;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;

/**
 * Read view of one channel's latest value, label, severity, units and update time.
 */
public interface ChannelInfo
{
    public NmxField getValue(); // as a string or RdfModel

    public NmxField getSeverity(); // as a string

    public NmxField getLabel(); // as a string

    public NmxField getUnits(); // if available or null

    public NmxField getChannel();

    public long getLastUpdateTimeInMillis();
    
    /**
     * Throws IncompatibleUnitsException when the value cannot be expressed in the given units.
     */
    public double getValueInUnits(NmxField units) throws IncompatibleUnitsException;
    
    public boolean isBoolean();
}
