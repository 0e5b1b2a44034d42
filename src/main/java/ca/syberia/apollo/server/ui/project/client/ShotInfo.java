/*
 * Serializable RPC value describing a shot by its time in nanoseconds, seconds before and after
 * it, and a latitude and longitude. equals compares all five fields, while hashCode mixes only the
 * time and the two second counts; equal objects share those, so the two stay consistent.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ShotInfo implements IsSerializable
{
    /**
     * Matches the five stored fields.
     */
    public static final int NUM_ATTRIBUTES = 5;
    private long m_shotTimeNanos;
    private int m_preShotSecs;
    private int m_postShotSecs;
    private double m_latitude;
    private double m_longitude;

    public ShotInfo()
    {
    }

    public ShotInfo(long shotTimeNanos, int preShotSecs, int postShotSecs, double latitude, double longitude)
    {
        m_shotTimeNanos = shotTimeNanos;
        m_preShotSecs = preShotSecs;
        m_postShotSecs = postShotSecs;
        m_latitude = latitude;
        m_longitude = longitude;
    }

    public int getPostShotSecs()
    {
        return m_postShotSecs;
    }

    public int getPreShotSecs()
    {
        return m_preShotSecs;
    }

    public long getShotTimeNanos()
    {
        return m_shotTimeNanos;
    }

    public double getLatitude()
    {
        return m_latitude;
    }

    public double getLongitude()
    {
        return m_longitude;
    }

    public boolean equals(Object obj)
    {
        if( !(obj instanceof ShotInfo) )
            return false;
        ShotInfo shotInfo = (ShotInfo)obj;
        // Doubles are compared with ==, so a NaN coordinate never matches and 0.0 matches -0.0.
        return( m_shotTimeNanos == shotInfo.getShotTimeNanos() &&
                m_preShotSecs == shotInfo.getPreShotSecs() &&
                m_postShotSecs == shotInfo.getPostShotSecs() &&
                m_latitude == shotInfo.getLatitude() &&
                m_longitude == shotInfo.getLongitude());

    }

    public int hashCode()
    {
        // The long time is folded by XORing its high and low 32 bits, then times 31 plus pre, then
        // times 31 plus post. Example: time 0, pre 10, post 20 gives (0*31+10)*31+20 = 330.
        return ((int)(m_shotTimeNanos ^ (m_shotTimeNanos >>> 32)) * 31 + m_preShotSecs) * 31 + m_postShotSecs;
    }

}
