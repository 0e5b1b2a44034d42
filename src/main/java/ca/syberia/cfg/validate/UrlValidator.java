/*
 * Accepts text that java.net.URL can construct after trimming. A null value becomes empty text,
 * which the constructor rejects, and that failure is rethrown as a ValidationException.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Accepts a well-formed URL with a protocol Java knows (http, file, ...).
 */
public class UrlValidator extends Validator {

    public UrlValidator() {
        super(ConfigSchema.VALIDATOR_URL, ConfigSchema.TYPE_VALIDATOR_STRING);
    }

    public boolean isValid(NmxField value) throws ValidationException {
        String text = value == null ? "" : value.getString().trim();
        try {
            new URL(text);
        } catch (MalformedURLException e) {
            throw new ValidationException("'" + text + "' is not a valid URL: " + e.getMessage(), e);
        }
        return true;
    }
}
