/*
 * Declares two configurable throttle settings, an enable flag and a maximum output bit rate, under
 * the URIs given at construction. It reads their current values back through the config service.
 * addResources registers both resources. The getters then cast whatever the config service holds
 * for each URI to a boolean or a number and return it.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class ThrottleResourceOwner extends ResourceOwnerLocal<ResourceOwnerFactory> implements ThrottleResourceHelper {

    public static final int DEFAULT_THROTTLE_BIT_RATE = 38400;

    protected static final NmxField THROTTLE_LABEL = NmxString.getLiteral("Throttle");

    /**
     * Lower bound for the bit-rate validator. The upper bound is Integer.MAX_VALUE, so a valid
     * rate always fits the int returned by getThrottleBitRate.
     */
    private static final int MINIMUM_BIT_RATE = 500;

    private final NmxField m_enableUri;

    private final NmxField m_bitRateUri;

    public ThrottleResourceOwner(NmxField relativeUri, NmxField enableUri, NmxField bitRateUri) {
        super(relativeUri, PredefinedTokens.NMX_TYPE_THROTTLE, -1, new Label(THROTTLE_LABEL));
        m_enableUri = enableUri;
        m_bitRateUri = bitRateUri;
    }

    public void init(ResourceOwnerFactory factory) {
        super.init(true, factory);
    }

    private void addThrottleEnable() {
        final BooleanResource throttleEnable =
            new BooleanResource(m_enableUri, ConfigSchema.TYPE_ENABLE, NmxBoolean.FALSE);
        throttleEnable.setLabel("Enable throttle");
        throttleEnable.setComment(
                "Enable throttle; when both throttle and tdma is enabled, choose the one with smaller bit rate as transfer rate.");
        addConfigurableResource(throttleEnable);

    }

    private void addThrottleBitRate() {
        // Defaults to 38400 bits per second; the validator accepts 500 up to Integer.MAX_VALUE.
        final ConfigResource throttleBitRate = new ConfigResource(
                m_bitRateUri, PredefinedTokens.NMX_TYPE_BITRATE,
                NmxString.getLiteral("Maximum throughput"),
                NmxString.getLiteral("Maximum output bit rate"),
                NmxSchema.UNIT_BITS_PER_SECOND, createBitRangeValidator(),
                NmxNumber.get((long) DEFAULT_THROTTLE_BIT_RATE), true);
        addConfigurableResource(throttleBitRate);
    }

    private RangeValidator createBitRangeValidator() {
        // The validator's identifier is the bit-rate URI combined with the validator suffix token.
        final NmxField tokens = MultiField.get(new NmxField[]{m_bitRateUri, PredefinedTokens.SUFFIX_VALIDATOR});
        return new RangeValidator(tokens, MINIMUM_BIT_RATE, Integer.MAX_VALUE);
    }

    /**
     * Registers the enable flag first, then the bit rate.
     */
    protected void addResources(ResourceOwnerFactory factory) {
        addThrottleEnable();
        addThrottleBitRate();
    }

    @Override
    public boolean isThrottleEnabled() {
        return ((NmxBoolean) getConfigService().getValue(m_enableUri)).booleanValue();
    }
    @Override
    public int getThrottleBitRate() {
        // Returns intValue() of the stored number.
        return ((NmxNumber) getConfigService().getValue(m_bitRateUri)).intValue();
    }
}
