/*
 * Builds a GWT page where the user edits an output base directory, a subdirectory spec and a file
 * name spec, and sees a sample output path built from them. The constructor creates the text
 * boxes, binds the RPC proxies, lays out a four-row FlexTable and asks the server for the stored
 * values. Key-up listeners send each edit to the output location service. Its boolean reply styles
 * the boxes valid or invalid. Listeners also request a fresh sample path from the current box
 * texts, and updateSamplePathCallback swaps the widget in row 3. All server work is asynchronous,
 * so box texts and styles change whenever each reply arrives.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class OutputLocationPage 
extends SideBarPage
{
	/**
	 * RPC proxy bound in initServices; it must exist before initBaseDirectory and
	 * initSubDirectoryAndFileSpec run, because both call it straight away.
	 */
	OutputLocationServiceAsync m_outputLocationService;
	OverallConfigServiceAsync m_serviceHandler;

	private static final String TEXT_BOX_WIDTH = "300px";

	FlexTable m_flexTable = new FlexTable();

	Button m_createDirButton = new Button("Create"); 

	final TextBox m_baseDirectoryTextBox;
	final TextBox m_subdirectoryTextBox;
	final TextBox m_fileNameTextBox;

	final VerticalPanel m_pagePanel;
	/**
	 * Starts empty and is replaced by a new panel on every sample-path reply, so nothing should
	 * hold on to an earlier instance.
	 */
	HTMLPanel m_sampleOutputPathHtml = new HTMLPanel("");

	public OutputLocationPage() 
	{		
		m_baseDirectoryTextBox = new TextBox();
		m_subdirectoryTextBox = new TextBox();
		m_fileNameTextBox = new TextBox();

		// Must run before the init methods below, since they call getOutputLocationService at once
		// and would otherwise get a null proxy.
		initServices();

		m_pagePanel = new VerticalPanel();

		//	put overall ui components in a flexTable so they are neatly laid out
		m_pagePanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		m_pagePanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		m_pagePanel.setStyleName("gwt-TabBar");

		initWidget(m_pagePanel);
		m_pagePanel.add(m_flexTable);
		m_pagePanel.setCellHorizontalAlignment(m_flexTable, HasHorizontalAlignment.ALIGN_CENTER);

		m_flexTable.setWidget(0, 0, new HTML("<b>Base Directory:</b>"));
		m_flexTable.setWidget(0, 1, m_baseDirectoryTextBox);
		m_baseDirectoryTextBox.setWidth(TEXT_BOX_WIDTH);
		m_flexTable.setWidget(0, 2, m_createDirButton);
		
		// Attaches the base directory listeners and requests the stored directory; the box stays
		// empty until that reply comes back.
		initBaseDirectory();
		m_flexTable.setWidget(1, 0, new HTML("<b>Subdirectories:</b>"));
		m_flexTable.setWidget(1, 1, m_subdirectoryTextBox);
		m_subdirectoryTextBox.setWidth(TEXT_BOX_WIDTH);
		
		m_flexTable.setWidget(2, 0, new HTML("<b>Filename:</b>"));
		m_flexTable.setWidget(2, 1, m_fileNameTextBox);
		m_fileNameTextBox.setWidth(TEXT_BOX_WIDTH);
		
		// The file name reply is what triggers the first sample path request, so the sample row
		// stays empty until then.
		initSubDirectoryAndFileSpec();

		// adding spec info
		m_flexTable.setWidget(3, 0, new HTML("<b>Sample Path: </b>"));
		m_flexTable.setWidget(3, 1, m_sampleOutputPathHtml);
		// Lets the sample path span columns 1 and 2, so it can run under the Create button column.
		m_flexTable.getFlexCellFormatter().setColSpan(3, 1, 2);
				
		//	add separator line
		HTML html = new HTML("<hr/>");
		html.setWidth("90%");
		m_pagePanel.add(html);
		
		// add legends for tags
		m_pagePanel.add(new TagDescriptivePanel());
	}
	
	/**
	 * On key-up in either spec box it sends both the subdirectory and file name texts together, so
	 * the pair is always saved as one. Both boxes get the same style from the single boolean
	 * reply.
	 */
	protected final class SubDirectoryKeyboardListener implements KeyboardListener
	{
		public void onKeyDown(Widget sender, char keyCode, int modifiers) 
		{
		}

		public void onKeyPress(Widget sender, char keyCode, int modifiers) 
		{
		}

		public void onKeyUp(Widget sender, char keyCode, int modifiers) 
		{
			AsyncCallback setSubDirectorySpecCallback = new AsyncCallback()
			{	
				public void onSuccess(Object result)
				{
					boolean b = (Boolean) result;
					if (b)
					{
						m_subdirectoryTextBox.setStyleName("gwt-TextBox-valid");
						m_fileNameTextBox.setStyleName("gwt-TextBox-valid");
					}
					else
					{
						m_subdirectoryTextBox.setStyleName("gwt-TextBox-inValid");
						m_fileNameTextBox.setStyleName("gwt-TextBox-inValid");
					}
				}
				
				public void onFailure(Throwable caught)
				{
					// On failure the boxes keep their previous style.
					Window.alert(caught.getMessage());
				}
			};
			// Fires on every key-up, so typing "abc" issues three calls, and their replies may
			// arrive in any order.
			getOutputLocationService().setSubDirectorySpec(m_subdirectoryTextBox.getText(),
					m_fileNameTextBox.getText(), setSubDirectorySpecCallback);
		}
	}
	
	private void initSubDirectoryAndFileSpec()
	{
		// subdirectory textbox
		m_subdirectoryTextBox.addKeyboardListener(new SubDirectoryKeyboardListener());
		// A second listener on the same box refreshes the sample path from the box texts directly,
		// without waiting for the spec save above to answer.
		m_subdirectoryTextBox.addKeyboardListener(new OutputSamplePathKeyboardListener());
				
		AsyncCallback subDirectorySpecCallback = new AsyncCallback()
		{
			public void onSuccess(Object result)
				{
					m_subdirectoryTextBox.setText((String) result);
				}
				public void onFailure(Throwable caught)
				{
					// A failed fetch just leaves the box empty, with no alert.
					m_subdirectoryTextBox.setText("");
				}
		};
		
		getOutputLocationService().getSubDirectorySpec(subDirectorySpecCallback);
		
		//	filename textbox
		m_fileNameTextBox.addKeyboardListener(new SubDirectoryKeyboardListener());
		m_fileNameTextBox.addKeyboardListener(new OutputSamplePathKeyboardListener());

		AsyncCallback fileNameSpecCallback = new AsyncCallback()
		{
			public void onSuccess(Object result)
			{
				m_fileNameTextBox.setText((String) result);

				// If the subdirectory reply comes after this one, the first sample path is built
				// without the subdirectory text, and it stays that way until the next keystroke.
				// If the file name fetch fails, no initial sample is requested.
				m_outputLocationService.getSampleOutputPath(gatherConfigInfo(), updateSamplePathCallback);
			}
			
			public void onFailure(Throwable caught)
			{
				m_fileNameTextBox.setText("");
			}
		};

		getOutputLocationService().getFileNameSpec(fileNameSpecCallback);
	}

	private void initBaseDirectory()
	{
		// The box is styled valid before any server check has been made.
		m_baseDirectoryTextBox.setStyleName("gwt-TextBox-valid");
		
		m_baseDirectoryTextBox.addKeyboardListener(new KeyboardListener()
		{
			public void onKeyDown(Widget sender, char keyCode, int modifiers)
			{
			}

			public void onKeyPress(Widget sender, char keyCode, int modifiers)
			{
			}

			// Unlike the spec boxes, the base directory refreshes the sample path only inside the
			// setDirectory reply, whether the answer was valid or not.
			public void onKeyUp(Widget sender, char keyCode, int modifiers)
			{
				AsyncCallback setDirectoryCallback = new AsyncCallback()
				{	
					public void onSuccess(Object result)
					{
						boolean b = (Boolean) result;
						if (b)
						{
							m_baseDirectoryTextBox.setStyleName("gwt-TextBox-valid");
						}
						else
						{
							m_baseDirectoryTextBox.setStyleName("gwt-TextBox-inValid");
						}
						m_outputLocationService.getSampleOutputPath(gatherConfigInfo(), updateSamplePathCallback);
					}
					
					public void onFailure(Throwable caught)
					{
						Window.alert(caught.getMessage());
					}
				};
				getOutputLocationService().setDirectory(m_baseDirectoryTextBox.getText(), setDirectoryCallback);
			}
		});

		AsyncCallback directoryCallback = new AsyncCallback()
		{
			public void onSuccess(Object result)
				{
					// A value loaded from the server resets the style to valid.
					m_baseDirectoryTextBox.setStyleName("gwt-TextBox-valid");
					m_baseDirectoryTextBox.setText((String) result);
				}
				public void onFailure(Throwable caught)
				{
					m_baseDirectoryTextBox.setText("");
				}
		};

		getOutputLocationService().getDirectory(directoryCallback);
		
		// Sends the current box text to be created. A true reply means the directory was created
		// and false means it already existed, and both mark the box valid. Only a failure marks it
		// invalid.
		m_createDirButton.addClickListener(new ClickListener()
		{
			public void onClick(Widget sender)
			{
				AsyncCallback createBaseDirectoryCallback = new AsyncCallback()
				{	
					public void onSuccess(Object result)
					{
						m_baseDirectoryTextBox.setStyleName("gwt-TextBox-valid");

						boolean b = (Boolean) result;
						if (b)
						{
							Window.alert("Base Directory created successfully.");
						}
						else
						{
							Window.alert("Directory already exists.");							
						}
					}
					
					public void onFailure(Throwable caught)
					{
						m_baseDirectoryTextBox.setStyleName("gwt-TextBox-inValid");
						Window.alert(caught.getMessage());
					}
				};				

				getOutputLocationService().createBaseDirectory(
						m_baseDirectoryTextBox.getText(), createBaseDirectoryCallback);
			}
		});
	}

	private void initServices()
	{
		// connect output location service
		String moduleBaseURL = GWT.getModuleBaseURL(); 
		// Appends the same name held in OutputLocationService.relativeURL to the module base, so a
		// base ending in "/app/" gives ".../app/outputLocationService".
		String outputLocationServiceUrl = moduleBaseURL + "outputLocationService";  
		// GWT.create generates the client proxy; casting it to ServiceDefTarget is how its
		// endpoint URL is set.
		m_outputLocationService  = (OutputLocationServiceAsync) GWT.create(OutputLocationService.class);
		((ServiceDefTarget)getOutputLocationService()).setServiceEntryPoint(outputLocationServiceUrl);

		// connect overall config service
		String overallConfigServiceUrl = moduleBaseURL + "overallConfigService";
		m_serviceHandler = (OverallConfigServiceAsync) GWT.create(OverallConfigService.class);
		((ServiceDefTarget)m_serviceHandler).setServiceEntryPoint(overallConfigServiceUrl);

	}

	public OutputLocationServiceAsync getOutputLocationService() 
	{
		return m_outputLocationService;
	}
	
	protected final class OutputSamplePathKeyboardListener implements KeyboardListener
	{
		public void onKeyDown(Widget sender, char keyCode, int modifiers) 
		{
		}

		public void onKeyPress(Widget sender, char keyCode, int modifiers) 
		{
		}

		public void onKeyUp(Widget sender, char keyCode, int modifiers) 
		{
			m_outputLocationService.getSampleOutputPath(gatherConfigInfo(), updateSamplePathCallback);
		}		
	}

	/**
	 * One callback is shared by every sample-path request. Each reply removes the panel currently
	 * referenced by the field and puts a new one at row 3, column 1.
	 */
	AsyncCallback updateSamplePathCallback = new AsyncCallback()
	{
		public void onSuccess(Object result)
		{
			// remove the previously shown sample path
			m_flexTable.remove(m_sampleOutputPathHtml);

			// if path is invalid then present the various dir text boxes into a string
			//if called with a null then path is invalid
			if (result == null)
			{
				// A null reply means the server gave no valid path, so the raw texts are joined
				// without separators. For example "/out", "x" and "y.txt" show as "/outxy.txt",
				// styled invalid.
				m_sampleOutputPathHtml = new HTMLPanel(escapeHtml(
						m_baseDirectoryTextBox.getText() +
						m_subdirectoryTextBox.getText() + 
						m_fileNameTextBox.getText()
				));	
				
				m_sampleOutputPathHtml.setStyleName("status-value-inValid");
			}
			else
			{
				// The text is escaped because HTMLPanel parses its content as markup, so a "<"
				// typed by the user would otherwise not display literally.
				m_sampleOutputPathHtml = new HTMLPanel(escapeHtml((String)result));
				m_sampleOutputPathHtml.setStyleName("status-value-valid");
			}

			// add the html back in
			m_flexTable.setWidget(3, 1, m_sampleOutputPathHtml);
		}
		
		public void onFailure(Throwable caught)
		{
			Window.alert(caught.getMessage());
		}
	};
	
	/**
	 * Replaces the five HTML-special characters with entities; for example "a<b&c" becomes
	 * "a&lt;b&amp;c". An empty string gives an empty string.
	 */
	private static String escapeHtml(String text)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Only the three path fields come from the boxes. The other string arguments are empty and the
	 * three numeric ones are zero.
	 */
	OverallConfigUiAdapter gatherConfigInfo()
	{
		return new OverallConfigUiAdapter("", "", m_baseDirectoryTextBox.getText(),
				m_subdirectoryTextBox.getText(), m_fileNameTextBox.getText(), 0, 0, 0,
				"", "", "", "", "", "");
	}
}
