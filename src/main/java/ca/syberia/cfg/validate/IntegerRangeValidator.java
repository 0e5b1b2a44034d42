/*
 * Narrows the inherited range check to whole numbers. isValid returns false for null or for text
 * that Long.parseLong cannot read, and only then passes the value to RangeValidator's own isValid.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

/**
 * A range validator that accepts whole numbers only.
 */
public class IntegerRangeValidator extends RangeValidator {

    public IntegerRangeValidator(NmxField validatorResourceUri, int min, int max) {
        super(validatorResourceUri, min, max);
    }

    public IntegerRangeValidator(NmxField validatorResourceUri, NmxNumber min, NmxNumber max) {
        super(validatorResourceUri, min, max);
    }

    public boolean isValid(NmxField value) {
        if (value == null) {
            return false;
        }
        try {
            // The parse only tests the form and its result is dropped. For example, "3.5" returns
            // false here instead of throwing, while " 42 " passes after trimming and goes on to
            // the range check.
            Long.parseLong(value.getString().trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return super.isValid(value);
    }
}
