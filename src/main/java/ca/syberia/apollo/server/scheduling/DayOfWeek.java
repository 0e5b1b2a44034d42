package ca.syberia.apollo.server.scheduling;

/**
 * The seven days of the week that a weekly schedule can run on.
 */
public enum DayOfWeek {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
