package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Main Entry point for the Apollo Project-Server UI module
 * 
 *
 */
public class Apollo implements EntryPoint
{
	
	/**
	 * Static so other classes reach it through getSideBar(); null until onModuleLoad runs.
	 */
	private static ApolloSideBar sideBar;
	
	public void onModuleLoad()	
	{
		sideBar = new ApolloSideBar();
		RootPanel.get().add(sideBar);
	}

	
	public static ApolloSideBar getSideBar()
	{
		return sideBar;
	}
	
}
