package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializableException;

/**
 *  server side API for rpc calls for the archive project type
 */
public interface ProjectTypeArchiveService extends RemoteService {

    public static String relativeURL = "projectTypeArchiveService";

    
    ArchiveProjectUiAdapter getArchiveSettings();
    
    //
    // time and interval
    //
    
    boolean setStartTimePTA (String startTime);
    void setFileIntervalSecsPTA(int fileIntervalSecs);
    //
    // scheduling
    //

    /**
     * change to manual operation
     *  @return whether successful
     */
    boolean setManualOperation();


    boolean setRegularIntervalSecs (int intervalSecs);

    /**
     * SerializableException is a checked exception that GWT carries back to the client, where it
     * reaches the callback's onFailure.
     */
    boolean setDaysOfWeek(boolean[] daysOfWeek) throws SerializableException;
    boolean setHourOfDay(int hourOfDay) throws SerializableException;
    boolean setMinute(int minute) throws SerializableException;

    /**
     * Sets days, hour and minute in one call instead of three separate round trips.
     */
    boolean setEntireWeeklySchedule(boolean[] daysOfWeek, int hourOfDay, int minute)
				throws SerializableException;

}
