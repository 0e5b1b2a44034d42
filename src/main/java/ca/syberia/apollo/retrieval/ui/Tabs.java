/*
 * Reads tab settings from servlet request parameters. A tab's name and URL parameters join a fixed
 * prefix with the tab index; for example, index 3 reads "tabName3".
 */
package ca.syberia.apollo.retrieval.ui;

import javax.servlet.ServletRequest;

public class Tabs
{
	public static final String ACTIVE_TAB = "activeTab"; 
	
	private static final String TAB_URL = "tabUrl";
	
	public static final String TAB_NAME = "tabName";

	public static final String ACTIVE_PAGE = "activePage";

	private Tabs()
	{
	}
	
	public static int getActiveTab(ServletRequest request)
	{
		// A missing or non-numeric parameter makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(request.getParameter(ACTIVE_TAB));
	}

	public static String getTabName(ServletRequest request, int index) throws IllegalArgumentException
	{
		String tabName = request.getParameter(TAB_NAME + index);

		if (tabName == null)
		{
			// Indexes up to 2 must be present; a higher index may be absent and then returns null.
			if (index <= 2)
				throw new IllegalArgumentException("tabs.jsp called with no parameters");

			return null;
		}

		return tabName;
	}
	
	public static String getTabUrl(ServletRequest request, int index)
	{
		// Returns null when no parameter with that index was sent.
		return request.getParameter(TAB_URL + index);
	}
}
