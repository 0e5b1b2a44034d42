/*
 * Checked exception for failures of a position-and-availability supplier, handled as a
 * BinderChannelIndexUpdaterException.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;

public class PositionAndAvailabilitySupplierException extends BinderChannelIndexUpdaterException
{
    public PositionAndAvailabilitySupplierException( String message )
    {
        super( message );
    }

    public PositionAndAvailabilitySupplierException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
