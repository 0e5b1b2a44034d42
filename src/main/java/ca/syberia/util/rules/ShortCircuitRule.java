/*
 * Combines member conditions into one rule. The rule is met when at least one conditional exists
 * and every conditional is met, or else when any unconditional is met, and each scan stops at the
 * first result that decides it. conditionMet() clears two lists and then records the conditional
 * that failed and the unconditional that matched, and whyNotLast() and whyLast() read those lists.
 * Explanations join member reasons inside brackets, with a Getter strategy choosing which reason
 * each member gives and which words join them.
 */
package ca.syberia.util.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ShortCircuitRule implements Rule
{
  private static final String CLOSEBRACKET = ")";
  private static final String OPENBRACKET = "(";
  private static final String RETURNS_TRUE_IF = "Returns true if ";
  private static final String AND = " AND ";
  private static final String OR = " OR ";

  private ArrayList m_conditionals;
  private ArrayList m_unconditionals;
  /**
   * After an evaluation this holds at most one entry, because the conditional scan stops at the
   * first failure.
   */
  private ArrayList m_failedConditions;
  /**
   * After an evaluation this holds at most one entry, because the unconditional scan stops at the
   * first match.
   */
  private ArrayList m_metUnconditionals;
  /**
   * The getters hold no state, so one static instance of each is shared by every rule.
   */
  private static Getter m_whyGetter = new WhyGetter();
  private static Getter m_whyNotGetter = new WhyNotGetter();
  private static Getter m_whyNotLastGetter = new WhyNotLastGetter();
  private static Getter m_invertWhyNotLastGetter = new InvertWhyNotLastGetter();

  public ShortCircuitRule()
  {
    m_conditionals = new ArrayList();
    m_unconditionals = new ArrayList();
    m_failedConditions = new ArrayList(1);
    m_metUnconditionals = new ArrayList(1);
  }

  public boolean conditionMet()
  {
    reset();
    boolean answer = allConditionalsMet();
    if(!answer)
    {
      answer = anyUnConditionalsMet();
    }
    return answer;
  }

  private void reset()
  {
    m_failedConditions.clear();
    m_metUnconditionals.clear();
  }

  protected boolean allConditionalsMet()
  {
    // With no conditionals the rule can be met only through an unconditional, so an empty list
    // counts as not met.
    if(m_conditionals.size() == 0)
    {
      return false;
    }
    boolean allConditionsMet = true;
    // Conditionals after the first failure are not evaluated, so their own last-reason values keep
    // whatever an earlier call left.
    for(Iterator i=m_conditionals.iterator(); i.hasNext() && allConditionsMet;)
    {
      Condition nextCondition = (Condition)i.next();
      allConditionsMet = nextCondition.conditionMet();
      if(!allConditionsMet)
      {
        m_failedConditions.add(nextCondition);
      }
    }
    return allConditionsMet;
  }

  protected boolean anyUnConditionalsMet()
  {
    boolean applies = false;
    // Stops at the first unconditional that is met, so unconditionals after it are not evaluated.
    for(Iterator i=m_unconditionals.iterator(); i.hasNext() && !applies;)
    {
      DescriptiveCondition nextCondition = (DescriptiveCondition)i.next();
      applies = nextCondition.conditionMet();
      if(applies)
      {
        m_metUnconditionals.add(nextCondition);
      }
    }
    return applies;
  }

  public void addConditional(DescriptiveCondition condition)
  {
    m_conditionals.add(condition);
  }

  public void removeConditional(DescriptiveCondition condition)
  {
    m_conditionals.remove(condition);
  }

  public void addUnconditional(DescriptiveCondition condition)
  {
    m_unconditionals.add(condition);
  }

  public void removeUnconditional(DescriptiveCondition condition)
  {
    m_unconditionals.remove(condition);
  }

  private String getReason(Getter reasonGetter)
  {
    return getReason(reasonGetter, m_conditionals, m_unconditionals);
  }

  /**
   * Conditionals are joined by the getter's and-word, and each following unconditional is preceded
   * by its or-word. For example, WhyGetter with conditional reasons a and b and unconditional
   * reason c gives "(a AND b OR c)".
   */
  private String getReason(Getter reasonGetter, Collection conditionals, Collection unconditionals)
  {
    StringBuffer reasonWhy = new StringBuffer(OPENBRACKET);
    boolean first = true;

    // get the conditionals
    first = doReason(reasonGetter, conditionals, reasonWhy, first, reasonGetter.getAndWord());

    // get the unconditionals
    doReason(reasonGetter, unconditionals, reasonWhy, first, reasonGetter.getOrWord());

    reasonWhy.append(CLOSEBRACKET);
    return reasonWhy.toString();
  }

  private boolean doReason(Getter reasonGetter,
                           Collection conditions,
                           StringBuffer reasonWhy,
                           boolean first,
                           String connector)
  {
    for(Iterator i=conditions.iterator(); i.hasNext();)
    {
      DescriptiveCondition nextCondition = (DescriptiveCondition)i.next();
      String reason = reasonGetter.get(nextCondition);
      // This is a reference comparison, so a reason is skipped only when it is the same String
      // instance as this literal, such as the interned "Unknown" that AbstractDescriptiveCondition
      // stores.
      if(reason != "Unknown")
      {
        if(!first)
        {
          reasonWhy.append(connector);
        }
        first = false;
        reasonWhy.append(reason);
      }
    }
    // Returns whether nothing has been appended yet, so the next call knows whether its first
    // reason needs a leading connector.
    return first;
  }

  public String toString()
  {
    return new StringBuffer().append(RETURNS_TRUE_IF)
      .append(why())
      .toString();
  }

  public String why()
  {
    return getReason(m_whyGetter);
  }

  public String whyNot()
  {
    return getReason(m_whyNotGetter);
  }

  public String whyNotLast()
  {
    // Unconditional reasons are included only when none matched and the conditionals either failed
    // or were empty. For example, if conditional X failed and nothing matched, the result is X's
    // reason followed by each unconditional's last reason, joined by AND. If all conditionals
    // passed, the result is "()".
    Collection unconditionals = m_metUnconditionals.isEmpty()
      && (m_conditionals.isEmpty() || !m_failedConditions.isEmpty())
      ? (Collection)m_unconditionals : new ArrayList();
    return getReason(m_whyNotLastGetter, m_failedConditions, unconditionals);
  }

  public String whyLast()
  {
    // Conditionals are listed only when they all passed and no unconditional matched. Otherwise
    // the only entry is the matched unconditional, and a failure with no match gives "()".
    Collection conditionals = m_metUnconditionals.isEmpty() && m_failedConditions.isEmpty()
      ? (Collection)m_conditionals : new ArrayList();
    return getReason(m_invertWhyNotLastGetter, conditionals, m_metUnconditionals);
  }

  /**
   * The and-word is used between conditionals and the or-word before unconditionals, whatever
   * words an implementation returns.
   */
  public interface Getter
  {
    String get(DescriptiveCondition condition);
    String getOrWord();
    String getAndWord();
  }

  public static class WhyGetter implements Getter
  {
    public String get(DescriptiveCondition condition)
    {
      return condition.why();
    }

    public String getAndWord()
    {
      return AND;
    }

    public String getOrWord()
    {
      return OR;
    }
  }

  /**
   * The connectors are swapped because the rule fails only when some conditional fails AND no
   * unconditional holds. Conditionals are therefore joined with OR and unconditionals with AND.
   */
  public static class WhyNotGetter implements Getter
  {
    public String get(DescriptiveCondition condition)
    {
      return condition.whyNot();
    }

    public String getAndWord()
    {
      return OR;
    }

    public String getOrWord()
    {
      return AND;
    }
  }

  /**
   * Both words are AND because the last-failure text lists the failed conditional together with
   * every unconditional that did not match.
   */
  public static class WhyNotLastGetter implements Getter
  {
    public String get(DescriptiveCondition condition)
    {
      return condition.whyNotLast();
    }

    public String getAndWord()
    {
      return AND;
    }

    public String getOrWord()
    {
      return AND;
    }
  }

  /**
   * Reads whyLast() from each member. At most one unconditional appears, because
   * m_metUnconditionals never holds more than one entry.
   */
  public static class InvertWhyNotLastGetter implements Getter
  {
    public String get(DescriptiveCondition condition)
    {
      return condition.whyLast();
    }

    public String getAndWord()
    {
      return AND;
    }

    public String getOrWord()
    {
      return AND;
    }
  }
}
