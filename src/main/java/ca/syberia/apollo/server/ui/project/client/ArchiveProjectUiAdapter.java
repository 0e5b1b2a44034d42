/*
 * Serializable record of how an archive project is scheduled, in one of three forms chosen by
 * constructor: a regular repeating interval, a weekly time on selected days, or manual. Only the
 * two-argument constructor sets the manual flag. Nothing records which of the two scheduled forms
 * was used, so the fields of the other form keep their defaults: zero interval, or all-false days
 * with hour and minute 0.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * holds data for an archive project 
 * 
 */
public class ArchiveProjectUiAdapter implements IsSerializable
{
	private String m_startDateTime;
	private int m_fileIntervalSecs;
	
	private boolean m_isManualProject;
	
	private int m_regularIntervalSecs;
	
	/**
	 * Seven flags, all false by default. The weekly constructor replaces this array with the
	 * caller's own array reference.
	 */
	private boolean[] m_daysOfWeek = new boolean[7];
	private int m_hourOfDay;
	private int m_minute;
	
	
	public ArchiveProjectUiAdapter(String startDateTime, int fileIntervalSecs, int regularIntervalSecs)
	{
		m_startDateTime = startDateTime;
		m_fileIntervalSecs = fileIntervalSecs;
		m_regularIntervalSecs = regularIntervalSecs;
		
		m_isManualProject = false;
	}
	
	
	public ArchiveProjectUiAdapter(String startDateTime, int fileIntervalSecs, boolean[] daysOfWeek, int hourOfDay, int minute)
	{
		m_startDateTime = startDateTime;
		m_fileIntervalSecs = fileIntervalSecs;
		m_daysOfWeek = daysOfWeek;
		m_hourOfDay = hourOfDay;
		m_minute = minute;
		
		m_isManualProject = false;
	}

	/**
	 * constructor for a manual archive project
	 * 
	 * @param startDateTime
	 * @param fileIntervalSecs
	 */
	public ArchiveProjectUiAdapter(String startDateTime, int fileIntervalSecs)
	{
		m_startDateTime = startDateTime;
		m_fileIntervalSecs = fileIntervalSecs;
		
		m_isManualProject = true;
	}
	

	/**
	 * Leaves every field at its default, including the manual flag as false; GWT RPC uses this
	 * constructor when it recreates the object.
	 */
	public ArchiveProjectUiAdapter()
	{

	}
	

	public boolean[] getDaysOfWeek()
	{
		return m_daysOfWeek;
	}


	public int getFileIntervalSecs()
	{
		return m_fileIntervalSecs;
	}


	public int getHourOfDay()
	{
		return m_hourOfDay;
	}


	public int getMinute()
	{
		return m_minute;
	}


	public int getRegularIntervalSecs()
	{
		return m_regularIntervalSecs;
	}


	public String getStartDateTime()
	{
		return m_startDateTime;
	}
	
	
	public boolean isManualProject()
	{
		return m_isManualProject;
	}
	
	
	
	
}
