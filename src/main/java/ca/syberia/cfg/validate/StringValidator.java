package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks a text value: its length lies within the minimum and maximum (when set) and it matches a
 * regular expression (when given).
 */
public class StringValidator extends Validator {

    private final String m_regex;
    private final Pattern m_pattern;
    private int m_minLength = -1;
    private int m_maxLength = -1;

    /**
     * @param regex the regular expression the whole value must match, or null for any text
     */
    public StringValidator(NmxField uri, String regex) {
        super(uri, ConfigSchema.TYPE_VALIDATOR_STRING);
        m_regex = regex;
        try {
            m_pattern = regex == null ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid regular expression " + regex + ": " + e.getMessage());
        }
    }

    /**
     * A validator that accepts any text of at least one character.
     */
    public static StringValidator createNonZeroLengthStringValidator(NmxField uri) {
        StringValidator validator = new StringValidator(uri, null);
        validator.setMinLength(1);
        return validator;
    }

    /**
     * @param minLength the least number of characters, or -1 for no minimum
     */
    public void setMinLength(int minLength) {
        m_minLength = minLength;
    }

    /**
     * @param maxLength the most characters, or -1 for no maximum
     */
    public void setMaxLength(int maxLength) {
        m_maxLength = maxLength;
    }

    public boolean isValid(NmxField value) throws ValidationException {
        String text = value == null ? "" : value.getString();
        if (m_minLength >= 0 && text.length() < m_minLength) {
            throw new ValidationException(m_minLength == 1 ? "A value is required"
                    : "Value must be at least " + m_minLength + " characters long");
        }
        if (m_maxLength >= 0 && text.length() > m_maxLength) {
            throw new ValidationException("Value must be at most " + m_maxLength + " characters long");
        }
        if (m_pattern != null && !m_pattern.matcher(text).matches()) {
            throw new ValidationException("Value '" + text + "' does not have the required form " + m_regex);
        }
        return true;
    }

    public void addMetadata(ResourceInfo meta) {
        super.addMetadata(meta);
        if (m_minLength >= 0) {
            meta.addTriple(getUri(), ConfigSchema.TERMS_MINLENGTH, new NmxNumber(m_minLength), true);
        }
        if (m_maxLength >= 0) {
            meta.addTriple(getUri(), ConfigSchema.TERMS_MAXLENGTH, new NmxNumber(m_maxLength), true);
        }
    }
}
