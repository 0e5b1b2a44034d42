/*
 * Accepts a comma-separated list of entries, each a lone "*" or three or four short dot-separated
 * segments, optionally led by "!"; at least one character is required.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.field.NmxField;

public class ChannelPathListValidator extends StringValidator
{
    private static final String REGEX =
        "([*]|([!]*[*\\w ]{1,2}?\\.[*\\w ]{1,5}?\\.(([*\\w ]{1,2}?\\.[*\\w ]{1,3}?)|([*\\w ]{1,3}?))))" +
        "(, *([*]|([!]*[*\\w ]{1,2}?\\.[*\\w ]{1,5}?\\.(([*\\w ]{1,2}?\\.[*\\w ]{1,3}?)|([*\\w ]{1,3}?)))))*";
    
    public ChannelPathListValidator(NmxField validatorResourceUri)
    {
        super(validatorResourceUri, REGEX);
        setMinLength(1);
    }
}
