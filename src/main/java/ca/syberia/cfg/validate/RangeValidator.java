/*
 * Checks that a value lies within an inclusive numeric range, comparing as float. Bounds come
 * either from the constructor arguments or from the xsd minimum and maximum of the validator's
 * resource. A missing side becomes plus or minus Float.MAX_VALUE. getRange resolves the bounds,
 * and getValue follows rdf:value links until it reaches a number or literal. load returns null
 * when no range can be read, while the ResourceInfo constructor falls back to a fully open range.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

public class RangeValidator extends AbstractRdfDefinedValidator
{
    private NmxNumber m_min;
    private NmxNumber m_max;

    public RangeValidator(ResourceInfo rdf, NmxField validatorResourceUri)
    {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_RANGE);
        // getRange returns null when neither bound is set or reading fails.
        NmxNumber[] range = getRange(getUri(), rdf);
        if (range == null)
        {
            // getRange has already logged the problem; leave both sides open.
            range = new NmxNumber[] { new NmxNumber(-Float.MAX_VALUE), new NmxNumber(Float.MAX_VALUE) };
        }
        m_min = range[0];
        m_max = range[1];
    }

    public RangeValidator(NmxField validatorResourceUri, int min, int max)
    {
        this(validatorResourceUri, new NmxNumber(min), new NmxNumber(max));
    }

    public RangeValidator(NmxField validatorResourceUri, long min, long max)
    {
        this(validatorResourceUri, new NmxNumber(min), new NmxNumber(max));
    }

    public RangeValidator(NmxField validatorResourceUri, NmxNumber min, NmxNumber max)
    {
        super(validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_RANGE);
        m_min = min;
        m_max = max;
    }

    public boolean isValid(NmxField value)
    {
        float i;

        if (!value.isNumber())
        {
            try
            {
                // Fields that are not numbers are parsed from their text, and text that is not a
                // number fails validation instead of throwing.
                i = Float.parseFloat(value.getString());
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        else
        {
            i = ((NmxNumber) value).floatValue();
        }
        // Both ends are inclusive; e.g. with bounds 0 and 10, the value 10 passes and 10.5 fails.
        return (i >= getMin().floatValue() && i <= getMax().floatValue());
    }

    public void addMetadata(ResourceInfo meta)
    {
        super.addMetadata(meta);

        // Both bounds are always written, including the open plus or minus Float.MAX_VALUE
        // defaults.
        meta.setMaxValue(getUri(), getMax());
        meta.setMinValue(getUri(), getMin());
    }

    public NmxNumber getMax()
    {
        return m_max;
    }

    public NmxNumber getMin()
    {
        return m_min;
    }

    public static RangeValidator load(NmxField uri, TriplesBundle triples)
    {
        NmxNumber[] range = getRange(uri, triples);
        if (range == null)
        {
            Log.warning("RangeValidator", 1, new StringBuffer().append("Could not determine validation range for ")
                    .append(uri).toString());
            return null;
        }

        return new RangeValidator(uri, range[0], range[1]);
    }

    private static NmxNumber[] getRange(NmxField uri, TriplesBundle triples)
    {
        NmxNumber[] range = new NmxNumber[2];
        try
        {
            NmxField min = triples.getObjectWithSubjectPredicate(uri, RdfSchema.XSD_MINIMUM);
            NmxField max = triples.getObjectWithSubjectPredicate(uri, RdfSchema.XSD_MAXIMUM);
            if (min != null)
                range[0] = getValue(min, triples);
            else
                range[0] = new NmxNumber(-Float.MAX_VALUE);

            if (max != null)
                range[1] = getValue(max, triples);
            else
                range[1] = new NmxNumber(Float.MAX_VALUE);

            // A resource with neither bound yields null, while a single missing bound is opened
            // instead.
            if (max == null && min == null)
            {
                Log.warning("RangeValidator", 3, new StringBuffer().append("Could not determine range for ").append(uri)
                        .toString());
                return null;
            }
            return range;
        }
        catch (Exception e)
        {
            // Any failure while reading, such as a literal that is not a number, also yields null.
            Log.warning("RangeValidator", 2, new StringBuffer().append("Could not determine range for ").append(uri)
                    .toString());
            return null;
        }
    }

    private static NmxNumber getValue(NmxField resource, TriplesBundle triples) throws Exception
    {
        if (resource.isNumber())
            return (NmxNumber) resource;
        else if (resource.isLiteral())
        {
            try
            {
                // Literals are tried as a long first and then as a float; e.g. "10" becomes the
                // long 10 and "2.5" the float 2.5.
                return new NmxNumber(Long.parseLong(resource.getString()));
            }
            catch (NumberFormatException e)
            {
                return new NmxNumber(Float.parseFloat(resource.getString()));
            }
        }
        else
        {
            // Any other resource is followed through its rdf:value and resolved again; a resource
            // with no rdf:value ends in an exception that getRange turns into null.
            resource = triples.getObjectWithSubjectPredicate(resource, RdfSchema.RDF_VALUE);
            return getValue(resource, triples);
        }
    }

}
