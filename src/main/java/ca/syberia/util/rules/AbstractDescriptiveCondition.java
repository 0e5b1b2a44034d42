/*
 * Keeps an explanation for the most recent evaluation. A true result stores why() and resets the
 * failure reason to "Unknown"; a false result stores whyNot() and resets the success reason.
 * Subclasses supply only checkCondition().
 */
package ca.syberia.util.rules;

public abstract class AbstractDescriptiveCondition implements DescriptiveCondition
{
  private String m_whyNotLast = "Unknown";
  private String m_whyLast = "Unknown";

  public final boolean conditionMet()
  {
    boolean answer = checkCondition();
    if(answer)
    {
      m_whyNotLast = "Unknown";
      m_whyLast = why();
    }
    else
    {
      m_whyLast = "Unknown";
      m_whyNotLast = whyNot();
    }
    return answer;
  }

  public final String whyNotLast()
  {
    return m_whyNotLast;
  }

  public final String whyLast()
  {
    return m_whyLast;
  }

  protected abstract boolean checkCondition();
}
