package ca.syberia.util.rules;

/**
 * A condition that can say in words why it holds or not.  Conditions that
 * cannot tell answer "Unknown".
 */
public interface DescriptiveCondition extends Condition
{
    /**
     * Why the condition holds when it does.
     */
    String why();

    /**
     * Why the condition does not hold when it does not.
     */
    String whyNot();

    /**
     * Why the condition held at the last conditionMet(), or "Unknown" if it did not.
     */
    String whyLast();

    /**
     * Why the condition did not hold at the last conditionMet(), or "Unknown" if it did.
     */
    String whyNotLast();
}
