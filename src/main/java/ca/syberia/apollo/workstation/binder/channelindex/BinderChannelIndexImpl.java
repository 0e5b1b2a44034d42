/*
 * Holds an in-memory index that maps each channel record to the channel groups it belongs to and,
 * for each group, the time ranges of that membership. Time queries scan this nested map. The
 * remove, merge and clear methods change it in place, mostly through BinderChannelIndexHelper.
 * Copy and decompose build new instances through createFromRawIndex, so a subclass can override
 * that method to keep its own type. Every access goes through getIndex, the one hook that supplies
 * the map.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.IndexableRecord;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.functor.FunctionT1T2TResult;
import ca.syberia.workstation.functor.PredicateT;
import ca.syberia.workstation.functor.PredicateT1T2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class BinderChannelIndexImpl implements BinderChannelIndex {
	/**
	 * Fallback reporter for the methods that take no reporter; it sends each message to the error
	 * log instead of failing.
	 */
	protected static final BinderChannelIndexReporter DEFAULT_LOGGING_REPORTER = new BinderChannelIndexReporter() {
		@Override
		public void report(String message) {
			Log.error(BinderChannelIndexImpl.class, 1, message);
		}
	};
	/**
	 * Lets the shared decomposition helper check records without knowing their type; the casts
	 * assume that both records are ChannelRecords.
	 */
	static final RecordValidator CHANNEL_RECORD_VALIDATOR= new RecordValidator(){
		@Override
		public void validate(String fullCode, IndexableRecord referenceRecord, IndexableRecord record, BinderChannelIndexReporter reporter) {
			validateRecord(fullCode, (ChannelRecord) referenceRecord, (ChannelRecord) record, reporter);
		}};


	/**
	 * Filter that passes every record, so that copy() is copyIf() with nothing left out.
	 */
	final PredicateT<ChannelRecord> m_acceptEverythingFilter= new PredicateT<ChannelRecord>() {
		@Override
		public boolean test(ChannelRecord record) {
			return true;
		}
	};

	/**
	 * Outer key is the record and inner key is the group, with the times that group applies to
	 * that record; getUnderlyingMapOfMaps hands this same map out.
	 */
	private final Map<ChannelRecord,Map<ChannelGroup, TimeRangeList>> m_index;
	private final BinderChannelIndexUpdaterParameters m_parameters;

	public BinderChannelIndexImpl(BinderChannelIndexUpdaterParameters parameters) {
		this(new HashMap<ChannelRecord,Map<ChannelGroup,TimeRangeList>>(), parameters);
	}

	/**
	 * Stores the given map itself and does not copy it, so changes made through this instance also
	 * reach whoever holds that map.
	 */
	protected BinderChannelIndexImpl(Map<ChannelRecord,Map<ChannelGroup,TimeRangeList>> index, BinderChannelIndexUpdaterParameters parameters) {
		m_index= index;
		m_parameters= parameters;
	}

	/**
	 * Factory hook used by copy and decompose; overriding it lets results come back as the
	 * subclass type.
	 */
	protected BinderChannelIndex createFromRawIndex(Map<ChannelRecord, Map<ChannelGroup, TimeRangeList>> index, BinderChannelIndexUpdaterParameters parameters) {
		return new BinderChannelIndexImpl(index, parameters);
	}

	protected RecordValidator getRecordValidator() {
		return CHANNEL_RECORD_VALIDATOR;
	}

	/**
	 * Compares sample rate, azimuth, dip and map location and reports each one that differs; it
	 * only reports and changes nothing, so the caller decides what to do next.
	 */
	static void validateRecord(String fullName, ChannelRecord referenceRecord, ChannelRecord record, BinderChannelIndexReporter reporter) {
		if (!EqualsHelper.equalsCheckingNull(referenceRecord.getSampleRate(), record.getSampleRate())) {
			reporter.report(BinderChannelIndexHelper.createChangeUnsupportedLine(fullName, "sample rate", referenceRecord.getSampleRate(), record.getSampleRate()));
		}
		if (!EqualsHelper.equalsCheckingNull(record.getAzimuth(), referenceRecord.getAzimuth())) {
			reporter.report(BinderChannelIndexHelper.createChangeUnsupportedLine(fullName, "azimuth", referenceRecord.getAzimuth(), record.getAzimuth()));
		}
		if (!EqualsHelper.equalsCheckingNull(referenceRecord.getDip(), record.getDip())) {
			reporter.report(BinderChannelIndexHelper.createChangeUnsupportedLine(fullName, "dip", referenceRecord.getDip(), record.getDip()));
		}
		if (!EqualsHelper.equalsCheckingNull(referenceRecord.getMapLocation(), record.getMapLocation())) {
			reporter.report(BinderChannelIndexHelper.createChangeUnsupportedLine(fullName, "position", referenceRecord.getMapLocation(), record.getMapLocation()));
		}
	}

	/*------------------------------------------------------------------------------------------------
	 * Public Methods
	 *------------------------------------------------------------------------------------------------*/
	@Override
	public final BinderChannelIndex copy() {
		return copyIf(m_acceptEverythingFilter);
	}

	@Override
	public final BinderChannelIndex copyIf(PredicateT<ChannelRecord> filter) {
		// BinderChannelIndexHelper.copy builds the filtered map, and the new instance shares this
		// instance's parameters.
		Map<ChannelRecord,Map<ChannelGroup, TimeRangeList>> copiedIndex = BinderChannelIndexHelper.copy(getIndex(), filter);
		return createFromRawIndex(copiedIndex, getParameters());
	}

	@Override
	public final Map<ChannelPath, BinderChannelIndex> decomposeIndex() {
		return doDecomposeIndex(DEFAULT_LOGGING_REPORTER);
	}
	@Override
	public final Map<ChannelPath,BinderChannelIndex> decomposeIndex(BinderChannelIndexReporter reporter) {
		return doDecomposeIndex(reporter);
	}

	public final Set<ChannelPath> getIndexables() {
		return doGetIndexables();
	}

	@Override
	public final ChannelRecord getRecordAssociatedWithKeyAtTime(ChannelGroup key, long whenNanos) {
		// An AtomicReference is used because the anonymous predicate cannot assign to a local
		// variable; it also leaves null when nothing matches.
		AtomicReference<ChannelRecord> found= new AtomicReference<ChannelRecord>(null);

		try {
			query(whenNanos, new PredicateT1T2<ChannelRecord, ChannelGroup>() {
				@Override
				public boolean test(ChannelRecord record, ChannelGroup group) throws Exception, InterruptedException {
					// Returning false at the first match stops query's loops; when several records
					// hold the group at that time, the first one in HashMap iteration order wins.
					boolean match= group.equals(key);
					if (match) {
						found.set(record);
						return false;
					}
					return true;
				}
			});
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns whatever was found before the interruption,
			// which may be null.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			ExceptionsHelper.expectNoCheckedExceptions(e);
		}

		return found.get();
	}

	public final BinderChannelIndex getSubIndex(ChannelPath common) {
		return doGetSubIndex(common);
	}

	public final BinderChannelIndex getSubIndex(ChannelPath common, BinderChannelIndexReporter reporter) {
		return doGetSubIndex(common, reporter);
	}

	@Override
	public final Iterable<ChannelRecord> iterateRecordsInOrder() {
		// Sorts a snapshot of the records, so later changes to the index do not affect the
		// returned list.
		List<ChannelRecord> orderedRecords= new ArrayList<ChannelRecord>(this.getIndex().keySet());
		Collections.sort(orderedRecords, new ChannelRecordComparator());
		return orderedRecords;
	}

	@Override
	public final Set<ChannelRecord> recordSet() {
		// A read-only live view: it reflects later changes to the index but cannot be used to
		// change it.
		return Collections.unmodifiableSet(this.getIndex().keySet());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof BinderChannelIndexImpl)) {
			return false;
		}

		BinderChannelIndexImpl that= (BinderChannelIndexImpl) obj;

		// Only the index maps are compared, so two instances with different parameters can still
		// be equal; hashCode uses the same map, which keeps the two consistent.
		return that.getIndex().equals(this.getIndex());
	}

	@Override
	public int hashCode() {
		return this.getIndex().hashCode();
	}

	@Override
	public String toString() {
		return getIndex().toString();
	}

	Map<ChannelRecord,Map<ChannelGroup,TimeRangeList>> getUnderlyingMapOfMaps() {
		return getIndex();
	}

	@Override
	public BinderChannelIndexUpdaterParameters getParameters() {
		return m_parameters;
	}

	@Override
	public boolean containsRecord(ChannelRecord record) {
		return getIndex().containsKey(record);
	}

	@Override
	public boolean isEmpty() {
		return getIndex().isEmpty();
	}

	@Override
	public int size() {
		return getIndex().size();
	}

	@Override
	public void query(long queryTimeNanos, PredicateT1T2<ChannelRecord, ChannelGroup> closure) throws InterruptedException, Exception {
		boolean wantMoreItems= true;

		for (Map.Entry<ChannelRecord, Map<ChannelGroup, TimeRangeList>> indexEntry: getIndex().entrySet()) {
			// Both loops check the flag, so a stop requested inside the inner loop also ends the
			// outer one.
			if (!wantMoreItems) {
				break;
			}

			ChannelRecord record= indexEntry.getKey();
			Map<ChannelGroup, TimeRangeList> keysToLongRangeLists= indexEntry.getValue();

			for (Map.Entry<ChannelGroup, TimeRangeList> innerMapEntry : keysToLongRangeLists.entrySet()) {
				if (!wantMoreItems) {
					break;
				}

				ChannelGroup key= innerMapEntry.getKey();
				TimeRangeList longRangeList= innerMapEntry.getValue();

				if (longRangeList.contains(queryTimeNanos)) {
					wantMoreItems= closure.test(record, key);
				}
			}
		}
	}

	@Override
	public boolean doesKeyAssociationExistAtTime(ChannelGroup key, long whenNanos) {
		return getRecordAssociatedWithKeyAtTime(key, whenNanos) != null;
	}

	@Override
	public ChannelGroup getKeyAssociatedWithRecordAtTime(ChannelRecord record, long whenNanos) {
		// Returns null when the record is unknown or when no group's ranges contain the time;
		// otherwise it returns the first group found in the inner map's iteration order.
		Map<ChannelGroup, TimeRangeList> map= getIndex().get(record);
		if (map == null) {
			return null;
		}

		for (Map.Entry<ChannelGroup, TimeRangeList> entry: map.entrySet()) {
			if (entry.getValue().contains(whenNanos)) {
				return entry.getKey();
			}
		}

		return null;
	}

	@Override
	public void query(ChannelGroup keyToFind, TimeRange timeRangeToFind, FunctionT1T2TResult<ChannelRecord,TimeRange,Boolean> perResultFunctor) throws InterruptedException, Exception {
		boolean wantMoreItems= true;

		for (Map.Entry<ChannelRecord, Map<ChannelGroup, TimeRangeList>> indexEntry: getIndex().entrySet()) {
			if (!wantMoreItems) {
				break;
			}

			ChannelRecord record= indexEntry.getKey();
			Map<ChannelGroup, TimeRangeList> keysToLongRangeLists= indexEntry.getValue();

			for (Map.Entry<ChannelGroup, TimeRangeList> innerMapEntry : keysToLongRangeLists.entrySet()) {
				if (!wantMoreItems) {
					break;
				}

				ChannelGroup key= innerMapEntry.getKey();

				if (key.equals(keyToFind)) {
					TimeRangeList longRangeList= innerMapEntry.getValue();
					wantMoreItems= BinderChannelIndexHelper.identifySubRanges(longRangeList, timeRangeToFind, record, perResultFunctor);
				}
			}
		}
	}

	@Override
	public Set<ChannelGroup> keySet() {
		// Collects the union of groups across all records into a new set, so a group shared by two
		// records appears only once.
		Set<ChannelGroup> allKeys= new HashSet<ChannelGroup>();
		for (Map.Entry<ChannelRecord, Map<ChannelGroup, TimeRangeList>> indexEntry: getIndex().entrySet()) {
			allKeys.addAll(indexEntry.getValue().keySet());
		}
		return allKeys;
	}

	@Override
	public Map<ChannelGroup, TimeRangeList> getEntriesForRecord(ChannelRecord record) {
		Map<ChannelGroup, TimeRangeList> map= getIndex().get(record);
		// Gives a read-only view rather than a copy, and null, not an empty map, when the record
		// is absent.
		return map == null ? null : Collections.unmodifiableMap(map);
	}

	@Override
	public TimeRangeList getTimeRangesOfKey(ChannelGroup key) {
		// Adds the key's ranges from every record into one new list; for example, record A with
		// [0,10] and record B with [5,20] both give their range to the result, and
		// TimeRangeList.add decides how overlaps are combined.
		TimeRangeList result= new TimeRangeList();

		for (ChannelRecord record: getIndex().keySet()) {
			TimeRangeList longRangeList= getIndex().get(record).get(key);

			if (longRangeList == null) {
				continue;
			}

			for (TimeRange timeRange: longRangeList) {
				result.add(timeRange);
			}
		}

		return result;
	}

	private BinderChannelIndexImpl doGetSubIndex(ChannelPath common) {
		// Decomposes the whole index on every call and returns null when no part has this path;
		// the cast relies on createFromRawIndex producing a BinderChannelIndexImpl.
		Map<ChannelPath,BinderChannelIndex> decomposedIndex= doDecomposeIndex(DEFAULT_LOGGING_REPORTER);
		return (BinderChannelIndexImpl) decomposedIndex.get(common);
	}

	protected final BinderChannelIndex doGetSubIndex(ChannelPath common, BinderChannelIndexReporter reporter) {
		return doDecomposeIndex(reporter).get(common);
	}

	protected final Set<ChannelPath> doGetIndexables() {
		// One entry per distinct indexable, so records that share an indexable count once.
		Set<ChannelPath> result= new HashSet<ChannelPath>();
		for (ChannelRecord record: getIndex().keySet()) {
			result.add(record.getIndexable());
		}
		return result;
	}

	protected final Map<ChannelPath,BinderChannelIndex> doDecomposeIndex(BinderChannelIndexReporter reporter) {
		// The helper splits the records by ChannelPath and runs each record through
		// getRecordValidator, sending any differences it finds to the reporter.
		Map<ChannelPath, Map<ChannelRecord, Map<ChannelGroup, TimeRangeList>>> rawIndexMap= BinderChannelIndexHelper.decomposeIndex(this.getIndex(), reporter, getRecordValidator());

		Map<ChannelPath,BinderChannelIndex> result= new HashMap<ChannelPath,BinderChannelIndex>();

		for (Map.Entry<ChannelPath, Map<ChannelRecord, Map<ChannelGroup, TimeRangeList>>> rawEntry: rawIndexMap.entrySet()) {
			ChannelPath channelPath= rawEntry.getKey();
			Map<ChannelRecord, Map<ChannelGroup, TimeRangeList>> rawIndex= rawEntry.getValue();

			// Each part becomes its own instance with the same parameters as this one.
			result.put(channelPath, createFromRawIndex(rawIndex, getParameters()));
		}

		return result;
	}

	protected final BinderChannelIndex doCopyIf(PredicateT<ChannelRecord> filter) {
		Map<ChannelRecord,Map<ChannelGroup, TimeRangeList>> copiedIndex= BinderChannelIndexHelper.copy(getIndex(), filter);
		return createFromRawIndex(copiedIndex, getParameters());
	}

	/*------------------------------------------------------------------------------------------------
	 * Remove Methods that modify the index in place
	 *------------------------------------------------------------------------------------------------*/
	@Override
	public void removeGoneAvailabilites(Map<ChannelGroup, TimeRangeList> currentAvailabilitiesForKeys, Map<ChannelGroup, TimeRangeList> lastAvailabilitiesForKeys) {
		// This method and the removal methods after it change this instance's map directly rather
		// than returning a new index.
		BinderChannelIndexHelper.removeGoneAvailabilites(currentAvailabilitiesForKeys, lastAvailabilitiesForKeys, getIndex());
	}

	@Override
	public void removeGoneKeys(Map<ChannelGroup, TimeRangeList> currentAvailabilitiesForKeys, Map<ChannelGroup, TimeRangeList> lastAvailabilitiesForKeys) {
		BinderChannelIndexHelper.removeGoneKeys(currentAvailabilitiesForKeys, lastAvailabilitiesForKeys, getIndex());
	}

	@Override
	public void removeEmptyRecordEntries() {
		// Removing time ranges or keys can leave records with no entries; this call drops those
		// records.
		BinderChannelIndexHelper.removeEmptyRecordEntries(getIndex());
	}

	@Override
	public void removeTimeRanges(TimeRangeList goneTimeRanges, ChannelGroup key) {
		BinderChannelIndexHelper.removeTimeRangesFromRecordIndex(goneTimeRanges, key, getIndex());
	}

	@Override
	public void removeKeys(Set<ChannelGroup> goneKeys) {
		BinderChannelIndexHelper.removeKeysFromRecordIndex(goneKeys, getIndex());
	}

	@Override
	public Map<ChannelGroup, TimeRangeList> getAvailability() {
		return BinderChannelIndexHelper.getAvailabilityFromRecordIndex(getIndex());
	}

	@Override
	public void mergeKeyDuringTimeForRecord(ChannelRecord record, ChannelGroup key, TimeRange validMapTimeRange) {
		// Adds the group to the record over the given time range in this map, through the helper.
		BinderChannelIndexHelper.mergeKeyDuringTimeForRecord(record, key, validMapTimeRange, getIndex());
	}

	@Override
	public void clear() {
		getIndex().clear();
	}

	@Override
	public String prettyPrint() {
		StringBuilder builder= new StringBuilder();

		List<ChannelPath> indexables= new ArrayList<ChannelPath>(doGetIndexables());
		// Sorting by indexable name, and then sorting groups by toString, keeps the output stable
		// apart from record order, which follows set iteration.
		Collections.sort(indexables, new Comparator<ChannelPath>() {
			@Override
			public int compare(ChannelPath o1, ChannelPath o2) {
				return o1.getIndexableName().compareTo(o2.getIndexableName());
			}
		});

		for (ChannelPath indexable: indexables) {
			builder.append(indexable.getIndexableName());
			builder.append("\n");

			// Each call decomposes the whole index again, and any validation messages go to the
			// default logging reporter.
			BinderChannelIndexImpl subIndex= doGetSubIndex(indexable);

			for (ChannelRecord record: subIndex.recordSet()) {
				builder.append("\t" + record.toString());
				builder.append("\n");

				Map<ChannelGroup,TimeRangeList> entriesForRecord= subIndex.getEntriesForRecord(record);

				List<ChannelGroup> keySet= new ArrayList<ChannelGroup>(entriesForRecord.keySet());

				Collections.sort(keySet, new Comparator<ChannelGroup>() {

					@Override
					public int compare(ChannelGroup o1, ChannelGroup o2) {
						return o1.toString().compareTo(o2.toString());
					}
				});

				for (ChannelGroup key: keySet) {
					builder.append("\t\t" + key.toString() + ""+ entriesForRecord.get(key).toString());
					builder.append("\n");
				}
			}

			builder.append("\n");
		}

		return builder.toString();
	}

	/*------------------------------------------------------------------------------------------------
	 * Helper Methods
	 *------------------------------------------------------------------------------------------------*/
	protected Map<ChannelRecord,Map<ChannelGroup,TimeRangeList>> getIndex() {
		return m_index;
	}
}
