/*
 * Wraps an instrument id so that channel records can name the instrument recording them; two
 * records are equal exactly when their ids are equal, and a record prints as its id.
 */
package ca.syberia.binder.api;

import ca.syberia.field.InstrumentId;

/**
 * The instrument that records a channel.
 */
public final class InstrumentRecord {

    private final InstrumentId m_instrumentId;

    public InstrumentRecord(InstrumentId instrumentId) {
        m_instrumentId = instrumentId;
    }

    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InstrumentRecord
            && m_instrumentId.equals(((InstrumentRecord) other).m_instrumentId);
    }

    @Override
    public int hashCode() {
        return m_instrumentId.hashCode();
    }

    @Override
    public String toString() {
        return m_instrumentId.toString();
    }
}
