/*
 * Turns a project's per-channel retrieval status into arrays of UI adapter objects for the client.
 * Both public methods take their channel keys from the downloaded-percentage map.
 * buildChannelNameMap turns each key into a display name through the project's SCNL table, or into
 * the key's own string when the table has no entry, and returns the names sorted along with a
 * name-to-key map. Output is therefore ordered and looked up by display name. getChannelStatusList
 * pairs the two percentage maps for each channel, while getChannelDetailsList flattens one
 * channel's downloaded, not-available and failed time ranges into rows sorted by time.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.project.ProjectRegistryException;
import ca.syberia.apollo.server.project.ProjectRegistryFinder;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.status.ChannelStatusDetails;
import ca.syberia.apollo.server.status.ProjectStatusServiceFinder;
import ca.syberia.apollo.server.status.TimeRangeDetail;
import ca.syberia.apollo.server.ui.project.client.ChannelDetailsUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ChannelStatusUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ProjectStatusService;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectStatusServiceImpl extends ProjectGeneralServiceImpl implements ProjectStatusService {

	@Override
	public ChannelStatusUiAdapter[] getChannelStatusList(String sProjectId) {
		NmxField projectId			= NmxFieldFactory.load(sProjectId);
		Map<NmxField, Integer> percentAvailableDataByChannel  = ProjectStatusServiceFinder.get().getPercentAvailableOfRequestedDataByChannel(projectId);
		Map<NmxField, Integer> percentDownloadedDataByChannel = ProjectStatusServiceFinder.get().getPercentDownloadedOfAvailableDataByChannel(projectId);
		
		// Only channels present in the downloaded map are listed. The available map needs an entry
		// for each of them, because its Integer is unboxed into an int in the loop.
		Set<NmxField> channelFields = percentDownloadedDataByChannel.keySet();
		List<String> channelNames	= new ArrayList<String>();
		Map<String, NmxField> channelNameMap = new HashMap<String, NmxField>();
		// Fills channelNames in sorted order and channelNameMap with the matching keys. If the
		// project cannot be loaded, both stay empty and the result is an empty array.
		buildChannelNameMap(projectId, channelFields, channelNames, channelNameMap);
		
		List<ChannelStatusUiAdapter> result = new ArrayList<ChannelStatusUiAdapter>();
		String sChannelName;
		NmxField channelField;
		int percentDownloaded;
		int percentAvailable;
		ChannelStatusUiAdapter channelStatusAdapter;
		// Walking the sorted names makes the returned array sorted by display name. If two keys
		// share a display name, the map keeps only the later key, so both rows carry that key's
		// percentages.
		for (Iterator<String> i = channelNames.iterator(); i.hasNext(); ) {
			sChannelName	   = i.next();
			channelField	   = channelNameMap.get(sChannelName);
			percentDownloaded  = percentDownloadedDataByChannel.get(channelField);
			percentAvailable   = percentAvailableDataByChannel.get(channelField);
			channelStatusAdapter = new ChannelStatusUiAdapter(sChannelName, percentDownloaded, percentAvailable);
			result.add(channelStatusAdapter);
		}
		return result.toArray(new ChannelStatusUiAdapter[result.size()]);
	}
	
	/**
	 * Fills the caller's names list and name-to-key map as outputs. If the registry lookup fails,
	 * it logs the error and returns with both outputs left empty.
	 */
	private void buildChannelNameMap(NmxField projectId, Set<NmxField> states, List<String> names, Map<String, NmxField> nameStateMap) {
		ProjectSpec projectSpec;
		String name;
		try {
			projectSpec = ProjectRegistryFinder.get().getProjectById(projectId);
		} catch (ProjectRegistryException e) {
			Log.error(this, 5, "Cannot get Project", e);
			return;
		}
		ScnlTable scnlTable = projectSpec.getScnlTable();
		
		for (Iterator<NmxField> i = states.iterator(); i.hasNext(); ) {
			NmxField channelState = i.next();
			// A null result means the table has no name for this channel, so the key's own string
			// is used as the display name.
			ChannelMapItem scnl = scnlTable.get(channelState);
			if (scnl == null) {
				name = channelState.toString();
			} else {
				name = scnl.toString();
			}
			names.add(name);
			nameStateMap.put(name, channelState);
		}
		// Sorting is plain String order, so "CN.ABC..HHZ" comes before "CN.XYZ..HHZ".
		Collections.sort(names);
	}

	@Override
	public ChannelDetailsUiAdapter[] getChannelDetailsList(String sProjectId, String sChannelName) {
		NmxField projectId = NmxFieldFactory.load(sProjectId);
		Map<NmxField, Integer> percentDownloadedDataByChannel = ProjectStatusServiceFinder.get().getPercentDownloadedOfAvailableDataByChannel(projectId);
		List<String> channelNameList = new ArrayList<String>();
		Map<String, NmxField> channelNameMap = new HashMap<String, NmxField>();
		
		buildChannelNameMap(projectId, percentDownloadedDataByChannel.keySet(), channelNameList, channelNameMap);
		// This is null when no channel currently resolves to the requested display name. The null
		// branch below then reports the name that was passed in.
		NmxField channelField = channelNameMap.get(sChannelName);
		
		// The maximum is used below to compute how many attempts remain for each not-available or
		// failed range.
		int maxNumRetrievalsPerHour = ApplicationConfigurationServiceFinder.get().getMaxRetrievals();
		ChannelStatusDetails channelStatusDetails = ProjectStatusServiceFinder.get().getChannelStatusDetails(projectId).get(channelField);
		
		List<ChannelDetailsUiAdapter> result = new ArrayList<ChannelDetailsUiAdapter>();
		// An unknown channel, or one with no status details, yields an empty array after logging
		// rather than an exception.
		if (channelStatusDetails == null) {
			Log.error(this, 6, "No channel details in status available for channel " + (channelField == null ? sChannelName : channelField.getString()));
			return result.toArray(new ChannelDetailsUiAdapter[result.size()]);
		}
		
		// Range bounds are stored in nanoseconds and converted to milliseconds before formatting.
		DateFormatter formatter = DateFormats.getISO8601WithMillis();
		String startTime, endTime;
		for (Iterator<TimeRange> i = channelStatusDetails.getDownloadedRanges().iterator(); i.hasNext(); ) {
			TimeRange timeRange = i.next();
			startTime = formatter.format(Time.nanosToMillis(timeRange.getStart()));
			endTime	  = formatter.format(Time.nanosToMillis(timeRange.getEnd()));
			// Downloaded rows have no key, no failure reason and -1 in the attempts column. The
			// two kinds of row below compute their attempts value instead.
			result.add(new ChannelDetailsUiAdapter(startTime, endTime, "", "Success", "", -1));
		}
		
		TimeRangeDetail timeRangeDetail;
		TimeRange timeRange;
		// Each map key is copied into the third column of every row built from its list.
		for (Iterator<Map.Entry<String, List<TimeRangeDetail>>> i = channelStatusDetails.getNotAvailableRanges().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String, List<TimeRangeDetail>> channelNotAvailableDetails = i.next();
			for (Iterator<TimeRangeDetail> j = channelNotAvailableDetails.getValue().iterator(); j.hasNext(); ) {
				timeRangeDetail = j.next();
				timeRange = timeRangeDetail.getTimeRange();
				startTime = formatter.format(Time.nanosToMillis(timeRange.getStart()));
				endTime   = formatter.format(Time.nanosToMillis(timeRange.getEnd()));
				// The last argument is max minus attempts made. For example, a maximum of 5 with 2
				// attempts gives 3, and it goes negative if attempts exceed the maximum.
				result.add(new ChannelDetailsUiAdapter(startTime, 
													   endTime,
													   channelNotAvailableDetails.getKey(), 
													   "Not Available", 
													   "",
													   maxNumRetrievalsPerHour - timeRangeDetail.getNumRetrievalAttempts()));
			}
		}
		
		for (Iterator<Map.Entry<String, List<TimeRangeDetail>>> i = channelStatusDetails.getFailureRanges().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String, List<TimeRangeDetail>> failureDetails = i.next();
			for (Iterator<TimeRangeDetail> j = failureDetails.getValue().iterator(); j.hasNext(); ) {
				timeRangeDetail = j.next();
				timeRange = timeRangeDetail.getTimeRange();
				startTime = formatter.format(Time.nanosToMillis(timeRange.getStart()));
				endTime   = formatter.format(Time.nanosToMillis(timeRange.getEnd()));
				result.add(new ChannelDetailsUiAdapter(startTime,
													   endTime,
													   failureDetails.getKey(),
													   "Failed",
													   timeRangeDetail.getFailureReason(),
													   maxNumRetrievalsPerHour - timeRangeDetail.getNumRetrievalAttempts()));
			}
		}
		
		// The formatted strings are compared rather than the raw times. Same-format ISO 8601
		// strings sort lexically in time order, so rows go by start time and then end time.
		// Collections.sort is stable, so fully tied rows keep their build order: downloaded, then
		// not available, then failed.
		Collections.sort(result, new Comparator<ChannelDetailsUiAdapter>() {
			@Override
			public int compare(ChannelDetailsUiAdapter left, ChannelDetailsUiAdapter right) {
				if (left.getStartTime().compareTo(right.getStartTime()) < 0) {
					return -1;
				} else if (left.getStartTime().compareTo(right.getStartTime()) > 0) {
					return 1;
				}
				return left.getEndTime().compareTo(right.getEndTime());
			}
		});
		
		return result.toArray(new ChannelDetailsUiAdapter[result.size()]);
	}
}
