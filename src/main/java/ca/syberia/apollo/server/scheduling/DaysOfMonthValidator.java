/*
 * Checks that a days-of-month string is a comma-separated list of day numbers from 1 to 31 or
 * ascending ranges of them, such as "1,5-10". validateDaysOfMonth rejects null, accepts a blank
 * string, rejects empty items, and passes each item to validateToken. validateToken sends ranges
 * to validateRange and single numbers to validateValue. These helpers fail with
 * IllegalArgumentException, which the static method rethrows as IllegalDaysOfMonthException and
 * isValid rethrows as ValidationException.
 */
package ca.syberia.apollo.server.scheduling;

import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The {@link Validator} to validate the days
 * of the month component of a <code>RunTime</code>
 * specification.  
 */
public class DaysOfMonthValidator extends Validator {
    
    /** Field ID used to identify this object as a validator */
    public static final NmxField VALIDATOR_DAYS_OF_MONTH = 
        new NmxString("http://nmx.ca/07/validator/daysOfMonth");
    
    /** Field ID for the validator type definition STAM token */
    public static final NmxField TYPE_VALIDATOR_DAYS_OF_MONTH = 
        new LookupToken(7779L, "http://nmx.ca/07/types/Validator/DaysOfMonth",true);

    
    public static void validateDaysOfMonth(String value) throws IllegalDaysOfMonthException {
        
        if (value == null) 
            throw new IllegalDaysOfMonthException("Value cannot be null");
        // A blank or all-space string is accepted as a list with no items.
        if (value.trim().length() == 0) 
            return;

        StringTokenizer st = new StringTokenizer(value, ",");
        // StringTokenizer skips empty items, so a valid list has exactly one comma fewer than its
        // tokens: "1,5" has 1 comma and 2 tokens, while "1,,5" (2 and 2) and "5," (1 and 1) are
        // rejected.
        if (value.replaceAll("[^,]", "").length() >= st.countTokens()) // some empty values 
            throw new IllegalDaysOfMonthException("The value has too many commas separating items.  The value was " + value);
        
        try {
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                validateToken(token);
            } 
        } catch ( IllegalArgumentException e ) {
            throw new IllegalDaysOfMonthException(e.getMessage());
        }
    }
    
    /**
     * Constructor that creates the object using the default 
     * instrument-specific characteristics regardless of where
     * it is actually created.
     */
    public DaysOfMonthValidator() {
        super(VALIDATOR_DAYS_OF_MONTH, TYPE_VALIDATOR_DAYS_OF_MONTH);
    }

    /* (non-Javadoc)
     * 
     * @see ca.syberia.cfg.validate.Validator#isValid(ca.syberia.field.NmxField)
     */
    public boolean isValid(NmxField value) throws ValidationException {
        // Never returns false; an invalid value always surfaces as a ValidationException carrying
        // the message and cause.
        try {
            DaysOfMonthValidator.validateDaysOfMonth(value.getString());
            return true;
        } catch (IllegalDaysOfMonthException e) {
            throw new ValidationException(e.getMessage(),e);
        }
    }
    
    private static void validateToken(String singleDay) {
        // Any hyphen makes the item a range, so "-5" is checked as a range and fails on its empty
        // first bound.
        if (singleDay.indexOf("-") >= 0) { // is range 
            validateRange(singleDay);

        } else { // is number 
            validateValue(singleDay);
        }
    }

    private static final String RANGE_VALIDATION_ERROR_MESSAGE = 
        "Invalid range value.  Ranges must be in the form x-y where " +
        "x and y are both integers.  Value was ";
        
    private static final Pattern RANGE_REGEX = Pattern.compile("^[ ]*\\d*[ ]*-[ ]*\\d*[ ]*$");

    private static void validateRange(String range) {
        // Allows one hyphen with optional spaces and digits on each side, so " 5 - 10 " passes but
        // "5-10-12" fails; empty bounds are caught by the length checks below.
        if (!RANGE_REGEX.matcher(range).matches())
                throw new IllegalArgumentException (RANGE_VALIDATION_ERROR_MESSAGE + range);
        
        int pos = range.indexOf("-");
        String firstVal = range.substring(0, pos).trim();
        if (firstVal.length() <= 0)
            throw new IllegalArgumentException (RANGE_VALIDATION_ERROR_MESSAGE + range);
            
        int firstValue = Integer.parseInt(firstVal);
        validateValue(firstValue);
        
        String secondVal = range.substring(pos + 1).trim();
        if (secondVal.length() <= 0) 
            throw new IllegalArgumentException (RANGE_VALIDATION_ERROR_MESSAGE + range);
        
        int secondValue = Integer.parseInt(secondVal);
        validateValue(secondValue);
        // Equal bounds such as "5-5" are accepted; "10-5" passes both bound checks and is rejected
        // here.
        if (firstValue > secondValue) 
            throw new IllegalArgumentException ("The first value in the range " + range.trim() + " was greater than the second value");
    }

    private static void validateValue(String value) {
        try {
            // Trimming lets " 7 " pass; a non-integer such as "x" is reported with its untrimmed
            // text.
            validateValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException ("Expected integer value but received " + value);
        }
    }

    private static void validateValue(int value) {
        if (value < 1 || value > 31) 
            throw new IllegalArgumentException("Integer value must be >= 1 and <= 31.  Value was " + value);
    }
}
