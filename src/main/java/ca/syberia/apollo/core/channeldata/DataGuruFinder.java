package ca.syberia.apollo.core.channeldata;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Static method to lookup the global ChannelDataGuru
 */
public class DataGuruFinder
{
    private DataGuruFinder()
    {};
    
    public static ChannelDataGuru get()
    {
        // The cast only succeeds when the global service locator is a ChannelDataGuruLocator.
        return ((ChannelDataGuruLocator) GlobalServiceLocator.getServiceLocator()).getDataGuru();
    }
}
