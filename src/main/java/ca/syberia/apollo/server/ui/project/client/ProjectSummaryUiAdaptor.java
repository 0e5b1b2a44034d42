/*
 * Carries one project's summary from server to GWT client as a serializable value object:
 * identity, type, status, date-time values held as strings, retrieval percentages, scheduling
 * state, file interval and data window. It is filled once through a constructor and then only read
 * through getters. There are no setters, though the package-private fields can be written by code
 * in the same package. The two-argument constructor builds a placeholder for a project not yet
 * saved, which isNewProject recognises by its null id.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ProjectSummaryUiAdaptor implements IsSerializable{

	/**
	 * Last-run text the two-argument constructor assigns, since a project that has never been
	 * saved cannot have run.
	 */
	public static final String LAST_RUN_TIME_NEVER = "Never";
	
    String m_projectId;
    String m_projectName;
    String m_projectType;
	String m_creationDateTime;
	String m_modificationDateTime;
	String m_projectStatus;
	int m_percentAvailableOfRequested;
	int m_percentRetrievedOfAvailable;
 
	String m_lastRunDateTime;
	boolean m_isManualProject;
	boolean m_scheduleEnabled;
	String m_nextRunDateTime;
	
	int m_fileIntervalSecs;
	String m_dataStartTime;
	String m_dataEndTime;
	
	int m_numDiscreteEvents;

	// for Gwt serialization
	public ProjectSummaryUiAdaptor()
    {
    	
    }


	/**
	 * Copies each argument straight into its field with no checks, so nulls and out-of-range
	 * percentages pass through unchanged; note that lastRunTime fills m_lastRunDateTime.
	 */
	public ProjectSummaryUiAdaptor( 
						String projectId,
				        String projectName,
				        String projectType,
						String creationDateTime,
						String modificationDateTime,
						String projectStatus,
						int percentAvailableOfRequested,
						int percentRetrievedOfAvailable,
						String lastRunTime, 
						boolean isManualProject,
						boolean isScheduleEnabled 	,
						String nextRunDateTime,
						int fileIntervalSecs,
						String dataStartTime, 

						String dataEndTime,
						int numDiscreteEvents
			)
	{
		m_projectId = projectId;
		m_projectName = projectName;
		m_projectType = projectType;

		m_creationDateTime = creationDateTime;
		m_modificationDateTime = modificationDateTime;
		m_projectStatus = projectStatus;
		
		m_percentAvailableOfRequested = percentAvailableOfRequested;
		m_percentRetrievedOfAvailable = percentRetrievedOfAvailable;
		
		m_lastRunDateTime = lastRunTime;
		m_isManualProject = isManualProject;
		m_scheduleEnabled = isScheduleEnabled;
		m_nextRunDateTime = nextRunDateTime;
		
		m_fileIntervalSecs = fileIntervalSecs;
		m_dataStartTime = dataStartTime;
		
		m_dataEndTime = dataEndTime;
		m_numDiscreteEvents = numDiscreteEvents;
	}
	
	/**
	 * Leaves the id null, so isNewProject returns true; numeric fields stay 0, flags false and the
	 * other strings null.
	 */
	public ProjectSummaryUiAdaptor(String projectName, String projectType)
	{
		m_projectName = projectName;
		m_projectType = projectType;

		m_lastRunDateTime = LAST_RUN_TIME_NEVER;
	}
	

	
	public String getProjectId() {
		return m_projectId;
	}
	public String getProjectName() {
		return m_projectName;
	}
	public String getProjectType() {
		return m_projectType;
	}
	
	public String getProjectStatus() {
		return m_projectStatus;
	}
	
	public String getLastRunDateTime() {
		return m_lastRunDateTime;
	}

	public String getNextRunDateTime() {
		return m_nextRunDateTime;
	}

	public boolean isManualProject() {
		return m_isManualProject;
	}

	public boolean isScheduleEnabled() {
		return m_scheduleEnabled;
	}

	public int getPercentAvailableOfRequested() {
		return m_percentAvailableOfRequested;
	}

	public int getPercentRetrievedOfAvailable() {
		return m_percentRetrievedOfAvailable;
	}

	/**
	 * A null id is the only test, so an object from the full constructor given a null id also
	 * counts as new.
	 */
	public boolean isNewProject() {
		return getProjectId() == null;
	}



	public String getCreationDateTime() {
		return m_creationDateTime;
	}

	public int getFileIntervalSecs() {
		return m_fileIntervalSecs;
	}



	public String getModificationDateTime() {
		return m_modificationDateTime;
	}


	public String getDataStartDateTime() {
		return m_dataStartTime;
	}
	public String getDataEndDateTime() {
		return m_dataEndTime;
	}
	
	public int getNumDiscreteEvents() {
		return m_numDiscreteEvents;
	}

	
}
