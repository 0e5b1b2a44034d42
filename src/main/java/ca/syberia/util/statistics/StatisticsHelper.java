package ca.syberia.util.statistics;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Number formats for statistics reports.
 */
public class StatisticsHelper
{
    /**
     * Whole numbers with thousands separators: 1234567 gives "1,234,567".
     */
    public static final NumberFormat NO_DECIMALS = new DecimalFormat("#,##0");

    private StatisticsHelper()
    {
    }
}
