package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.DateValidator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * A resource whose value is a date and time, checked by a DateValidator.
 */
public class DateResource extends ConfigResource {

    public DateResource(InstrumentId instrumentId, NmxField derivedUri, NmxField type) {
        super(instrumentId, derivedUri, type, true);
        setValidator(new DateValidator(instrumentId));
    }
}
