/*
 * Answers each call by asking the wrapped condition at that moment and keeps no result of its own,
 * so any change in that condition shows at once.
 */
package ca.syberia.util.rules;

/**
 * Holds exactly when the given condition does not, with the reasons swapped.
 */
public class InvertedCondition implements DescriptiveCondition
{
    private final DescriptiveCondition m_condition;

    public InvertedCondition(DescriptiveCondition condition)
    {
        m_condition = condition;
    }

    public boolean conditionMet()
    {
        return !m_condition.conditionMet();
    }

    public String why()
    {
        return m_condition.whyNot();
    }

    public String whyNot()
    {
        return m_condition.why();
    }

    public String whyLast()
    {
        // The last result here is the opposite of the wrapped one's.
        return m_condition.whyNotLast();
    }

    public String whyNotLast()
    {
        return m_condition.whyLast();
    }
}
