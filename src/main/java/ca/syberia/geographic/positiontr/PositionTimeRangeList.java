package ca.syberia.geographic.positiontr;

import java.util.ArrayList;

/**
 * Position time ranges in order of time.
 */
public class PositionTimeRangeList extends ArrayList<PositionTimeRange>
{
    private static final long serialVersionUID = 1L;

    public PositionTimeRangeList()
    {
        super();
    }

    /**
     * A copy of the given list; the ranges themselves are shared.
     */
    public PositionTimeRangeList(PositionTimeRangeList list)
    {
        super(list);
    }
}
