package ca.syberia.apollo.core;

import ca.syberia.util.DateFormats;
import ca.syberia.util.Version;

public class ApolloVersion
{
    public static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";
    
    private ApolloVersion()
    {
    }

    public static Version getInstance()
    {
        if (s_instance == null)
        {
            // Created on first use; the volatile field makes the assigned instance visible to
            // other threads.
            s_instance = new Version(VERSION_FILE);
        }
        return s_instance;
    }   

    public static String getBanner()
    {
        String version = getVersion();
        if (version.endsWith(SNAPSHOT_SUFFIX) && getInstance().getBuildTime() > 0)
        {
            return getBannerWithBuildTime();
        }
        else
        {
            return getProduct() + " " + version + " " + getCOPYRIGHT();
        }
    }
    
    public static String getBannerWithBuildTime()
    {
        long millis = getInstance().getBuildTime();
        if (millis > 0)
        {
            return getProduct() + " "
                + getVersion() + " " 
                + DateFormats.getISO8601NoZone().format(millis) + " " 
                + getCOPYRIGHT();
        }
        else
        {
            return getBanner();
        }
    }
    
    public static String getProduct()
    {
        return getInstance().getProduct();
    }
    
    public static String getVersion()
    {
        return getInstance().getVersion();
    }
    
    public static long getBuildTime()
    {
        return getInstance().getBuildTime();
    }
    
    public static String getCOPYRIGHT()
    {
    	return COPYRIGHT;
    }   

    public static String getCopyright()
    {
        return COPYRIGHT;
    }
    
    private static final String VERSION_FILE  = "apollo-version";
    private static final String COPYRIGHT     = "Copyright (C) Acme Seismic Ltd. 2005-2011";

    private static volatile Version s_instance;
}
