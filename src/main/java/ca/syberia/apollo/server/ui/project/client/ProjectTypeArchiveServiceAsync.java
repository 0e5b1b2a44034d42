/*
 * GWT client-side twin of ProjectTypeArchiveService: each call mirrors a synchronous method,
 * returns at once, and delivers its result or failure to the trailing AsyncCallback.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProjectTypeArchiveServiceAsync {

    /**
     * On success the callback receives an ArchiveProjectUiAdapter.
     */
    void getArchiveSettings( AsyncCallback callback);

    //
    // time and interval
    //
    
    void setStartTimePTA (String startTime, AsyncCallback callback);
    void setFileIntervalSecsPTA(int fileIntervalSecs, AsyncCallback callback);
    //
    // scheduling
    //

    /**
     * change to manual operation; the callback receives whether it was successful
     */
    void setManualOperation(AsyncCallback callback);


    void setRegularIntervalSecs (int intervalSecs, AsyncCallback callback);

    void setDaysOfWeek(boolean[] daysOfWeek, AsyncCallback callback);
    void setHourOfDay(int hourOfDay, AsyncCallback callback);
    void setMinute(int minute, AsyncCallback callback);

    /**
     * Sends days, hour and minute in one round trip instead of three separate calls.
     */
    void setEntireWeeklySchedule(boolean[] daysOfWeek, int hourOfDay, int minute, AsyncCallback callback);

}
