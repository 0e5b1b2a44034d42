package ca.syberia.util.rules;

/**
 * Something that holds or not at the time it is asked.
 */
public interface Condition
{
    boolean conditionMet();
}
