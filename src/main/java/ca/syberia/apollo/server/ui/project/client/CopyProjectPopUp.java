/*
 * Shows a pop-up that asks for a name and asks the server to copy an existing project under it.
 * The constructor creates the RPC proxy first, then builds a dock with a title row, a name field
 * prefilled from the old name, and an OK/Cancel row. OK sends the stored old project id and the
 * typed name through copyProject; on success the returned project summary becomes a new side bar
 * page that is shown, and the pop-up hides. Cancel just hides it without contacting the server.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

public class CopyProjectPopUp extends ShadowPopupPanel {

  private ProjectGeneralServiceAsync m_serviceHandler;
  
  private final TextBox m_nameTextBox;
  /**
   * Id of the project being copied, passed unchanged to copyProject.
   */
  private final String  m_oldProjectId;
  
  public CopyProjectPopUp(String projectName, String oldProjectId) {
    // Done before building widgets so the proxy exists before any OK click can use it.
    initService();
    
    m_oldProjectId = oldProjectId;
    
    DockPanel editProjectPanel = new DockPanel();
    editProjectPanel.setStyleName("gwt-TabBar");    
    editProjectPanel.setBorderWidth(3);
    editProjectPanel.setSpacing(5);

    HorizontalPanel titlePanel = createTitlePanel();
    titlePanel.setWidth("100%");
    editProjectPanel.setBorderWidth(3);
    editProjectPanel.add(titlePanel, DockPanel.NORTH);
    editProjectPanel.setCellHorizontalAlignment(titlePanel, 
          HasHorizontalAlignment.ALIGN_CENTER);  
    editProjectPanel.setCellVerticalAlignment(titlePanel, 
        HasVerticalAlignment.ALIGN_MIDDLE);
    
    HorizontalPanel contentPanel = new HorizontalPanel();
    contentPanel.setWidth("100%");
    contentPanel.setSpacing(10);
    contentPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
    
    editProjectPanel.add(contentPanel, DockPanel.CENTER);
    
    HTML label = new HTML("<b>New project Name:</b>");
    contentPanel.add(label);
    
    m_nameTextBox = new TextBox();
    // For projectName "Survey" the field starts as "Copy of Survey".
    getNameTextBox().setText("Copy of " + projectName);
    getNameTextBox().setVisibleLength(30);
    contentPanel.add(getNameTextBox());

    HorizontalPanel buttonPanel = createButtonPanel();
    editProjectPanel.add(buttonPanel, DockPanel.SOUTH);
    editProjectPanel.setCellHorizontalAlignment(buttonPanel, 
        HasHorizontalAlignment.ALIGN_CENTER);
    editProjectPanel.setCellVerticalAlignment(buttonPanel, 
        HasVerticalAlignment.ALIGN_MIDDLE);
    
    setWidget(editProjectPanel);
  }
  
  private HorizontalPanel createTitlePanel() {
    HorizontalPanel panel = new HorizontalPanel();
    
    panel.setStyleName("SideBar-Info");
    
    // The title row is image, caption, image, so the caption sits between two copies of the same
    // icon.
    HTML image = new HTML("<IMG SRC=\"folder_new.gif\" ALT=\"\">");
    panel.add(image);
    panel.setCellHorizontalAlignment(image, HasHorizontalAlignment.ALIGN_CENTER);  
    panel.setCellVerticalAlignment(image, HasVerticalAlignment.ALIGN_MIDDLE);
    
    HTML text = new HTML("Copy Project");
    text.setWordWrap(false);
    panel.add(text);
    panel.setCellHorizontalAlignment(text, HasHorizontalAlignment.ALIGN_CENTER);
    
    image = new HTML("<IMG SRC=\"folder_new.gif\" ALT=\"\">");
    panel.add(image);
    panel.setCellHorizontalAlignment(image, HasHorizontalAlignment.ALIGN_CENTER);  
    panel.setCellVerticalAlignment(image, HasVerticalAlignment.ALIGN_MIDDLE);
    return panel;
  }
  
  private HorizontalPanel createButtonPanel() {
    HorizontalPanel panel = new HorizontalPanel();
    
    panel.setWidth("100%");
    panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
    panel.setSpacing(5);
    
    final Button okButton = new Button("OK");
    okButton.setWidth("100");
    panel.add(okButton);
    okButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // Disabled at once so a second click can't send another copy request while one is pending;
        // it is turned back on only after an empty name or a failed call, since success closes the
        // pop-up.
        okButton.setEnabled(false);
        final String newProjectName = getNameTextBox().getText();
        // Only a non-empty name reaches the server; an empty field gets an alert and no request.
        if (newProjectName != null && newProjectName.length() > 0) {
          AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
              // The result is cast to ProjectSummaryUiAdaptor and turned into a page that is added
              // last, which is why showLastPage then shows the copy.
              Apollo.getSideBar().addPage(ProjectPage.init((ProjectSummaryUiAdaptor) result));
              Apollo.getSideBar().showLastPage();        
              hide();
            }

            public void onFailure(Throwable caught) {
              Window.alert(caught.getMessage());
              okButton.setEnabled(true);
            }
          };
          getCopyProjectService().copyProject(getOldProjectId(), newProjectName, callback);
        } else {
          Window.alert("The project must have a name");
          okButton.setEnabled(true);
        }
      }      
    });

    Button cancelButton = new Button("Cancel");
    cancelButton.setWidth("100");
    panel.add(cancelButton);
    cancelButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // Hides without any server call; nothing has been copied yet.
        hide();
      }      
    });

    return panel;
  }

  /**
   * Builds the GWT RPC proxy for ProjectGeneralService and points it at projectGeneralService
   * under the module base URL; it is stored through the setter, so the getter returns it from then
   * on.
   */
  private void initService() {
    // Create a proxy to the ProjectGeneralService.
    setCopyProjectService((ProjectGeneralServiceAsync) 
        GWT.create(ProjectGeneralService.class));
    ((ServiceDefTarget) getCopyProjectService()).setServiceEntryPoint(
        GWT.getModuleBaseURL() + "projectGeneralService");    
  }

  protected TextBox getNameTextBox() {
    return m_nameTextBox;
  }

  /**
   * Also used by initService, so the handler held here is the one every copy request goes through.
   */
  protected void setCopyProjectService(ProjectGeneralServiceAsync serviceHandler) {
    m_serviceHandler = serviceHandler;
  }

  protected ProjectGeneralServiceAsync getCopyProjectService() {
    return m_serviceHandler;
  }

  protected String getOldProjectId() {
    return m_oldProjectId;
  }

}
