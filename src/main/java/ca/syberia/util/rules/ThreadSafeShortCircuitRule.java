/*
 * Serializes evaluation, membership changes and last-outcome queries on the rule's own monitor, so
 * another thread's conditionMet() cannot change the recorded lists while whyNotLast() or whyLast()
 * is reading them.
 */
package ca.syberia.util.rules;

public class ThreadSafeShortCircuitRule extends ShortCircuitRule
{
  public synchronized boolean conditionMet()
  {
    return super.conditionMet();
  }

  public synchronized void addConditional(DescriptiveCondition condition)
  {
    super.addConditional(condition);
  }

  public synchronized void removeConditional(DescriptiveCondition condition)
  {
    super.removeConditional(condition);
  }

  public synchronized void addUnconditional(DescriptiveCondition condition)
  {
    super.addUnconditional(condition);
  }

  public synchronized void removeUnconditional(DescriptiveCondition condition)
  {
    super.removeUnconditional(condition);
  }

  /**
   * To get the reason for its own evaluation, a caller must hold the lock across both
   * conditionMet() and this call.
   */
  public synchronized String whyNotLast()
  {
    return super.whyNotLast();
  }

  public synchronized String whyLast()
  {
    return super.whyLast();
  }
}
