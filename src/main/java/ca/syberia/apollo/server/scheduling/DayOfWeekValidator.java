package ca.syberia.apollo.server.scheduling;

import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LookupToken;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;

/**
 * The {@link Validator} for a field that represents the seven days of the week as a bit map.
 */
public class DayOfWeekValidator extends Validator {
    
    /** Field ID used to identify this object as a validator */
    public static final NmxField VALIDATOR_DAY_OF_WEEK =  new NmxString("http://nmx.ca/07/validator/bitMap");
    
    /** Field ID for the validator type definition STAM token */
    public static final NmxField TYPE_VALIDATOR_DAY_OF_WEEK = new LookupToken(7777L, "http://nmx.ca/07/types/Validator/BitMap", true);
    

    /**
     * Creates an instance of {@link DayOfWeekValidator} that belongs to the current instrument.
     */
     public DayOfWeekValidator() {
        // Binds the validator to whatever MyInstrumentId reports at construction time.
        this(MyInstrumentId.get());
     }
    

    /**
     * Creates an instance of {@link DayOfWeekValidator} that belongs to the specified instrument.
     * 
     * @param iid The instrument id of the instrument to which this validator should belong.
     */
    public DayOfWeekValidator(InstrumentId iid) {
        super(iid, VALIDATOR_DAY_OF_WEEK, TYPE_VALIDATOR_DAY_OF_WEEK);
    }

    /* (non-Javadoc)
     * @see ca.syberia.cfg.validate.Validator#isValid(ca.syberia.field.NmxField)
     */
    public boolean isValid(NmxField value) throws ValidationException {
        // The NmxNumber cast below relies on this check having passed.
        if (!value.isNumber()) 
            throw new ValidationException("Value should be a number.  Value was " + value.getString());
        // Bits 0 to 6 hold the seven days. ~127L keeps only bits 7 and up, so 128 or 200 is
        // rejected while 0 to 127 pass.
        if ((~127L & ((NmxNumber)value).longValue()) != 0L) 
            throw new ValidationException("Invalid bit(s) set in 7-bit bit map.  Value was " + value.getString() + " (decimal)");
        else 
            return true;
    }
}
