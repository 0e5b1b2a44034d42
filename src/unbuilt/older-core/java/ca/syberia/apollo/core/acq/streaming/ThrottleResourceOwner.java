/*
 * Defines two configurable resources for output throttling and exposes their current values
 * through the ThrottleResourceHelper interface. One is an enable flag that defaults to false; the
 * other is a maximum bit rate that defaults to 38400 bits per second and has a lower bound of
 * 4800. The resource URIs come from the constructor, and addResources creates both resources and
 * stores them in the fields the getters read.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;

public class ThrottleResourceOwner extends ResourceOwnerLocal implements ThrottleResourceHelper
{

    private static final String LABEL_THROTTLE_BIT_RATE = "Maximum throughput";
    private static final int MINIMUM_BIT_RATE = 4800;
    protected static final NmxField THROTTLE_LABEL 	=  NmxFieldFactory.load( "Throttle");
    public static final NmxField TYPE_THROTTLE = PredefinedTokens.NMX_TYPE_THROTTLE;
    public static final int DEFAULT_THROTTLE_BIT_RATE = 38400;
    
    /**
     * Both fields are null until addResources runs, so the getters throw NullPointerException
     * before then.
     */
    private ConfigResource m_throttleBitRate;
    private BooleanResource m_throttleEnable;
    
    private final NmxField m_enableUri;
    private final NmxField m_bitRateUri;
    
    public ThrottleResourceOwner( NmxField relativeUri, NmxField enableUri, NmxField bitRateUri )
    {
        super(relativeUri, TYPE_THROTTLE, -1, new Label( THROTTLE_LABEL ));
        m_enableUri= enableUri;
        m_bitRateUri = bitRateUri;
    }
    
    public void init()
    {
        super.init(true);
    }
    
    private void addThrottleEnable()
    {
        m_throttleEnable =  new BooleanResource(m_enableUri, ConfigSchema.TYPE_ENABLE);
        m_throttleEnable.setFalse();
        m_throttleEnable.setLabel("Enable throttle");
        m_throttleEnable.setComment( "Enable throttle; when both throttle and tdma is enabled, choose the one with smaller bit rate as transfer rate.");
        addConfigurableResource( m_throttleEnable );
    }
    
    private void addThrottleBitRate()
    {
        m_throttleBitRate = new ConfigResource( m_bitRateUri, ConfigSchema.TYPE_BITRATE, NmxFieldFactory.load( LABEL_THROTTLE_BIT_RATE ), NmxFieldFactory.load("Maximum output bit rate" ), NmxSchema.UNIT_BITS_PER_SECOND, createBitRangeValidator(), new NmxNumber(DEFAULT_THROTTLE_BIT_RATE ), true );
        addConfigurableResource(m_throttleBitRate);
    }   
    
    private RangeValidator createBitRangeValidator()
    {
        // The validator gets its own URI, made of the bit-rate URI followed by the validator
        // suffix, and accepts values from MINIMUM_BIT_RATE up to Integer.MAX_VALUE.
        return new RangeValidator( new MultiField( new NmxField[]{ m_bitRateUri, PredefinedTokens.SUFFIX_VALIDATOR}), MINIMUM_BIT_RATE, Integer.MAX_VALUE );
    }

    protected void addResources()
    {
        addThrottleEnable();
        addThrottleBitRate();
    }


    public boolean isThrottleEnabled()
    {
        return m_throttleEnable.getBooleanValue();
    }

    /**
     * The stored value is cast to NmxNumber, so a value of any other field kind throws
     * ClassCastException.
     */
    public int getThrottleBitRate()
    {
        return  ((NmxNumber)m_throttleBitRate.getValue()).intValue();
    }



    /**
     * The owner itself implements the helper interface, so it returns itself as the template.
     */
    public ThrottleResourceHelper getThrottleResourceTemplate()
    {
        return this;
    }


}
