/*
 * Service locator that adds one operation, which returns the ChannelDataGuru.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.util.ServiceLocator;

public interface ChannelDataGuruLocator extends ServiceLocator
{
    public ChannelDataGuru getDataGuru();
}
