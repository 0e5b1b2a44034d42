package ca.syberia.field;

import ca.syberia.geographic.Position;

/**
 * A position as a field; it is written and compared as its location field.
 */
public class PositionField extends LocationField
{
    private PositionField(Position position)
    {
        super(position);
    }

    public static PositionField get(Position position)
    {
        return new PositionField(position);
    }
}
