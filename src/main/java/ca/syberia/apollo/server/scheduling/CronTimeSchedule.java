package ca.syberia.apollo.server.scheduling;

/**
 * All time schedule types that can be represented by a cron time
 * expression must extend this class.  A cron time expression
 * is one of the elements that is used to build a cron expression to
 * represent a schedule.
 * <p>
 * A full cron expression is often of the form,
 * <P>
 * 0 42 10,19 1-31 1 SUN-THU,SAT 2010 
 * <p>
 * which represents the schedule to run at hour 10 and 19 and minute
 * 42 during the days of the month 1 to 31 of January during any 
 * year on Sunday to Thursday and Saturday.<p>  This full cron 
 * expression consists of,
 * 
 * <UL>
 *  <LI>A cron time expression, i.e. - "0 42 10,19"
 *  <LI>A cron day schedule expression, i.e. - "1-31 1 SUN-THU,SAT"
 *  <LI>A cron year expression, i.e. - "2010"
 * </ul> 
 */
public abstract class CronTimeSchedule extends TimeSchedule {
    
    /**
     * An expression representing the time of day element of a
     * cron schedule expression.   For example, the string 
     * "0 42 10,19" represents the time of day for the following
     * schedule:
     * 
     * <ul> <LI>At 10AM and 7PM at 42 minutes past the hour
     * </ul>
     * @return The cron time expression of the schedule.
     */
    public abstract String cronTimeExpression();
    
    

}
