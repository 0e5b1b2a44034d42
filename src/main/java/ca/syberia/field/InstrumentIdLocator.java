package ca.syberia.field;

/**
 * A service locator that knows the id of the instrument it runs on.
 */
public interface InstrumentIdLocator
{
    public InstrumentId getInstrumentId();
}
