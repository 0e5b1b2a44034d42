/*
 * Merges time ranges that overlap or adjoin into single InclusiveExclusiveTimeRange values, each
 * built from the LongRange that TimeRange.union returns. The list form copies both inputs, sorts
 * them and collapses neighbours in place. The set form copies both sets into a TreeSet and hands
 * it to optimizeRanges, which merges in repeated passes until optimizationNeeded finds no
 * neighbouring pair left to join. Only adjacent ranges are ever compared, so both forms depend on
 * sorted order, and neither union method changes its arguments.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRange;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class TimeRangeUtilities {
  
  private TimeRangeUtilities() {
    
  }
  
  public static List<TimeRange> union(List<TimeRange> ranges1, List<TimeRange> ranges2) {

    // just add the two range lists together
    List<TimeRange> mergedRanges = new ArrayList(ranges1.size() + ranges2.size());
    mergedRanges.addAll(ranges1);
    mergedRanges.addAll(ranges2);

    // sort the merged ranges
    Collections.sort(mergedRanges);

    // now collapse the ranges and handle consecutive overlaps
    int rangeIndex = 0;

    boolean repeat = true;
    while (repeat) {

      TimeRange nextRange = null;

      // At least one range is required: with both lists empty, get(0) throws
      // IndexOutOfBoundsException. After a merge rangeIndex stays put, so the new range is tested
      // against the one after it; for example [0,5),[3,8),[8,10) becomes [0,8),[8,10) and then
      // [0,10).
      TimeRange firstRange = mergedRanges.get(rangeIndex);
      if (rangeIndex + 1 < mergedRanges.size()) {
        nextRange = mergedRanges.get(rangeIndex + 1);
      }

      //----- end of the list reached
      if (nextRange == null) {
        repeat = false;
      }

      //----- check for union of ranges
      if (nextRange != null && (nextRange.isAdjoiningAfter(firstRange) || firstRange.doesOverlap(nextRange))) {
        //----- perform the union

        LongRange mergedRange = firstRange.union(nextRange);

        // The LongRange result is wrapped again so the list keeps holding TimeRange values.
        TimeRange range = new InclusiveExclusiveTimeRange(mergedRange.getStart(), mergedRange.getEnd());
        // Removing twice at the same index drops both the first and the next range, because the
        // list shifts left after the first removal.
        mergedRanges.remove(rangeIndex);
        mergedRanges.remove(rangeIndex);
        mergedRanges.add(rangeIndex, range);
      } else {
        //----- next range is disjoint from first, continue with next pair
        rangeIndex++;
      }
    }

    return mergedRanges;
  }


  public static SortedSet<TimeRange> union(SortedSet<TimeRange> ranges1, SortedSet<TimeRange> ranges2) {

    // just add the two range sets together
    SortedSet<TimeRange> sortedRanges = new TreeSet<TimeRange>();
    sortedRanges.addAll(ranges1);
    sortedRanges.addAll(ranges2);

    optimizeRanges(sortedRanges);
    
    return sortedRanges;
  }


  /**
   * optimizes sortedRanges in place
   */
  public static void optimizeRanges(SortedSet<TimeRange> sortedRanges) {

    boolean continueOptimizing = optimizationNeeded(sortedRanges);

    while (continueOptimizing) {
      Iterator<TimeRange> iter = sortedRanges.iterator();
      // Changes are collected here and applied after the pass, because altering the TreeSet while
      // iterating it would make its iterator throw ConcurrentModificationException.
      Set<TimeRange> removeSet = new HashSet<TimeRange>();
      Set<TimeRange> addSet = new HashSet<TimeRange>();

      TimeRange oldRange = null;
      TimeRange nextRange = null;

      while (iter.hasNext()) {
        // The previous pair's second range becomes this pair's first, so each adjacent pair is
        // visited once per pass.
        oldRange = nextRange;
        if (oldRange == null) {
          oldRange = iter.next();
        }

        if (iter.hasNext()) {
          nextRange = iter.next();
        } else {
          nextRange = null;
          break;
        }

        // A range can sit in two mergeable pairs within one pass: for overlapping A, B and C the
        // pass removes all three and adds A∪B and B∪C, which still overlap, so the outer loop runs
        // again.
        if (nextRange.isAdjoiningAfter(oldRange) || oldRange.doesOverlap(nextRange)) {
          LongRange range = oldRange.union(nextRange);
          TimeRange newRange = new InclusiveExclusiveTimeRange(range.getStart(), range.getEnd());

          removeSet.add(oldRange);
          removeSet.add(nextRange);
          addSet.add(newRange);
        }
      }

      // update sortedRanges
      for (TimeRange range : removeSet) {
        sortedRanges.remove(range);
      }

      for (TimeRange range : addSet) {
        sortedRanges.add(range);
      }

      continueOptimizing = optimizationNeeded(sortedRanges);
    }
  }

  /**
   * Returns true at the first adjacent pair, in iteration order, that adjoins or overlaps; an
   * empty or single-element collection gives false.
   */
  private static boolean optimizationNeeded(Collection<TimeRange> ranges) {

    Iterator<TimeRange> iter = ranges.iterator();

    TimeRange oldRange = null;
    TimeRange nextRange = null;

    while (iter.hasNext()) {
      oldRange = nextRange;
      if (oldRange == null) {
        oldRange = iter.next();
      }

      if (iter.hasNext()) {
        nextRange = iter.next();
      } else {
        // end of the list, no more to check
        return false;
      }

      if (nextRange.isAdjoiningAfter(oldRange) || oldRange.doesOverlap(nextRange)) {
        return true;
      }
    }

    return false;
  }
}
