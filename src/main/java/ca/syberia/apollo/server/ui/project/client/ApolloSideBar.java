package ca.syberia.apollo.server.ui.project.client;

/**
 * main side bar panel for the Apollo Project-Server 
 *
 */
public class ApolloSideBar extends SideBarPanel
{


	
	public ApolloSideBar()
	{
		super();
		
	}

	
	/**
	 * Registers only the project list page and keeps its instance as the list page.
	 */
	protected void loadPages()
	{
		SideBarPage.SideBarPageInfo info = ProjectListPage.init();
		setListPage( (ProjectListPage) info.getInstance() );
		addPage(info);
	}

	


	
}
