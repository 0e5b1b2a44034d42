/*
 * Reads and edits the settings of the archive-type project returned by getProject(), converting
 * between stored nanoseconds and the client's seconds and ISO 8601 strings. The schedule takes one
 * of three forms: manual, a fixed frequency, or weekly days with a specific time.
 * getArchiveSettings picks the adapter constructor that matches the form. Most setters replace the
 * SchedulingInfo with a new object, while setManualOperation calls setManual on the existing one.
 * The day, hour and minute setters copy the untouched parts from the current schedule, so they
 * need it to be a weekly, specific-time schedule already.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.ProjectTypeArchive;
import ca.syberia.apollo.server.scheduling.DayOfWeek;
import ca.syberia.apollo.server.scheduling.DayScheduleType;
import ca.syberia.apollo.server.scheduling.DaysOfWeek;
import ca.syberia.apollo.server.scheduling.SchedulingInfo;
import ca.syberia.apollo.server.scheduling.SpecificFrequency;
import ca.syberia.apollo.server.scheduling.SpecificTime;
import ca.syberia.apollo.server.scheduling.TimeSchedule;
import ca.syberia.apollo.server.scheduling.TimeScheduleType;
import ca.syberia.apollo.server.ui.project.client.ArchiveProjectUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ProjectTypeArchiveService;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import com.google.gwt.user.client.rpc.SerializableException;

import java.util.HashSet;
import java.util.Set;

public class ProjectTypeArchiveServiceImpl extends ProjectGeneralServiceImpl implements ProjectTypeArchiveService {

	@Override
	public ArchiveProjectUiAdapter getArchiveSettings() {
		// The current project must be a ProjectTypeArchive, or the cast throws; every method in
		// this class relies on that.
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		
		String startTime;
		int fileIntervalSecs;
		int archiveFrequencyS;
		boolean[] days;
		int hour;
		int minute;
		
		startTime        = DateFormats.getISO8601NoZone().formatNanos(project.getStartTimeNanos());
		// Integer division truncates, so 1,500,000,000 ns becomes 1 second.
		fileIntervalSecs = (int) (project.getFileIntervalNanos() / 1000000000L);
		
		SchedulingInfo si = project.getSchedulingInfo();
		
		// Manual is checked first. Anything that is neither manual nor a specific frequency is
		// treated as weekly, with DaysOfWeek and SpecificTime casts.
		if (si.isManual()) {
			return new ArchiveProjectUiAdapter(startTime, fileIntervalSecs);
		} else if (si.getTimeScheduleType() == TimeScheduleType.SPECIFIC_FREQUENCY) {
			archiveFrequencyS = ((SpecificFrequency)project.getSchedulingInfo().getTimeSchedule()).getFrequencyInSeconds();
			return new ArchiveProjectUiAdapter(startTime, fileIntervalSecs, archiveFrequencyS);
		} else {
			days = ((DaysOfWeek)project.getSchedulingInfo().getDaySchedule()).getDaysOfWeekAsMap();
			hour = ((SpecificTime)project.getSchedulingInfo().getTimeSchedule()).getHourOfDay();
			minute = ((SpecificTime)project.getSchedulingInfo().getTimeSchedule()).getMinute();
			return new ArchiveProjectUiAdapter(startTime, fileIntervalSecs, days, hour, minute);
		}
	}
	
	@Override
	public boolean setStartTimePTA(String startTime) {
		try {
			DateFormatter Iso8601NoZone = DateFormats.getISO8601NoZone();
			// The catch covers the whole block, so a parse failure or a wrong project type both
			// return false. A failed parse leaves the project unchanged.
			long startTimeMillis = Iso8601NoZone.parseToMillis(startTime);
			ProjectTypeArchive project = (ProjectTypeArchive) getProject();
			// Converts milliseconds to nanoseconds, so 1,000 ms becomes 1,000,000,000 ns.
			project.setStartTimeNanos(startTimeMillis * 1000000L);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public void setFileIntervalSecsPTA(int fileIntervalSecs) {
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		// Casting to long before multiplying keeps large values exact. For example, 3600 s gives
		// 3,600,000,000,000 ns, which is far beyond the int range.
		project.setFileIntervalNanos((long) fileIntervalSecs * 1000000000L);
	}
	
	@Override
	public boolean setManualOperation() {
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		project.getSchedulingInfo().setManual();
		return true;
	}
	
	@Override
	public boolean setRegularIntervalSecs(int regularIntervalSecs) {
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		// Replaces the whole schedule, so any weekly days and time of day are dropped.
		project.setSchedulingInfo(new SchedulingInfo(new SpecificFrequency(regularIntervalSecs)));
		return true;
	}
	
	@Override
	public boolean setDaysOfWeek(boolean[] dow) throws SerializableException {
		// The array must hold exactly 7 flags, index 0 for Sunday through index 6 for Saturday. If
		// every flag is false, an empty day set is stored.
		if (dow.length != 7) throw new SerializableException("Weekly schedule must contain 7 days");
		Set<DayOfWeek> scheduledDaysOfWeek = new HashSet<DayOfWeek>();
		if (dow[0]) scheduledDaysOfWeek.add(DayOfWeek.SUNDAY);
		if (dow[1]) scheduledDaysOfWeek.add(DayOfWeek.MONDAY);
		if (dow[2]) scheduledDaysOfWeek.add(DayOfWeek.TUESDAY);
		if (dow[3]) scheduledDaysOfWeek.add(DayOfWeek.WEDNESDAY);
		if (dow[4]) scheduledDaysOfWeek.add(DayOfWeek.THURSDAY);
		if (dow[5]) scheduledDaysOfWeek.add(DayOfWeek.FRIDAY);
		if (dow[6]) scheduledDaysOfWeek.add(DayOfWeek.SATURDAY);
		DaysOfWeek daysOfWeek = new DaysOfWeek(scheduledDaysOfWeek);
		
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		// Keeps the current time of day. Unlike setHourOfDay and setMinute, there is no
		// schedule-type check, so the cast alone requires the current time schedule to be a
		// SpecificTime.
		TimeSchedule timeSchedule = project.getSchedulingInfo().getTimeSchedule();
		int hourOfDay = ((SpecificTime) timeSchedule).getHourOfDay();
		int minute    = ((SpecificTime) timeSchedule).getMinute();
		SpecificTime specificTime = new SpecificTime(hourOfDay, minute);
		project.setSchedulingInfo(new SchedulingInfo(specificTime, daysOfWeek));
		return true;
	}
	
	@Override
	public boolean setHourOfDay(int hour) throws SerializableException {
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		
		// A non-weekly schedule is rejected with a SerializableException, which reaches the client
		// as an error.
		if (project.getSchedulingInfo().getDayScheduleType() != DayScheduleType.DAYS_OF_WEEK) throw new SerializableException("Schedule is not a Weekly type");
		
		int minute = ((SpecificTime) project.getSchedulingInfo().getTimeSchedule()).getMinute();
		SpecificTime specificTime = new SpecificTime(hour, minute);
		// The current days are carried over unchanged into the new schedule.
		Set<DayOfWeek> scheduledDaysOfWeek = ((DaysOfWeek) project.getSchedulingInfo().getDaySchedule()).getDaysOfWeek();
		DaysOfWeek daysOfWeek = new DaysOfWeek(scheduledDaysOfWeek);
		project.setSchedulingInfo(new SchedulingInfo(specificTime, daysOfWeek));
		return true;
	}
	
	@Override
	public boolean setMinute(int minute) throws SerializableException {
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		
		if (project.getSchedulingInfo().getDayScheduleType() != DayScheduleType.DAYS_OF_WEEK) throw new SerializableException("Schedule is not a Weekly type");
		
		int hourOfDay = ((SpecificTime) project.getSchedulingInfo().getTimeSchedule()).getHourOfDay();
		SpecificTime specificTime = new SpecificTime(hourOfDay, minute);
		Set<DayOfWeek> scheduledDaysOfWeek = ((DaysOfWeek) project.getSchedulingInfo().getDaySchedule()).getDaysOfWeek();
		DaysOfWeek daysOfWeek = new DaysOfWeek(scheduledDaysOfWeek);
		project.setSchedulingInfo(new SchedulingInfo(specificTime, daysOfWeek));
		return true;
	}
	
	@Override
	public boolean setEntireWeeklySchedule(boolean[] dow, int hourOfDay, int minute) throws SerializableException {
		if (dow.length != 7) throw new SerializableException("Weekly schedule must contain 7 days");
		
		Set<DayOfWeek> scheduledDaysOfWeek = new HashSet<DayOfWeek>();
		if (dow[0]) scheduledDaysOfWeek.add(DayOfWeek.SUNDAY);
		if (dow[1]) scheduledDaysOfWeek.add(DayOfWeek.MONDAY);
		if (dow[2]) scheduledDaysOfWeek.add(DayOfWeek.TUESDAY);
		if (dow[3]) scheduledDaysOfWeek.add(DayOfWeek.WEDNESDAY);
		if (dow[4]) scheduledDaysOfWeek.add(DayOfWeek.THURSDAY);
		if (dow[5]) scheduledDaysOfWeek.add(DayOfWeek.FRIDAY);
		if (dow[6]) scheduledDaysOfWeek.add(DayOfWeek.SATURDAY);
		DaysOfWeek daysOfWeek = new DaysOfWeek(scheduledDaysOfWeek);
		
		// The schedule is built only from the arguments, so this works whatever form the current
		// schedule has, including manual or frequency.
		SpecificTime specificTime = new SpecificTime(hourOfDay, minute);
		
		SchedulingInfo schedulingInfo = new SchedulingInfo(specificTime, daysOfWeek);
		
		ProjectTypeArchive project = (ProjectTypeArchive) getProject();
		project.setSchedulingInfo(schedulingInfo);
		return true;
	}
}
