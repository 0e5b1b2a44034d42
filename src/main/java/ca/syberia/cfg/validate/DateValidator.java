/*
 * Checks time values against a minimum, a maximum and an optional ban on times later than the
 * current clock. Values arrive as whole seconds or as "yyyy-MM-dd HH:mm:ss" text. The constructor
 * that takes a ResourceInfo reads these settings from the validator's resource; the other
 * constructors start from the defaults, which the setters can change. addMetadata writes back only
 * the settings that differ from the defaults. A failing check throws ValidationException with the
 * reason instead of returning false.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.NmxDateFormat;

import java.text.ParseException;
import java.util.Date;

public class DateValidator extends Validator
{
    /**
     * Default upper bound in seconds, (1L << 32) - 1 = 4294967295.
     */
    private static final long DEFAULT_MAX_TIME = (1L << 32) - 1;
    private static final NmxField URI = PredefinedTokens.RESOURCE_VALIDATOR_DATE;

    private long m_minTime = 0;
    private long m_maxTime = DEFAULT_MAX_TIME;
    private boolean m_allowFutureTime = true;

    public DateValidator(ResourceInfo rdf, NmxField validatorResourceUri)
    {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_DATE);
        // Each of these reads looks its setting up under getUri(), so they must follow the
        // superclass constructor call.
        setMaxTime(getMaxTime(rdf));
        setMinTime(getMinTime(rdf));
        setAllowFutureTime(isAllowFutureTime(rdf));
    }

    public DateValidator(InstrumentId id)
    {
        // The URI combines the instrument id with the shared date validator resource.
        super(new MultiField(new NmxField[] { id, URI }), ConfigSchema.TYPE_VALIDATOR_DATE);
    }

    public DateValidator(NmxField uri)
    {
        super(uri, ConfigSchema.TYPE_VALIDATOR_DATE);
    }

    protected DateValidator(NmxField uri, NmxField type)
    {
        super(uri, type);
    }

    /**
     * Default bounds are left out, so the metadata carries only explicit limits.
     */
    public void addMetadata(ResourceInfo meta)
    {
        super.addMetadata(meta);

        // max value
        if (getMaxTime() != DEFAULT_MAX_TIME)
            meta.setMaxValue(getUri(), new NmxNumber(getMaxTime()));

        // min value
        if (getMinTime() != 0)
            meta.setMinValue(getUri(), new NmxNumber(getMinTime()));

        // Only a false setting is written, because a missing one is read back as allowing future
        // times.
        if (!isAllowFutureTime())
        {
            // allow future time = false
            meta.addTriple(meta.addTriple(getUri(), ConfigSchema.TERMS_ALLOWFUTURETIME, NmxBoolean.FALSE, true));
        }
    }

    public boolean isValid(NmxField value) throws ValidationException
    {
        String valueToCheck = value.getString();
        return isValid(valueToCheck);
    }

    public boolean isValid(String valueToCheck) throws ValidationException
    {
        // An empty string passes without any bound check.
        if (valueToCheck.length() == 0)
            return true; // default value, assume its ok

        try
        {
            // Whole numbers, trimmed of surrounding blanks, are taken as seconds directly; e.g.
            // "3600" is checked as 3600 against the default bounds 0..4294967295 and passes.
            long val = new Long(valueToCheck.trim()).longValue();
            return areTimeSecondsValid(val);
        }
        catch (NumberFormatException e)
        {
            // Text that is not a whole number must match the date pattern; it is parsed to
            // milliseconds and divided down to seconds before the same check.
            NmxDateFormat fmt =new NmxDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try
            {
                date = fmt.parse(valueToCheck);
            }
            catch (ParseException pe)
            {
                throw new ValidationException(valueToCheck+" is not formatted yyyy-MM-dd HH:mm:ss");
            }
            return areTimeSecondsValid(date.getTime() / 1000);
        }
    }

    private boolean areTimeSecondsValid(long time) throws ValidationException
    {
        // The minimum is tested first, so a negative value fails with the minimum message even
        // when another rule would also fail.
        if (time < getMinTime())
            throw new ValidationException(new StringBuffer().append("Value must be >= ").append(getFormattedTime(getMinTime()))
                    .toString());
        else if (time > getMaxTime())
            throw new ValidationException(new StringBuffer().append("Value must be <= ").append(getFormattedTime(getMaxTime()))
                    .toString());
        else if (!isAllowFutureTime() && time > System.currentTimeMillis() / 1000)
            throw new ValidationException("Value must not be later than the current time");
        else
            return true;
    }

    private String getFormattedTime(long time)
    {
    	// Times are held in seconds, so they are scaled to milliseconds for Date.
    	return DateFormats.getISO8601NoZone().format(new Date(time*1000));
    }

    public long getMinTime()
    {
        return m_minTime;
    }

    private long getMinTime(ResourceInfo rdf)
    {
        NmxField min = rdf.getMinimumValue(getUri());
        // A missing or non-numeric minimum leaves the lower bound at 0.
        if(min != null && min.isNumber())
            return ((NmxNumber) min).longValue();
        return 0;
    }

    public void setMinTime(long time)
    {
        m_minTime = time;
    }

    public long getMaxTime()
    {
        return m_maxTime;
    }

    private long getMaxTime(ResourceInfo rdf)
    {
        NmxField max = rdf.getMaximumValue(getUri());
        // A missing or non-numeric maximum leaves the default upper bound.
        if(max != null && max.isNumber())
            return ((NmxNumber) max).longValue();
        return DEFAULT_MAX_TIME;
    }

    public void setMaxTime(long time)
    {
        m_maxTime = time;
    }

    public boolean isAllowFutureTime()
    {
        return m_allowFutureTime;
    }

    private boolean isAllowFutureTime(ResourceInfo rdf)
    {
        try
        {
            NmxField object = rdf.getObjectWithSubjectPredicate(getUri(), ConfigSchema.TERMS_ALLOWFUTURETIME);
            // Future times stay allowed unless an explicit boolean false is stored; several stored
            // values are logged and also allow them.
            if(object == null || !object.isBoolean())
                return true;
            return ((NmxBoolean) object).booleanValue();
        }
        catch (MultipleValuesException e)
        {
            Log.warning(this, 1, new StringBuffer().append("Multiple values for allow future time of ").append(getUri())
                    .toString());
        }
        return true;
    }

    public void setAllowFutureTime(boolean allow)
    {
        m_allowFutureTime = allow;
    }

}
