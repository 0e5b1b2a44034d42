/*
 * Records how far retrieval of one time range has got: the downloaded, failed and not-available
 * sub-ranges, a retrieval count, a complete flag and an optional message. Recording a downloaded
 * sub-range carves it out of the failure and not-available sets, and recording a failure or
 * not-available sub-range carves it out of the other of those two. getStatus derives the overall
 * state from the flag, the count and the downloaded span, and once setComplete has been called
 * every add and remove method throws. addTriples writes this state into a MetaBundle and load
 * reads it back, with each sub-range set stored as a string of comma-separated start,end pairs.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public final class TimeRangeStatus
  implements Comparable<TimeRangeStatus>, WriteToRdf, Visitable, Cloneable
{
  
  private static final Token NMX_TERMS_END_EXCLUSIVE = PredefinedTokens.NMX_TERMS_END_EXCLUSIVE;
  private static final Token NMX_TERMS_START_INCLUSIVE = PredefinedTokens.NMX_TERMS_START_INCLUSIVE;
  private static final Token NMX_TYPE_TIME = PredefinedTokens.NMX_TYPE_TIME;
  /**
   * Separates every start and end value in the string form of a sub-range set, including a
   * trailing one after the last pair.
   */
  private static final String SUBRANGE_DELIMETER = ",";
  
  /**
   * Whole range being tracked; getStart, getEnd, getSpan, equals, hashCode and compareTo all read
   * it.
   */
  private TimeRange m_timeRange;
  /**
   * Once true, every add and remove method throws IllegalStateException; only load, clone and
   * union set it from elsewhere.
   */
  private boolean m_complete;
  /**
   * Zero means getStatus reports NOT_ATTEMPTED_YET whatever sub-ranges are recorded.
   */
  private int m_retrievalCount;
  /**
   * Null until first needed; the list getters treat null as empty and the AsSet getters create the
   * set lazily.
   */
  private SortedSet<TimeRange> m_downloadedSubRanges;
  /**
   * Lazily created like the downloaded set, and reassigned wholesale each time a range is carved
   * out of it.
   */
  private SortedSet<TimeRange> m_failureSubRanges;
  /**
   * Lazily created; shrinks when a downloaded or failure range that covers part of it is recorded.
   */
  private SortedSet<TimeRange> m_notAvailableSubRanges;
  /**
   * Optional; written to RDF only when non-null.
   */
  private String m_message;

  /**
   * Type token that addTriples stamps on the project node and load checks before reading anything.
   */
  protected static NmxField getType() 
  {
    return NMX_TYPE_PROJECT_STATUS_TIME_RANGE;
  }
  
  static TimeRangeStatus union(TimeRangeStatus prMe1, TimeRangeStatus prMe2) 
  {
    // Statuses are derived, so two instances match only if getStatus gives the same result for
    // both.
    if (prMe1.getStatus() != prMe2.getStatus()) 
    {
      throw new IllegalArgumentException("Rejected an attempt to unionize two TimeRangeStatus instances with different status:  " +
                                          prMe1 + "," + prMe2);
    }
    
    // The merged whole range comes from LongRange.union and is rebuilt as an
    // InclusiveExclusiveTimeRange.
    final LongRange lrUnion = prMe1.getTimeRange().union(prMe2.getTimeRange());
    final TimeRangeStatus trsUnion = new TimeRangeStatus(lrUnion.getStart(), lrUnion.getEnd());

    // Complete flag, retrieval count and later the message are taken from the first argument
    // alone; the second one's values are dropped.
    trsUnion.m_complete = prMe1.m_complete;
    trsUnion.m_retrievalCount = prMe1.m_retrievalCount;
    // A null set on either side is treated as empty, so each merged set is always non-null.
    trsUnion.m_downloadedSubRanges = TimeRangeUtilities.union((prMe1.m_downloadedSubRanges == null) ? new TreeSet() : prMe1.m_downloadedSubRanges, 
                                                              (prMe2.m_downloadedSubRanges == null) ? new TreeSet() : prMe2.m_downloadedSubRanges);
    trsUnion.m_failureSubRanges = TimeRangeUtilities.union((prMe1.m_failureSubRanges == null) ? new TreeSet() : prMe1.m_failureSubRanges, 
                                                           (prMe2.m_failureSubRanges == null) ? new TreeSet() : prMe2.m_failureSubRanges);
    trsUnion.m_notAvailableSubRanges = TimeRangeUtilities.union((prMe1.m_notAvailableSubRanges == null) ? new TreeSet() : prMe1.m_notAvailableSubRanges, 
                                                                (prMe2.m_notAvailableSubRanges == null) ? new TreeSet() : prMe2.m_notAvailableSubRanges);

    // remove downloaded sub ranges from failure/not available union ranges
    for(final TimeRange trDownloaded : trsUnion.m_downloadedSubRanges) 
    {
      // Carving downloaded ranges first and then failures gives downloaded precedence over
      // failure, and failure over not-available, in the merged result.
      trsUnion.m_failureSubRanges = trsUnion.removeSubRangeFromRanges(trDownloaded, trsUnion.m_failureSubRanges);
      trsUnion.m_notAvailableSubRanges = trsUnion.removeSubRangeFromRanges(trDownloaded, trsUnion.m_notAvailableSubRanges);
    }

    // similarly remove failure sub ranges from not available
    for(final Iterator iterator = trsUnion.m_failureSubRanges.iterator(); iterator.hasNext();) 
    {
      final TimeRange trFailure = (TimeRange)iterator.next();
      trsUnion.m_notAvailableSubRanges = trsUnion.removeSubRangeFromRanges(trFailure, trsUnion.m_notAvailableSubRanges);
    }

    // Message of the second argument is not kept.
    trsUnion.m_message = prMe1.m_message;
    
    return trsUnion;
  }
      
  /**
   * Fills every field from the bundle through load, so any RdfException from the type check or a
   * required lookup ends construction.
   */
  public TimeRangeStatus(final NmxField nfType, final MetaBundle mbRdf)
    throws RdfException
  {
    load(nfType, mbRdf);
  }

  /**
   * Only the range is set; the flag is false, the count zero and all sub-range sets null, so
   * getStatus starts at NOT_ATTEMPTED_YET.
   */
  public TimeRangeStatus(TimeRange trTimeRange) 
  {
    m_timeRange = trTimeRange;
  }
  
  public TimeRangeStatus(long lStartTimeNanos, long lEndTimeNanos) 
  {
    this(new InclusiveExclusiveTimeRange(lStartTimeNanos, lEndTimeNanos));
  }
  
  /**
   * super.clone copies fields one for one. The time range and sub-range sets are then replaced by their own copies. The
   * method returns null only if cloning throws, after logging.
   */
  @Override
  public Object clone() 
  {
    TimeRangeStatus trsClone = null;
    
    try 
    {
      // After super.clone both objects share every set, so each non-null one is replaced below to
      // keep changes on the clone from reaching this instance.
      trsClone = (TimeRangeStatus)super.clone();
      if (m_timeRange != null) 
      {
        trsClone.m_timeRange = (TimeRange)m_timeRange.clone(); // no setter defined so not using accessor
      }
      if (m_downloadedSubRanges != null) 
      {
        // New TreeSet holding the same TimeRange objects, while the failure and not-available
        // elements below are each cloned.
        trsClone.m_downloadedSubRanges = new TreeSet<TimeRange>(m_downloadedSubRanges);
      }
      if (m_failureSubRanges != null) 
      {
        // Each failure range is cloned into a list first, and the list then seeds a fresh sorted
        // set.
        final List failureRangeClones = new ArrayList(m_failureSubRanges.size());
        for(final TimeRange tr : m_failureSubRanges)
        {
          failureRangeClones.add((TimeRange)tr.clone());
        }
        trsClone.m_failureSubRanges = new TreeSet<TimeRange>(failureRangeClones);
      }
      if (m_notAvailableSubRanges != null) 
      {
        final List notAvailableRangeClones = new ArrayList(m_notAvailableSubRanges.size());
        for(final TimeRange tr : m_notAvailableSubRanges)
        {
          notAvailableRangeClones.add((TimeRange)tr.clone());
        }
        trsClone.m_notAvailableSubRanges = new TreeSet<TimeRange>(notAvailableRangeClones);
      }
    }
    catch (CloneNotSupportedException cnsEx) 
    {
      Log.warning(this, 1, "Failed to clone", cnsEx);
    }
    
    return trsClone;
  }

  public long getStart() 
  {
    return m_timeRange.getStart();
  }

  public long getEnd() 
  {
    return m_timeRange.getEnd();
  }

  /**
   * No method unsets the flag, so this ends all further sub-range edits on the instance.
   */
  public void setComplete() 
  {
    m_complete = true;
  }
  
  public ProjectStatusType getStatus() 
  {
    // Checked in order: flag, then count, then downloaded total; for example with count 1, whole
    // range [0,100) and downloaded [0,40) and [40,100), the sum 100 equals the span and SUCCESS is
    // returned, while with downloaded [0,40) only INCOMPLETE is returned.
    if (m_complete) 
    {
      return ProjectStatusType.COMPLETE;
    } 
    else if (m_retrievalCount == 0) 
    {
      return ProjectStatusType.NOT_ATTEMPTED_YET;
    } 
    else if (getSpan() == getRetrievedNanos())
    {
      return ProjectStatusType.SUCCESS;
    }
    else
    {
      return ProjectStatusType.INCOMPLETE;
    }
  }
  
  public TimeRange getTimeRange() 
  {
    return m_timeRange;
  }

  public int getRetrievalCount() 
  {
    return m_retrievalCount;
  }
  
  /**
   * Pre-increment, so the first call returns 1 and moves getStatus off NOT_ATTEMPTED_YET.
   */
  public int incrementRetrievalCount() 
  {
    return ++m_retrievalCount;
  }

  /**
   * Returns true only when the downloaded total now equals the whole span and the retrieval count
   * is non-zero, since getStatus reports NOT_ATTEMPTED_YET at count zero.
   */
  public boolean addDownloadedSubRange(final TimeRange trRangeSuccess) 
  {
    if (m_complete)
    {
      throw new IllegalStateException("Cannot add downloaded sub-range because status is COMPLETE");
    }
    
    // The range is stored as given, without being merged with neighbouring downloaded ranges.
    getDownloadedSubRangesAsSet().add(trRangeSuccess);
    
    // Each set is reassigned because removeSubRangeFromRanges builds and returns a new set rather
    // than editing the one passed in.
    m_failureSubRanges = removeSubRangeFromRanges(trRangeSuccess, m_failureSubRanges);
    m_notAvailableSubRanges = removeSubRangeFromRanges(trRangeSuccess, m_notAvailableSubRanges);

    if (getStatus() == ProjectStatusType.SUCCESS) 
    {
      return true; // all sub-ranges retrieved
    }
    return false;
  }

  /**
   * Returns a copy in sorted order, so changes to the list never reach the stored set.
   */
  public List<TimeRange> getDownloadedSubRanges() 
  {
    if (m_downloadedSubRanges == null) 
    {
      return new ArrayList<TimeRange>(0);
    } 
    return new ArrayList<TimeRange>(m_downloadedSubRanges);
  }

  /**
   * Returns the live set, so ranges added through it skip the carving that addDownloadedSubRange
   * performs.
   */
  public Set<TimeRange> getDownloadedSubRangesAsSet() 
  {
    if (m_downloadedSubRanges == null) 
    {
      m_downloadedSubRanges = new TreeSet<TimeRange>();
    }
    return m_downloadedSubRanges;
  }

  public List<TimeRange> getFailureSubRanges() 
  {
    if (m_failureSubRanges == null) 
    {
      return new ArrayList<TimeRange>(0);
    } 
    return new ArrayList<TimeRange>(m_failureSubRanges);
  }

  private Set<TimeRange> getFailureSubRangesAsSet() 
  {
    if (m_failureSubRanges == null) 
    {
      m_failureSubRanges = new TreeSet<TimeRange>();
    }
    return m_failureSubRanges;
  }

  /**
   * Failure wins over not-available here, but any downloaded range the new failure overlaps is
   * left untouched.
   */
  public void addFailureSubRange(final TimeRange trFailureRange) 
  {
    if (m_complete)
    {
      throw new IllegalStateException("Cannot add failed sub-range because status is COMPLETE");
    }
    
    getFailureSubRangesAsSet().add(trFailureRange);
    m_notAvailableSubRanges = removeSubRangeFromRanges(trFailureRange, m_notAvailableSubRanges);
  }

  /**
   * Removes only an element equal to the argument; a range that merely overlaps a stored one
   * leaves the set unchanged.
   */
  public void removeFailureSubRange(final TimeRange trFailureRange) 
  {
    if (m_complete)
    {
      throw new IllegalStateException("Cannot remove failure sub-range because status is COMPLETE");
    }
    
    if (m_failureSubRanges != null) 
    {
      m_failureSubRanges.remove(trFailureRange);
    }
  }

  public List<TimeRange> getNotAvailableSubRanges() 
  {
    if (m_notAvailableSubRanges == null) {
      return new ArrayList<TimeRange>(0);
    } 
    return new ArrayList<TimeRange>(m_notAvailableSubRanges);
  }

  private Set<TimeRange> getNotAvailableSubRangesAsSet() 
  {
    if (m_notAvailableSubRanges == null) 
    {
      m_notAvailableSubRanges = new TreeSet<TimeRange>();
    }
    return m_notAvailableSubRanges;
  }

  /**
   * Not-available wins over failure here, the mirror of addFailureSubRange; downloaded ranges are
   * left untouched.
   */
  public void addNotAvailableSubRange(final TimeRange trNotAvailable) 
  {
    if (m_complete)
    {
      throw new IllegalStateException("Cannot add not available sub-range because status is COMPLETE");
    }
    
    getNotAvailableSubRangesAsSet().add(trNotAvailable);
    
    m_failureSubRanges = removeSubRangeFromRanges(trNotAvailable, m_failureSubRanges);
  }

  /**
   * Like removeFailureSubRange, only an equal element is removed and no carving takes place.
   */
  public void removeNotAvailableSubRange(final TimeRange trSubRange) 
  {
    if (m_complete)
    {
      throw new IllegalStateException("Cannot remove not available sub-range because status is COMPLETE");
    }
    
    if (m_notAvailableSubRanges != null) 
    {
      m_notAvailableSubRanges.remove(trSubRange);
    }
  }
  
  // Do not invoke directly on instance member.  Assign instance member to result of invocation.
  private SortedSet<TimeRange> removeSubRangeFromRanges(final TimeRange trFailureRange, SortedSet<TimeRange> ssFailureRanges) 
  {
    // Null stays null so that lazily created fields are not forced into existence by a carve.
    if (ssFailureRanges == null) 
    {
      return null;
    }

    // First pass drops every stored range that the carved range fully contains.
    final List<TimeRange> lstTemp = new ArrayList<TimeRange>(ssFailureRanges);
    for(final Iterator iterator = lstTemp.iterator(); iterator.hasNext();) 
    {
      final TimeRange trTemp = (TimeRange)iterator.next();
      if (trFailureRange.contains(trTemp)) 
      {
        iterator.remove();
      }
    }

    // Second pass rebuilds a fresh set, keeping ranges that do not overlap and replacing
    // overlapping ones with the parts left outside the carved range.
    ssFailureRanges = new TreeSet<TimeRange>();
    for(final Iterator iterator = lstTemp.iterator(); iterator.hasNext();) 
    {
      final TimeRange trTemp = (TimeRange)iterator.next();
      if (trFailureRange.doesOverlap(trTemp)) 
      {
        if (trFailureRange.equals(trTemp)) 
        {
          continue; // just remove
        }
        // When compareTo places the carved range first, only the tail of the stored range
        // survives; for example carving [10,30) from [20,50) on this branch leaves [30,50).
        if (trFailureRange.compareTo(trTemp) < 0) 
        {
          // failure range is before temp range
          final TimeRange trNewRange = new InclusiveExclusiveTimeRange(trFailureRange.getEnd(), 
                                                                       trTemp.getEnd());
          ssFailureRanges.add(trNewRange);
        } 
        else 
        {
          // temp range before failure range
          final TimeRange trNewRange  = new InclusiveExclusiveTimeRange(trTemp.getStart(), 
                                                                        trFailureRange.getStart());
          ssFailureRanges.add(trNewRange);
          // Carved range ends before the stored one, so a second piece is kept too; continuing the
          // example, [30,50) joins [10,20).
          if (trFailureRange.getEnd() < trTemp.getEnd()) 
          {
            // handle failure range inside a temp range
            final TimeRange trAnotherNewRange = new InclusiveExclusiveTimeRange(trFailureRange.getEnd(), 
                                                                                trTemp.getEnd());
            ssFailureRanges.add(trAnotherNewRange);
          }
        } // failure range before temp else
      } else 
      {
        // Ranges that do not overlap the carved range are copied over unchanged.
        ssFailureRanges.add(trTemp);
      } 
    }

    return ssFailureRanges;
  }
  
  /**
   * Merges adjoining and overlapping ranges by repeating single passes until needsOptimization
   * finds no neighbours left to merge; for example [0,10),[10,20),[20,30) becomes [0,20),[20,30)
   * after the first pass and [0,30) after the second.
   */
  SortedSet<TimeRange> optimizeRanges(final SortedSet<TimeRange> ssRanges) 
  {
    SortedSet<TimeRange> ssOrigRanges = ssRanges;
    while(needsOptimization(ssOrigRanges)) 
    {
      final SortedSet<TimeRange> ssOptimized = new TreeSet<TimeRange>();
      TimeRange trOpen = null;
      // Within a pass, a merged pair is emitted at once and the next range starts a new pair, so a
      // merge never chains into the following range until the next pass.
      for (Iterator iterator = ssOrigRanges.iterator(); iterator.hasNext();) {
        if (trOpen == null) {
          trOpen = (TimeRange)iterator.next();
        }
        if (!iterator.hasNext()) {
          ssOptimized.add(trOpen);
          break;
        }
        final TimeRange trNext = (TimeRange)iterator.next();
        // Adjoining means the next range starts exactly where the open one ends, so the pair
        // becomes one range from the open start to the next end.
        if (trNext.isAdjoiningAfter(trOpen)) {
          final TimeRange trClosed = new InclusiveExclusiveTimeRange(trOpen.getStart(), trNext.getEnd());
          ssOptimized.add(trClosed);
          trOpen = null;
        } else if (trNext.doesOverlap(trOpen)) {
          // Overlap is resolved with LongRange.union and rebuilt as an
          // InclusiveExclusiveTimeRange.
          LongRange lrClosed = trOpen.union(trNext);
          final TimeRange trClosed = new InclusiveExclusiveTimeRange(lrClosed.getStart(), lrClosed.getEnd());
          ssOptimized.add(trClosed);
          trOpen = null;
        } else {
          // No merge: the open range is emitted, the next one becomes open, and if it is also the
          // last it is emitted here because the loop is about to end.
          ssOptimized.add(trOpen);
          trOpen = trNext;
          if (!iterator.hasNext()) {
            ssOptimized.add(trNext);
          }
        }
      }
      ssOrigRanges = ssOptimized;
    }
    
    // When no pass was needed this is the argument set itself, not a copy.
    return ssOrigRanges;
  }
  
  /**
   * Checks through a ranges and determines if there is a range which starts
   * exactly where another range ends (adjoining range) or the range overlaps
   * another range.
   */
  private boolean needsOptimization(final SortedSet<TimeRange> ssRanges) 
  {
    // Only neighbours in sorted order are compared, so a range that overlaps a non-neighbour is
    // not detected by this check.
    TimeRange trOpen = null;
    for (Iterator iterator = ssRanges.iterator(); iterator.hasNext();) 
    {
      if (trOpen == null) 
      {
        trOpen = (TimeRange)iterator.next();
      }
      
      if (!iterator.hasNext()) 
      {
        break;
      }
      
      final TimeRange trNext = (TimeRange)iterator.next();
      
      if (trNext.isAdjoiningAfter(trOpen) || trOpen.doesOverlap(trNext)) {
        return true;
      }
      trOpen = trNext;
    }
    
    return false;
  }

  /**
   *  Sums up the downloaded sub-ranges and gives the total retrieved nanos.
   * 
   * @return - total nanos in successfully retrieved sub-ranges
   */
  public long getRetrievedNanos() 
  {
    // Sums the spans of a sorted copy of the downloaded set; zero when nothing has been
    // downloaded.
    long lRetrievedNanos = 0;
    for(final TimeRange tr : getDownloadedSubRanges())
    {
      lRetrievedNanos += tr.getSpan();
    }
    return lRetrievedNanos;
  }

  /**
   * @return - total nanos in failure sub-ranges.
   */
  public long getFailureNanos() 
  {
    // Same summing as getRetrievedNanos, over a copy of the failure set.
    long lFailureNanos = 0;
    for(final TimeRange tr : getFailureSubRanges())
    {
      lFailureNanos += tr.getSpan();
    }
    return lFailureNanos;
  }

  /**
   * @return - total nanos in not available sub-ranges.
   */
  public long getNotAvailableNanos() 
  {
    // Same summing, over a copy of the not-available set.
    long lNotAvailableNanos = 0;
    for(final TimeRange tr : getNotAvailableSubRanges())
    {
      lNotAvailableNanos += tr.getSpan();
    }
    return lNotAvailableNanos;
  }

  /**
   * Counts runs of failure and not-available ranges taken together; ranges that touch or intersect
   * belong to one run, so [0,10),[10,20),[30,40) gives 2 and no ranges gives 0.
   */
  protected int getNumDataAvailabilityGaps() 
  {
    final List<TimeRange> lstGaps = new ArrayList<TimeRange>(getFailureSubRanges());
    lstGaps.addAll(getNotAvailableSubRanges());
    int iGaps = 0;
    if (lstGaps.size() == 0) 
    {
      return iGaps;
    }
    // Sorting puts the two kinds into one order so that only consecutive ranges need comparing.
    Collections.sort(lstGaps);
    iGaps++;
    for (int i = 0; i < lstGaps.size() - 1; i++) 
    {
      TimeRange tr1 = lstGaps.get(i);
      TimeRange tr2 = lstGaps.get(i + 1);
      // Consecutive ranges that adjoin or share any part continue the current run and do not add a
      // gap.
      if (tr1.isAdjoiningBefore(tr2) || tr1.intersect(tr2) != null) 
      {
        continue;
      }
      iGaps++;
    }
    return iGaps;
  }

  /**
   * Gathers every recorded sub-range of all three kinds and returns the ranges that fall between
   * them, which are the stretches not yet covered.
   */
  public List<TimeRange> getRetrievableSubRanges() 
  {
    final List<TimeRange> currentSubRanges = new ArrayList<TimeRange>(getNotAvailableSubRanges());
    currentSubRanges.addAll(getDownloadedSubRanges());
    currentSubRanges.addAll(getFailureSubRanges());
    /*
     * Add the boundary times of the whole range so that the start or the end can be included in available ranges.
     */
    currentSubRanges.add(new InclusiveExclusiveTimeRange(m_timeRange.getStart(), m_timeRange.getStart()));
    currentSubRanges.add(new InclusiveExclusiveTimeRange(m_timeRange.getEnd(), m_timeRange.getEnd()));
    // The zero-length boundary ranges sort among the recorded ones so that stretches at either end
    // of the whole range form neighbouring pairs.
    Collections.sort(currentSubRanges);
    final List<TimeRange> retrievableSubRanges = new ArrayList<TimeRange>();
    for (int i = 0; i < currentSubRanges.size() - 1; i++) 
    {
      // Each non-null inverse of a neighbouring pair is rebuilt as an InclusiveExclusiveTimeRange
      // and collected.
      LongRange lrInverse = ((LongRange)currentSubRanges.get(i)).inverse((LongRange)currentSubRanges.get(i + 1));
      if (lrInverse != null) 
      {
        TimeRange trInverse = new InclusiveExclusiveTimeRange(lrInverse.getStart(), lrInverse.getEnd());
        retrievableSubRanges.add(trInverse);
      }
    }
    return retrievableSubRanges;
  }

  /**
   * Equality looks only at the derived status and the whole range, so instances with different
   * sub-ranges, counts or messages can still be equal.
   */
  @Override
  public boolean equals(final Object o) 
  {
    if (o == null) 
    {
      return false;
    }
    
    if (o == this) 
    {
      return true;
    }
    
    if (!(o instanceof TimeRangeStatus)) 
    {
      return false;
    }
    
    TimeRangeStatus trTest = (TimeRangeStatus)o;
    return trTest.getStatus().equals(getStatus()) && trTest.getTimeRange().equals(getTimeRange());
  }

  /**
   * Built from the same two values as equals; both can change after sub-ranges are added because
   * the status is derived.
   */
  @Override
  public int hashCode() 
  {
    return 31 * getStatus().hashCode() + getTimeRange().hashCode();
  }

  public long getSpan() 
  {
    return getTimeRange().getSpan();
  }

  /**
   * Orders by whole range alone; status and sub-ranges are ignored.
   */
  @Override
  public int compareTo(final TimeRangeStatus trTest) 
  {
    return getTimeRange().compareTo(trTest.getTimeRange());
  }

  @Override
  public String toString() 
  {
    return "TimeRangeStatus: timeRange [" + getTimeRange().toString() + "] status [" + getStatus().toString() + "]";
  }

  /////////////////////////
  // WriteToRdf methods
  /////////////////////////
  @Override
  public void addTriples(final NmxField project, final MetaBundle bundle)
  {
    // The whole range is always written; the complete flag, count, sub-range sets and message are
    // written only when set or non-empty, and load treats a missing part as the default.
    bundle.setType(project, getType());
    addTimeRangeTriples(bundle, project);
    addCompleteAttributeTriples(bundle, project);
    addRetrievalCountTriples(project, bundle);
    addDownloadedSubRangeTriples(project, bundle);
    addFailureSubRangeTriples(project, bundle);
    addNotAvailableSubRangeTriples(project, bundle);
    addMessageTriples(project, bundle);
  }

  /**
   * A zero count is omitted, and load then leaves the field at zero.
   */
  protected void addRetrievalCountTriples(final NmxField project, final MetaBundle bundle) 
  {
    if (m_retrievalCount == 0) 
    {
      return;
    }
    
    final MultiField mfRetrievalCount = MultiField.get(project, RESOURCE_PROJECT_STATUS_RETRIEVAL_COUNT);
    bundle.addPart(project, mfRetrievalCount);
    bundle.setType(mfRetrievalCount, NMX_TYPE_PROJECT_STATUS_RETRIEVAL_COUNT);
    bundle.addTriple(new Triple(mfRetrievalCount, PredefinedTokens.RDF_VALUE, new NmxNumber(m_retrievalCount), true));
  }

  /**
   * Downloaded ranges are written in sorted order as one string from getTimeRangeListAsString.
   */
  protected void addDownloadedSubRangeTriples(final NmxField project, final MetaBundle bundle) 
  {
    if (getDownloadedSubRanges().size() == 0) 
    {
      return;
    }
    final MultiField mfRangesSuccess = MultiField.get(project, RESOURCE_PROJECT_STATUS_DOWNLOADED_RANGES);
    bundle.addPart(project, mfRangesSuccess);
    bundle.setType(mfRangesSuccess, NMX_TYPE_PROJECT_STATUS_DOWNLOADED_RANGES);
    bundle.addTriple(new Triple(mfRangesSuccess, PredefinedTokens.RDF_VALUE, new NmxString(getTimeRangeListAsString(getDownloadedSubRanges())), true));
  }

  protected void addFailureSubRangeTriples(final NmxField project, final MetaBundle bundle) 
  {
    if (getFailureSubRanges().size() == 0) 
    {
      return;
    }
    
    final MultiField mfRangesFailure = MultiField.get(project, RESOURCE_PROJECT_STATUS_FAILURE_RANGES);
    bundle.addPart(project, mfRangesFailure);
    bundle.setType(mfRangesFailure, NMX_TYPE_PROJECT_STATUS_FAILURE_RANGES);
    bundle.addTriple(new Triple(mfRangesFailure, PredefinedTokens.RDF_VALUE, new NmxString(getTimeRangeListAsString(getFailureSubRanges())), true));
  }

  protected void addNotAvailableSubRangeTriples(final NmxField project, final MetaBundle bundle) 
  {
    if (getNotAvailableSubRanges().size() == 0) 
    {
      return;
    }
    
    final MultiField mfRangesNA = MultiField.get(project, RESOURCE_PROJECT_STATUS_NOTAVAILABLE_RANGES);
    bundle.addPart(project, mfRangesNA);
    bundle.setType(mfRangesNA, NMX_TYPE_PROJECT_STATUS_NOTAVAILABLE_RANGES);
    bundle.addTriple(new Triple(mfRangesNA, PredefinedTokens.RDF_VALUE, new NmxString(getTimeRangeListAsString(getNotAvailableSubRanges())), true));
  }

  /**
   * Written only when the flag is true, so the stored value is always "true".
   */
  protected void addCompleteAttributeTriples(final MetaBundle bundle, final NmxField project) 
  {
    if (!m_complete) 
    {
      return;
    }
    
    final MultiField mfComplete = MultiField.get(project, RESOURCE_PROJECT_STATUS_COMPLETE);
    bundle.addPart(project, mfComplete);
    bundle.setType(mfComplete, NMX_TYPE_PROJECT_STATUS_COMPLETE);
    bundle.addTriple(new Triple(mfComplete, PredefinedTokens.RDF_VALUE, NmxFieldFactory.load(Boolean.toString(m_complete)), true));
  }

  
  /**
   * Start and end go into separate triples as numbers, the form loadTimeRangeTriples reads back.
   */
  protected void addTimeRangeTriples(final MetaBundle bundle, final NmxField reportIdentifier) 
  {
    final MultiField mfTimeRange = MultiField.get(reportIdentifier, PredefinedTokens.RESOURCE_TIME_RANGE);
    bundle.addPart(reportIdentifier, mfTimeRange);
    bundle.setType(mfTimeRange, NMX_TYPE_TIME);
    bundle.addTriple(new Triple(mfTimeRange, NMX_TERMS_START_INCLUSIVE, 
                                new NmxNumber(getStart()), true));
    bundle.addTriple(new Triple(mfTimeRange, NMX_TERMS_END_EXCLUSIVE, 
                                new NmxNumber(getEnd()), true));
  }

  /**
   * Null message writes nothing; load then leaves the field null.
   */
  protected void addMessageTriples(final NmxField project, final MetaBundle mbRdf)
  {
    if(m_message == null)
    {
      return;
    }
    
    final MultiField mfMessage = MultiField.get(project, RESOURCE_PROJECT_STATUS_MESSAGE);
    mbRdf.addPart(project, mfMessage);
    mbRdf.setType(mfMessage, NMX_TYPE_PROJECT_STATUS_MESSAGE);
    mbRdf.addTriple(new Triple(mfMessage, PredefinedTokens.RDF_VALUE, new NmxString(m_message), true));
  }
  
  /**
   * For example [0,10) and [10,20) become "0,10,10,20,", with a trailing delimiter that
   * StringTokenizer skips when the string is parsed back; an empty collection gives an empty
   * string.
   */
  String getTimeRangeListAsString(final Collection<TimeRange> colTimeRanges) 
  {
    StringBuffer sbList = new StringBuffer();
    for(final TimeRange timeRange : colTimeRanges)
    {
      sbList.append(timeRange.getStart());
      sbList.append(SUBRANGE_DELIMETER);
      sbList.append(timeRange.getEnd());
      sbList.append(SUBRANGE_DELIMETER);
    }
    return sbList.toString();
  }
  
  /**
   * Reads pairs of longs back into ranges; an empty string yields an empty set and a non-numeric
   * token ends in NumberFormatException.
   */
  Set<TimeRange> getTimeRangeListFromString(final String sTimeRangeList) 
  {
    // A HashSet keeps no order, which is why callers copy its ranges into their sorted sets.
    final Set<TimeRange> setTimeRanges = new HashSet<TimeRange>();
    final StringTokenizer st = new StringTokenizer(sTimeRangeList, SUBRANGE_DELIMETER);
    // StringTokenizer skips empty tokens, so the trailing delimiter does not make the count odd;
    // an odd count means a start without its end.
    if (st.countTokens() % 2 != 0) 
    {
      throw new IllegalArgumentException("TimeRange list does not have an even number of times -- " + sTimeRangeList);
    }
    while(st.hasMoreTokens()) 
    {
      final long lStart = Long.parseLong(st.nextToken());
      final long lEnd = Long.parseLong(st.nextToken());
      setTimeRanges.add(new InclusiveExclusiveTimeRange(lStart, lEnd));
    }
    return setTimeRanges;
  }

  /**
   * Type check comes first so that nothing is read from a node of the wrong type; only the time
   * range is required, the other parts are read when present.
   */
  @Override
  public void load(final NmxField resourceProjectStatus, final MetaBundle bundle) 
  throws RdfException
  {
    bundle.checkType(resourceProjectStatus, getType());
    loadTimeRangeTriples(resourceProjectStatus, bundle);
    loadCompleteAttributeTriples(resourceProjectStatus, bundle);
    loadNumberOfRetriesTriples(resourceProjectStatus, bundle);
    loadDownloadedSubRangeTriples(resourceProjectStatus, bundle);
    loadFailureSubRangeTriples(resourceProjectStatus, bundle);
    loadNotAvailableSubRangeTriples(resourceProjectStatus, bundle);
    loadMessageTriples(resourceProjectStatus, bundle);
  }

  private void loadTimeRangeTriples(NmxField timeRangeStatus, MetaBundle bundle) 
    throws RdfException
  {
    // Single-value lookups are used here because the whole range must exist exactly once.
    NmxField timeRangeResource = bundle.getSinglePartOfType(timeRangeStatus, NMX_TYPE_TIME);
    final NmxNumber nfStart = (NmxNumber)bundle.getSingleObject(timeRangeResource,  NMX_TERMS_START_INCLUSIVE);
    final NmxNumber nfEnd = (NmxNumber)bundle.getSingleObject(timeRangeResource,  NMX_TERMS_END_EXCLUSIVE);
    m_timeRange = new InclusiveExclusiveTimeRange(nfStart.longValue(), nfEnd.longValue());
  }

  private void loadCompleteAttributeTriples(NmxField timeRangeStatus, MetaBundle bundle) 
      throws RdfException
  {
    // getPartOfType gives null when the part is absent, which leaves the flag false.
    final NmxField resource = bundle.getPartOfType(timeRangeStatus, NMX_TYPE_PROJECT_STATUS_COMPLETE);
    if (resource == null) 
    {
      return;
    }
    // Boolean.parseBoolean gives true only for "true" in any case; any other text loads as false.
    m_complete = Boolean.parseBoolean(bundle.getValue(resource).toString());
  }

  private void loadNumberOfRetriesTriples(NmxField timeRangeStatus, MetaBundle bundle) 
    throws RdfException
  {
    final NmxField resource = bundle.getPartOfType(timeRangeStatus, NMX_TYPE_PROJECT_STATUS_RETRIEVAL_COUNT);
    if (resource == null) 
    {
      return;
    }
    // Value is cast to NmxNumber, matching the number that addRetrievalCountTriples writes.
    m_retrievalCount = ((NmxNumber)bundle.getValue(resource)).intValue();
  }

  private void loadDownloadedSubRangeTriples(NmxField reportIdentifier, MetaBundle bundle) 
    throws RdfException
  {
    final NmxField resourceRangesSuccess = bundle.getPartOfType(reportIdentifier, NMX_TYPE_PROJECT_STATUS_DOWNLOADED_RANGES);
    if (resourceRangesSuccess == null) 
    {
      return;
    }
    // Parsed ranges are added to whatever the set already holds rather than replacing it.
    final Set<TimeRange> setDownloadedRanges = getTimeRangeListFromString(bundle.getValue(resourceRangesSuccess).getString());
    for(final TimeRange tr : setDownloadedRanges)
    {
      getDownloadedSubRangesAsSet().add(tr);
    }
  }

  private void loadFailureSubRangeTriples(NmxField reportIdentifier, MetaBundle bundle) 
    throws RdfException
  {
    final NmxField resourceRangesFailure = bundle.getPartOfType(reportIdentifier, NMX_TYPE_PROJECT_STATUS_FAILURE_RANGES);
    if (resourceRangesFailure == null) 
    {
      return;
    }
    
    final Set<TimeRange> setFailureRanges = getTimeRangeListFromString(bundle.getValue(resourceRangesFailure).getString());
    for(final TimeRange tr : setFailureRanges)
    {
      getFailureSubRangesAsSet().add(tr);
    }
  }

  private void loadNotAvailableSubRangeTriples(NmxField reportIdentifier, MetaBundle bundle) 
    throws RdfException
  {
    final NmxField resourceRangesNA = bundle.getPartOfType(reportIdentifier, NMX_TYPE_PROJECT_STATUS_NOTAVAILABLE_RANGES);
    if (resourceRangesNA == null) 
    {
      return;
    }
    final Set<TimeRange> setNotAvailableRanges = getTimeRangeListFromString(bundle.getValue(resourceRangesNA).getString());
    for(final TimeRange tr : setNotAvailableRanges)
    {
      getNotAvailableSubRangesAsSet().add(tr);
    }
  }

  private void loadMessageTriples(NmxField project, MetaBundle bundle)
    throws MultipleValuesException
  {
    NmxField resource = bundle.getPartOfType(project, NMX_TYPE_PROJECT_STATUS_MESSAGE);
    if(resource == null)
    {
      return;
    }
    
    // Message text is taken as stored, with no length or content checks.
    m_message = bundle.getValue(resource).getString();
  }

  /**
   * Null clears the message, so addMessageTriples then writes nothing.
   */
  public void setMessage(String sMessage)
  {
    m_message = sMessage;
  }

  public String getMessage()
  {
    return m_message;
  }
  
  ////////////////////////
  // Visitable methods
  ////////////////////////
  @Override
  public void accept(ProjectStatusVisitor visitor)
  {
    // Double dispatch: the visitor's visit overload for this type handles the instance.
    visitor.visit(this);
  }
}
