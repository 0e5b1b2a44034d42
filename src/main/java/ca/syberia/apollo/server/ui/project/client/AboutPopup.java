package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * popup to display an About window
 * 
 * 
 */
public class AboutPopup extends ShadowPopupPanel
{

	
	/**
	 * RPC proxy, null until initService runs, so the constructor must bind it before sending any
	 * request.
	 */
	OverallConfigServiceAsync m_serviceHandler;	

	/**
	 * Three rows by two columns: row labels go in column 0 and the matching limits in column 1,
	 * both filled by the callback.
	 */
	private Grid m_licenseDetailsGrid = new Grid(3,2);
	
	/**
	 * Holds the content that depends on the reply; the constructor creates it empty and only
	 * onSuccess populates it.
	 */
	private VerticalPanel m_centralPanel;
	
	public AboutPopup()
	{
		// Must come before the getOverallConfig call below, which dereferences m_serviceHandler.
		initService();
		
		VerticalPanel pagePanel = new VerticalPanel();
		pagePanel.setStyleName("gwt-TabBar");
		pagePanel.setBorderWidth(3);
		pagePanel.setSpacing(5);

		HorizontalPanel titlePanel = createTitlePanel();
		titlePanel.setWidth("100%");
		pagePanel.add(titlePanel);
		pagePanel.setCellHorizontalAlignment(titlePanel, HorizontalPanel.ALIGN_CENTER);
		pagePanel.setCellVerticalAlignment(titlePanel, HorizontalPanel.ALIGN_MIDDLE);
		
		
		setCentralPanel(new VerticalPanel());
		getCentralPanel().setHorizontalAlignment(VerticalPanel.ALIGN_CENTER);
		getCentralPanel().setWidth("100%");
		pagePanel.add(getCentralPanel());
		pagePanel.setCellHorizontalAlignment(getCentralPanel(), HorizontalPanel.ALIGN_CENTER);

		pagePanel.add(createButtonPanel());
		pagePanel.setCellHorizontalAlignment(getCentralPanel(), HorizontalPanel.ALIGN_CENTER);

		setWidget(pagePanel);
		
		// getConfigInfoCallback is a field initializer, so Java has already set it before this
		// constructor body runs. The call returns at once, and the content appears later.
		m_serviceHandler.getOverallConfig(getConfigInfoCallback );
	}
	
	
	private HorizontalPanel createTitlePanel()
	{
		HorizontalPanel titlePanel = new HorizontalPanel();

		titlePanel.setStyleName("SideBar-Info");

		HTML infoIconL=new HTML("<IMG SRC=\"info.gif\" ALT=\"\">" );
		titlePanel.add(infoIconL);
		titlePanel.setCellHorizontalAlignment(infoIconL, HorizontalPanel.ALIGN_CENTER);
		titlePanel.setCellVerticalAlignment(infoIconL, HorizontalPanel.ALIGN_MIDDLE);
		
		HTML title = new HTML("About");
		title.setWordWrap(false);
		titlePanel.add(title);
		titlePanel.setCellHorizontalAlignment(title, HorizontalPanel.ALIGN_CENTER);
		
		HTML infoIconR=new HTML("<IMG SRC=\"info.gif\" ALT=\"\">" );
		titlePanel.add(infoIconR);
		titlePanel.setCellHorizontalAlignment(infoIconR, HorizontalPanel.ALIGN_CENTER);
		titlePanel.setCellVerticalAlignment(infoIconR, HorizontalPanel.ALIGN_MIDDLE);
		
		return titlePanel;
	}

	private HorizontalPanel createButtonPanel()
	{
		HorizontalPanel buttonPanel = new HorizontalPanel();
		buttonPanel.setWidth("100%");
		buttonPanel.setHorizontalAlignment(VerticalPanel.ALIGN_CENTER);
		buttonPanel.setSpacing(5);

		Button b = new Button("OK");
		b.setWidth("100px");
		b.addClickListener( new ClickListener()
		{	
			public void onClick(Widget sender)
			{
				hide();
			}			
		});
		buttonPanel.add(b);
		
		return buttonPanel;
	}
	
	private void initService()
	{
		m_serviceHandler = (OverallConfigServiceAsync) GWT.create(OverallConfigService.class);
		ServiceDefTarget endpoint = (ServiceDefTarget) m_serviceHandler;
		// The endpoint is the module base URL followed by the servlet name, so a base ending in
		// app/ gives app/overallConfigService.
		String moduleRelativeURL = GWT.getModuleBaseURL() + "overallConfigService";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
	}

	protected void setCentralPanel(VerticalPanel centralPanel)
	{
		m_centralPanel = centralPanel;
	}

	protected VerticalPanel getCentralPanel()
	{
		return m_centralPanel;
	}

	protected void setLicenseDetailsGrid(Grid licenseDetailsGrid)
	{
		m_licenseDetailsGrid = licenseDetailsGrid;
	}

	protected Grid getLicenseDetailsGrid()
	{
		return m_licenseDetailsGrid;
	}
	
	
	/**
	 * Used by the constructor's request. As an anonymous inner class it reaches this popup's
	 * panels and center() directly.
	 */
	final AsyncCallback getConfigInfoCallback = new AsyncCallback()
	{
		public void onSuccess(Object result)
		{
			// The reply must be an OverallConfigUiAdapter; any other type ends in a
			// ClassCastException here.
			OverallConfigUiAdapter oca = (OverallConfigUiAdapter) result;
			//		add the version
			getCentralPanel().add( new HTML(oca.getProductName() + " " + oca.getVersion() ));

			//		add licensed status
			String status = oca.isLicensed() ? "Licensed Version" : "Unlicensed Version";
			getCentralPanel().add( new HTML(status) );

			HTML separator = new HTML("<hr/>");
			separator.setWidth("100%");
			getCentralPanel().add(separator);

			//		add license details
			getLicenseDetailsGrid().setWidget(0, 0, new Label("Maximum number of saved projects"));
			getLicenseDetailsGrid().setWidget(1, 0, new Label("Maximum number of selected channels"));
			getLicenseDetailsGrid().setWidget(2, 0, new Label("Maximum number of projects running concurrently"));

			// Each limit is concatenated into bold HTML, so an int such as 5 is shown as a bold 5.
			getLicenseDetailsGrid().setWidget(0, 1, new HTML("<b>" + oca.getMaxSavedProjects() + "</b>"));
			getLicenseDetailsGrid().setWidget(1, 1, new HTML("<b>" + oca.getMaxChannelsPerProject() + "</b>"));
			getLicenseDetailsGrid().setWidget(2, 1, new HTML("<b>" + oca.getMaxConcurrentProjectRuns() + "</b>"));

			getLicenseDetailsGrid().setBorderWidth( 1);

			// Added after the first separator, so the limits sit between the two horizontal rules.
			getCentralPanel().add(getLicenseDetailsGrid());

			HTML separator2 = new HTML("<hr/>");
			separator2.setWidth("100%");
			getCentralPanel().add(separator2);

			//		add copyright info
			getCentralPanel().add( new HTML(oca.getCopyright() ));
			
			// Centring happens only after every element is added, so the popup is positioned using
			// its filled size.
			center();
		}

		public void onFailure(Throwable caught)
		{
			Window.alert(caught.getMessage());
		}


	};

}
