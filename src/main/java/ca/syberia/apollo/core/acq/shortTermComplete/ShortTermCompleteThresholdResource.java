/*
 * Defines a configuration resource for a short-term-complete threshold in seconds. Its key is the
 * caller's relative URI combined with a fixed resource token. Both public constructors route into
 * the private one, which registers the type and then attaches the shared range validator, seconds
 * as the unit, a default value, a label and a comment. The default is 120 unless the caller
 * supplies an int.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Threshold in seconds. It is validated to 1..3600, which is up to one hour, and defaults to 120
 * (two minutes).
 */
public class ShortTermCompleteThresholdResource extends ConfigResource
{
        
    /**
     * Default used by the single-argument constructor, so omitting the value gives 120 seconds.
     */
    public static final NmxField DEFAULT_SHORTTERMCOMPLETETHRESHOLD = NmxNumber.get(120L);

    //-------------------------------------------------------------------------
    private static final RangeValidator VALIDATOR = new RangeValidator(PredefinedTokens.NMX_VALIDATOR_SHORTTERMCOMPLETETHRESHOLD, 1L, 3600L);

    /**
     * Gives a resource under relativeUri whose default value is
     * DEFAULT_SHORTTERMCOMPLETETHRESHOLD.
     */
    public ShortTermCompleteThresholdResource(final NmxField relativeUri)
    {
        this(relativeUri, DEFAULT_SHORTTERMCOMPLETETHRESHOLD);
    }

    /**
     * The value is not range-checked here; only the validator set below carries the 1..3600 limit.
     */
    public ShortTermCompleteThresholdResource(final NmxField relativeUri,
                                              final int shortTermCompleteThresholdSeconds)
    {
        this(relativeUri, NmxNumber.get(shortTermCompleteThresholdSeconds));
    }

    private ShortTermCompleteThresholdResource(final NmxField relativeUri,
                                               final NmxField shortTermCompleteThresholdSeconds)
    {
        super(MultiField.get(relativeUri, PredefinedTokens.RESOURCE_SHORTTERMCOMPLETETHRESHOLD),
        		PredefinedTokens.NMX_TYPE_SHORTTERMCOMPLETETHRESHOLD,
                true);

        // Every instance gets the same static validator, so the 1..3600 bounds are fixed and
        // cannot be set per resource.
        setValidator(VALIDATOR);
        setUnits(PredefinedTokens.NMX_UNIT_SECONDS);
        // The default value is whatever the caller supplied, so the int constructor's value
        // becomes the default, even if it is out of range.
        setDefaultValue(shortTermCompleteThresholdSeconds);
        setLabel("Short term complete threshold");
        setComment("Seconds to wait for next sequential packet");
    }
}
