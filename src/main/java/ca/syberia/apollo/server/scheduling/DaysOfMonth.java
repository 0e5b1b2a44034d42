package ca.syberia.apollo.server.scheduling;

import java.util.StringTokenizer;

/**
 * A class used to easily represent a days-of-month schedule element. 
 */
public class DaysOfMonth extends DaySchedule {

    /**
     * Holds the normalized form, e.g. "1,5-10", never the raw input.
     */
    private String m_daysOfMonth;

    /**
     * Null or malformed input returns false instead of throwing.
     */
    public static boolean isValid(String daysOfMonth) {
        try {
            validate(daysOfMonth);
            return true;
        } catch (IllegalDaysOfMonthException e) {
            return false;
        }
    }
    
    /**
     *  Creates an object to represent a days-of-month schedule from the specified <code>daysOfMonth</code>
     * @param daysOfMonth The days of the month to include in the day portion of the schedule.
     * @throws IllegalDaysOfMonthException If <code>daysOfMonth</code> is null or is not
     * of the following form: <p>
     * DOM ::= ( DAY ',' )* DAY <p>            
     * DAY ::= DAYNUM | DAYNUM '-' DAYNUM <p>
     * DAYNUM ::= some integer between 1 and 31 (inclusive) 
     * <p>
     * E.g. A syntactically correct string: 1,5-10
     */
    public DaysOfMonth(String daysOfMonth) throws IllegalDaysOfMonthException {
        // Must run before normalizing. normalizeDaysOfMonth assumes a non-null string and that
        // every range has both ends, otherwise tokens[1] would not exist.
        validate(daysOfMonth);
        m_daysOfMonth = normalizeDaysOfMonth(daysOfMonth);
    }
    
    @Override
    public DayScheduleType getType() {
        return DayScheduleType.DAYS_OF_MONTH;
    }

    /**
     * @return The days of the month that comprise the days element of the schedule. 
     * <p>
     * DOM ::= ( DAY ',' )* DAY <p>            
     * DAY ::= DAYNUM | DAYNUM '-' DAYNUM <p>
     * DAYNUM ::= some integer between 1 and 31 (inclusive) 
     * <p>
     * E.g. A syntactically correct string: 1,5-10
     */
    public String getDaysOfMonth() {
        return m_daysOfMonth;
    }

    private static void validate(String daysOfMonth) throws IllegalDaysOfMonthException {
        DaysOfMonthValidator.validateDaysOfMonth(daysOfMonth);
    }

    @Override
    public String cronDayScheduleExpression() {
        StringBuffer buf = new StringBuffer();
        buf.append(m_daysOfMonth);
        // Day of week is '?' because day of month is given, e.g. "1,5-10 * ?".
        buf.append(" * ?"); // month and day of week
        return buf.toString();
    }
    
    /**
     * Normalizes the daysOfMonth string by eliminating any extraneous spaces.
     * @param daysOfMonth The days of Month specification.
     * @return A normalized daysOfMonth specification.
     */
    protected String normalizeDaysOfMonth(String daysOfMonth) {
        
        // A blank input yields "". This also keeps the final substring from being called with
        // length -1.
        if (daysOfMonth.trim().length() == 0) 
            return "";

        StringBuffer result = new StringBuffer("");
        StringTokenizer st = new StringTokenizer(daysOfMonth, ",");
        
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int pos = token.indexOf('-');
            if (pos > 0) {
                String[] tokens = token.split("-");
                // Strips spaces around each end, e.g. " 5 - 10" becomes "5-10".
                result.append(tokens[0].trim()).append('-').append(tokens[1].trim());
                result.append(',');
            } else {
                result.append(token.trim()).append(',');
            }
        }
        // Drops the trailing comma, so "1, 5-10 " becomes "1,5-10".
        return result.substring(0,result.length()-1);
    }
}
