/*
 * Extends a descriptive condition with separate add and remove operations for its conditional and
 * unconditional member conditions.
 */
package ca.syberia.util.rules;

public interface Rule extends DescriptiveCondition
{
  void addConditional(DescriptiveCondition cond);

  void removeConditional(DescriptiveCondition cond);

  void addUnconditional(DescriptiveCondition cond);

  void removeUnconditional(DescriptiveCondition cond);
}
