/*
 * Popup dialog that lets the user edit a subdirectory spec and a file-name spec in its own copies
 * of a caller's text boxes, with a live preview of the resulting output path. The constructor
 * stores the caller's widgets and copies their current text into the popup's boxes. Each key-up in
 * either box sends both specs to the output-location RPC service, together with the base directory
 * and channel data from the shared config adapter, and the reply rewrites the popup's sample path.
 * OK writes the edited specs, the sample path and its style back into the caller's widgets; Cancel
 * only hides, so the caller's widgets change only on OK.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class SubDirectorySpecPopup extends PopupPanel{

	/**
	 * Supplies the base directory, network, location, channel names and file name that every
	 * preview request carries unchanged.
	 */
	private OverallConfigUiAdapter m_cfg;
	/**
	 * Fields without "configs" in their name are the popup's own widgets; the m_configs fields
	 * below hold the caller's widgets, which are read when the popup is built and written only
	 * when OK is clicked.
	 */
	private TextBox m_subDirSpecTextBox;
	private TextBox m_fileNameSpecTextBox;
	private HTML m_sampleOutputPathHtml;
	private TextBox m_configsSubDirSpecTextBox;
	private TextBox m_configsFileNameSpecTextBox;
	private HTML m_configsSampleOutputPathHtml;
	
	OutputLocationServiceAsync m_serviceHandler;
	
	/**
	 * Numbers the preview requests; it starts at zero, so the first key-up sends request 1.
	 */
	private int m_sampleRequestCount;
	
	public SubDirectorySpecPopup(OverallConfigUiAdapter cfg, TextBox subDirSpecTextBox, TextBox fileNameSpecTextBox, HTML sampleOutputPathHtml, String statusStyles){
		super();
		
		// The caller's widgets must be stored before createCentralPanel runs, because it reads
		// their text to seed the popup's boxes; a null argument fails there.
		setCfg(cfg);
		setConfigsSubDirSpecTextBox(subDirSpecTextBox);
		setConfigsFileNameSpecTextBox(fileNameSpecTextBox);
		setConfigsSampleOutputPathHtml(sampleOutputPathHtml);
		
		DockPanel outerPanel = new DockPanel();
		outerPanel.setStyleName("gwt-TabBar");
		outerPanel.setBorderWidth(3);
		
		HorizontalPanel titlePanel = createTitlePanel();
		titlePanel.setWidth("100%");
		outerPanel.add(titlePanel, DockPanel.NORTH);
		outerPanel.setCellHorizontalAlignment(titlePanel, HasHorizontalAlignment.ALIGN_CENTER);
		outerPanel.setCellVerticalAlignment(titlePanel, HasVerticalAlignment.ALIGN_MIDDLE);
		
		
		
		// Create the panel with all the table of configurations
		VerticalPanel configurationsPanel = createCentralPanel(statusStyles);
		outerPanel.add(configurationsPanel, DockPanel.CENTER);
		outerPanel.setCellHorizontalAlignment(configurationsPanel, HasHorizontalAlignment.ALIGN_CENTER);
		
		
		HorizontalPanel buttonPanel = createButtonPanel();
		outerPanel.add(buttonPanel, DockPanel.SOUTH);
		outerPanel.setCellHorizontalAlignment(buttonPanel, HasHorizontalAlignment.ALIGN_CENTER);
		outerPanel.setCellVerticalAlignment(buttonPanel, HasVerticalAlignment.ALIGN_MIDDLE);
		
		
		// Nothing in the constructor sends a request, so the RPC proxy can be set up after the
		// widgets are built.
		setWidget(outerPanel);
		
		// initialize our async service
		initService();
	}
	
	private HorizontalPanel createTitlePanel(){
		
		HorizontalPanel p = new HorizontalPanel();		
		p.setStyleName("SideBar-Info");
		
		// the title
		
		HTML iconGif1 = new HTML("<IMG SRC=\"configure.gif\" ALT=\"\">");
		p.add(iconGif1);
		p.setCellHorizontalAlignment(iconGif1, HasHorizontalAlignment.ALIGN_CENTER);
		p.setCellVerticalAlignment(iconGif1, HasVerticalAlignment.ALIGN_MIDDLE);

		HTML html = new HTML("Subdirectory and File Configuration");
		html.setWordWrap(false);
		p.add(html);
		p.setCellHorizontalAlignment(html, HasHorizontalAlignment.ALIGN_CENTER);
		
		
		HTML iconGif2 = new HTML("<IMG SRC=\"configure.gif\" ALT=\"\">");
		p.add(iconGif2);
		p.setCellHorizontalAlignment(iconGif2, HasHorizontalAlignment.ALIGN_CENTER);
		p.setCellVerticalAlignment(iconGif2, HasVerticalAlignment.ALIGN_MIDDLE);

		
		return p;
	}
	
	private VerticalPanel createCentralPanel(String statusStyles){
		
		VerticalPanel panel = new VerticalPanel();
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		
		panel.setWidth("100%");
		
		// add grid 
		
		Grid grid = new Grid(2,2); 
		
		String toolTip = "This will be the default value used by all projects.  The default can be changed for each individual project.";
		
		// Subdirspec 
		
		HTML label = new HTML("<b>SubDirectories :<b>");
		label.setTitle(toolTip);
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(0, 0, label);
		
		// The popup edits its own box, seeded from the caller's text, so typing here leaves the
		// caller's box unchanged until OK.
		setSubDirSpecTextBox(new TextBox());
		getSubDirSpecTextBox().setTitle(toolTip);
		grid.setWidget(0, 1, getSubDirSpecTextBox());
		getSubDirSpecTextBox().setVisibleLength(40);
		getSubDirSpecTextBox().setText(getConfigsSubDirSpecTextBox().getText());
		// Every key-up in this box sends a preview request built from both boxes, not only this
		// one.
		getSubDirSpecTextBox().addKeyboardListener(new OutputSamplePathKeyboardListener());

		// File Name spec 
		HTML label1 = new HTML("<b>FileName :<b>");
		label1.setTitle(toolTip);
		label1.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(1, 0, label1);
		
		setFileNameSpecTextBox(new TextBox());
		getFileNameSpecTextBox().setTitle(toolTip);
		grid.setWidget(1, 1, getFileNameSpecTextBox());
		getFileNameSpecTextBox().setVisibleLength(40);
		getFileNameSpecTextBox().setText(getConfigsFileNameSpecTextBox().getText());
		getFileNameSpecTextBox().addKeyboardListener(new OutputSamplePathKeyboardListener());
		
		
		
		panel.add(grid);
		
		// add the Sample Path
		
		HorizontalPanel pathPanel = new HorizontalPanel();
		HTML samplePathHtml = new HTML("<b>Sample Path:&nbsp</b>");
		pathPanel.add(samplePathHtml);
		panel.add(pathPanel);
		
		
		// Seeded from the caller's sample through getText, so only its plain text is copied, and
		// shown in the caller-supplied style until the first reply sets a valid or invalid style.
		setSampleOutputPathHtml(new HTML(getConfigsSampleOutputPathHtml().getText()));
		getSampleOutputPathHtml().setStyleName(statusStyles);
		pathPanel.add(getSampleOutputPathHtml());
		panel.setCellHorizontalAlignment(pathPanel, HasHorizontalAlignment.ALIGN_CENTER);
		
		HTML hrHtml = new HTML("<hr/>");
		hrHtml.setWidth("100%");
		panel.add(hrHtml);
		
		panel.add(new TagDescriptivePanel());
		
		return panel;
	}
	
	private HorizontalPanel createButtonPanel(){

		HorizontalPanel p = new HorizontalPanel();

		p.setWidth("100%");
		p.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		p.setSpacing(5);
		// the buttons
		
		// OK button		
		
		Button okButton = new Button("OK");
		okButton.setWidth("100px");
		okButton.addClickListener(new ClickListener(){
			public void onClick(Widget sender) {
				// Copies both specs, the sample path and its current valid or invalid style back
				// into the caller's widgets before hiding.
				getConfigsSubDirSpecTextBox().setText(getSubDirSpecTextBox().getText());
				getConfigsFileNameSpecTextBox().setText(getFileNameSpecTextBox().getText());
				getConfigsSampleOutputPathHtml().setText(getSampleOutputPathHtml().getText());
				getConfigsSampleOutputPathHtml().setStyleName(getSampleOutputPathHtml().getStyleName());
				SubDirectorySpecPopup.this.hide();				
			}
		});
		p.add(okButton);
		
		Button cancleButton = new Button("Cancel");
		cancleButton.setWidth("100px");
		cancleButton.addClickListener(new ClickListener(){
			public void onClick(Widget sender) {
				// Hides without copying anything, so the edits made in the popup are discarded.
				SubDirectorySpecPopup.this.hide();
				
			}
		});
		p.add(cancleButton);

		return p;
	}
	
	/**
	 * Handles the reply to each key-up request. Only the reply to the latest request is passed
	 * here, so older replies do not overwrite the sample.
	 */
	AsyncCallback updateSamplePathCallback = new AsyncCallback(){

		public void onSuccess(Object result){
			
			// A null reply is treated as an unresolvable spec; the raw pieces are joined with no
			// separator added, e.g. base "/data/", subdirectory "%year/" and file name "%station"
			// show "/data/%year/%station".
			if(result==null){
				// show the unresolved spec and mark it invalid to reflect that the specification was not good   
				
				getSampleOutputPathHtml().setText(getCfg().getBaseDirectory() +     
						getSubDirSpecTextBox().getText() + 
						getFileNameSpecTextBox().getText());	
				getSampleOutputPathHtml().setStyleName("status-value-inValid");
				// The caller's sample style is only updated on OK.
			}
			else{
				getSampleOutputPathHtml().setText((String)result);
				getSampleOutputPathHtml().setStyleName("status-value-valid");
			}
		}
		
		public void onFailure(Throwable caught){
			// Failures are not filtered by request number, so a failed reply to an older request
			// still raises an alert.
			Window.alert(caught.getMessage());
		}
	};
	
	OverallConfigUiAdapter gatherConfigInfo(){
		
		// Builds a fresh adapter for each request from the current box text and m_cfg; the two
		// empty strings and three zeros are fixed, so only the base directory, the specs, the
		// network, location, channel and file-name values can differ between requests.
		return new OverallConfigUiAdapter("", "", 
				m_cfg.getBaseDirectory(), 
				m_subDirSpecTextBox.getText(), 
				m_fileNameSpecTextBox.getText(),
				0,0,0,
				m_cfg.getNetworkName(), 
				m_cfg.getLocation(), 
				m_cfg.getChannel1Name(), 
				m_cfg.getChannel2Name(), 
				m_cfg.getChannel3Name(), 
				m_cfg.getScnlFileName());
	}
	
	/**
	 * Initialize our async service
	 */
	private void initService(){
		// GWT.create makes the client proxy, and its entry point is the module base URL followed
		// by "outputLocationService".
		m_serviceHandler = (OutputLocationServiceAsync)GWT.create(OutputLocationService.class); 
		((ServiceDefTarget)m_serviceHandler).setServiceEntryPoint(GWT.getModuleBaseURL() + "outputLocationService");
	}
	
	protected final class OutputSamplePathKeyboardListener implements KeyboardListener{
		/**
		 * Only key-up is handled, so the request is built after the typed key has reached the box
		 * text.
		 */
		public void onKeyDown(Widget sender, char keyCode, int modifiers) {}
		public void onKeyPress(Widget sender, char keyCode, int modifiers) {}
		public void onKeyUp(Widget sender, char keyCode, int modifiers) {
			// Example: three quick key-ups send requests 1, 2 and 3; if the reply to 2 arrives
			// after 3 was sent, 2 no longer equals the counter 3 and is dropped, while reply 3 is
			// applied.
			final int request = ++m_sampleRequestCount;
			m_serviceHandler.getSampleOutputPath(gatherConfigInfo(), new AsyncCallback(){
				public void onSuccess(Object result){
					if(request == m_sampleRequestCount){
						updateSamplePathCallback.onSuccess(result);
					}
				}
				public void onFailure(Throwable caught){
					updateSamplePathCallback.onFailure(caught);
				}
			});
		}
	}

	/**
	 * The getters and setters below only read and write the fields, with no checks, and the
	 * popup's building and callbacks go through them.
	 */
	protected void setConfigsSubDirSpecTextBox(TextBox subDirSpecTextBox) {
		m_configsSubDirSpecTextBox = subDirSpecTextBox;
	}

	protected TextBox getConfigsSubDirSpecTextBox() {
		return m_configsSubDirSpecTextBox;
	}
	
	protected HTML getConfigsSampleOutputPathHtml() {
		return m_configsSampleOutputPathHtml;
	}

	protected void setSubDirSpecTextBox(TextBox subDirSpecTextBox) {
		m_subDirSpecTextBox = subDirSpecTextBox;
	}

	protected TextBox getSubDirSpecTextBox() {
		return m_subDirSpecTextBox;
	}
	protected void setConfigsFileNameSpecTextBox(TextBox m_configsFileNameSpecTextBox) {
		this.m_configsFileNameSpecTextBox = m_configsFileNameSpecTextBox;
	}

	protected void setConfigsSampleOutputPathHtml(HTML m_configsSampleOutputPathHtml) {
		this.m_configsSampleOutputPathHtml = m_configsSampleOutputPathHtml;
	}

	protected TextBox getConfigsFileNameSpecTextBox() {
		return m_configsFileNameSpecTextBox;
	}

	protected void setFileNameSpecTextBox(TextBox fileNameSpecTextBox) {
		m_fileNameSpecTextBox = fileNameSpecTextBox;
	}

	protected TextBox getFileNameSpecTextBox() {
		return m_fileNameSpecTextBox;
	}

	protected HTML getSampleOutputPathHtml() {
		return m_sampleOutputPathHtml;
	}

	protected void setCfg(OverallConfigUiAdapter cfg) {
		m_cfg = cfg;
	}

	protected OverallConfigUiAdapter getCfg() {
		return m_cfg;
	}

	protected void setSampleOutputPathHtml(HTML sampleOutputPathHtml) {
		m_sampleOutputPathHtml = sampleOutputPathHtml;
	}

}
