/*
 * Builds a side-bar page where the user adds store specifications by file, directory, IP address
 * or multicast discovery group, reuses recent specifications, and sees the selected specifications
 * grouped by type above the list of stores they resolve to. Every server exchange goes through the
 * asynchronous proxy set up in initService, and the callback fields route each reply back into the
 * widgets. Adding a specification follows this path: addSpecificationCallback reads the action
 * bits, refreshes the recent tree or adds to the selected tree, then calls updateSelectedStores.
 * That reply refills the list box, and refreshStats then recounts it.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;
import java.util.List;

public class StoreSelectionPage extends SideBarPage {

    /**
     * Padding in pixels between the page's stacked sections.
     */
    private static final int SPACING = 5;
    /**
     * Fixed height for both tree scroll areas, so long lists scroll instead of growing the page.
     */
    private static final String AREA_HEIGHT = "110px";
    private static final String AREA_WIDTH = "95%";

    /**
     * Created in buildRecentSpecTab; its top-level items are type headings and its leaves carry a
     * StoreSpecificationUiAdapter as user object.
     */
    protected Tree m_recentSpecTree;
    protected Tree m_selectedSpecTree;
    /**
     * Assigned by initService, which the constructor runs before any other step that uses it.
     */
    protected StoreSelectionServiceAsync m_storeService;
    /**
     * Holds one store name per row, and its row count is the selected-store total that
     * refreshStats displays.
     */
    protected ListBox m_storeListBox;

    VerticalPanel m_selectedStoresGroup = new VerticalPanel();
    VerticalPanel m_statsPanel = new VerticalPanel();
    /**
     * Replaced by a new panel on every refreshStats rather than edited, so any reference to it
     * goes stale after a refresh.
     */
    HTMLPanel m_statsText = new HTMLPanel("<b>0</b> Selected Stores");

    /**
     * Used for calls whose reply needs no UI change because the tree was already updated locally;
     * only failures reach the user.
     */
    protected final AsyncCallback m_doNothingCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    /**
     * Used after removing selected specifications, so the store list is fetched again only once
     * the server has applied the removal.
     */
    protected final AsyncCallback m_updateSelectedStoresCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            updateSelectedStores();
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    /**
     * Expects a List of StoreSpecificationUiAdapter and rebuilds the recent tree from scratch,
     * dropping any local edits.
     */
    protected final AsyncCallback m_recentSpecsCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            List specifications = (List)result;
            populateTree(m_recentSpecTree, specifications);
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    protected final AsyncCallback m_selectedSpecsCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            List specifications = (List)result;
            populateTree(m_selectedSpecTree, specifications);
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    /**
     * Expects a List of store name strings; the list box is refilled before refreshStats because
     * the count is read from the list box.
     */
    protected final AsyncCallback m_selectedStoresCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            List selectedStores = (List)result;
            populateListBox(selectedStores);
            refreshStats();
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    /**
     * The reply's action is a bit mask. For example, action 3 sets both bits, so the recent list
     * is fetched again and the item goes into the selected tree. Action 1 only refreshes the
     * recent list, and action 0 changes nothing.
     */
    protected final AsyncCallback addSpecificationCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            StoreSpecificationUiAdapter specification = (StoreSpecificationUiAdapter)result;

            if (((specification.getAction()&StoreSpecificationUiAdapter.ACTION_ADD_RECENT) ==
                    StoreSpecificationUiAdapter.ACTION_ADD_RECENT)) {
                updateRecentSpecs();
            }

            if (((specification.getAction()&StoreSpecificationUiAdapter.ACTION_ADD_SELECTED) ==
                    StoreSpecificationUiAdapter.ACTION_ADD_SELECTED)) {
                addTreeItem(m_selectedSpecTree, specification);
                updateSelectedStores();
            }
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    /**
     * A null reply means the server added nothing, so the selected tree and store list are left as
     * they are.
     */
    protected final AsyncCallback copyRecentToSelectedCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            if (result != null) {
                StoreSpecificationUiAdapter specification = (StoreSpecificationUiAdapter) result;
                addTreeItem(m_selectedSpecTree, specification);
                updateSelectedStores();
            }
        }

        public void onFailure(Throwable caught) {
            reportError(caught);
        }
    };

    public StoreSelectionPage() {
        super();

        // The service proxy must exist before the fetches below are issued.
        initService();

        VerticalPanel panel = new VerticalPanel();
        panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        panel.setSpacing(SPACING);
        initWidget(panel);
        panel.setWidth("100%");

        // register and populate trees
        m_storeService.getRecentSpecifications(m_recentSpecsCallback);
        // These replies are handled asynchronously after the constructor has built the trees and
        // list box that their callbacks fill.
        m_storeService.getSelectedSpecifications(m_selectedSpecsCallback);
        updateSelectedStores();

        // create UI elements

        // selection tab
        TabPanel tabPanel = new TabPanel();
        tabPanel.setWidth(AREA_WIDTH);
        tabPanel.add(buildFileTab(), "File");
        tabPanel.add(buildDirectoryTab(), "Directory");
        tabPanel.add(buildIpAddressTab(), "IP Address");
        tabPanel.add(buildDiscoveryTab(), "Discovery");
        tabPanel.add(buildRecentSpecTab(), "Recent Specs");
        // Opens on the File tab.
        tabPanel.selectTab(0);
        panel.add(tabPanel);

        // tree of selected store definitions
        Panel selectedTree = buildSelectedTree();
        selectedTree.setWidth("100%");

        // list of selected stores
        m_storeListBox = new ListBox();
        m_storeListBox.setVisibleItemCount(6);
        m_storeListBox.setWidth(AREA_WIDTH);
        // The count panel is added before the list box, so the total shows above the store names.
        m_selectedStoresGroup.add(m_statsPanel);

        m_statsPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        m_statsPanel.add(m_statsText);
        m_statsPanel.setWidth(AREA_WIDTH);

        m_selectedStoresGroup.add(m_storeListBox);

        VerticalPanel p = new VerticalPanel();
        p.setWidth(AREA_WIDTH);
        p.add(selectedTree);
        p.add(m_selectedStoresGroup);
        m_selectedStoresGroup.setWidth("100%");

        panel.add(p);
    }

    /**
     * GWT.create produces the RPC proxy for the service interface, and the entry point is the
     * module base URL followed by the service's relative name.
     */
    private void initService() {
        m_storeService = (StoreSelectionServiceAsync) GWT.create(StoreSelectionService.class);
        ((ServiceDefTarget) m_storeService).setServiceEntryPoint(
                GWT.getModuleBaseURL() + StoreSelectionService.relativeUri);
    }

    /**
     * Builds the single-file tab. The text box starts with the invalid style and is restyled by
     * the key listener as each validation reply arrives.
     */
    private Panel buildFileTab() {
        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Select a single store by specifying any one of the store's files."));

        final TextBox fileName = new TextBox();
        fileName.setStyleName("gwt-TextBox-inValid");
        fileName.addKeyboardListener(new StoreSpecExpressionKeyboardListener(
                StoreSpecificationUiAdapter.TYPE_FILE, fileName));
        panel.add(fileName);
        Button addButton = new Button("Add");
        addButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                String name = fileName.getText();
                // Empty input is ignored. Otherwise the text is sent whatever its current style,
                // and the box is cleared at once without waiting for the server.
                if (name.equals("")) {
                    return;
                }

                m_storeService.addSpecification(
                        StoreSpecificationUiAdapter.TYPE_FILE,
                        name,
                        addSpecificationCallback);
                fileName.setText("");
            }
        });
        panel.add(addButton);

        return panel;
    }

    /**
     * Same layout and flow as the file tab, but the text is sent as a directory specification.
     */
    private Panel buildDirectoryTab() {
        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Select all stores found in the specified directory and its sub-directories."));

        final TextBox directoryName = new TextBox();
        directoryName.setStyleName("gwt-TextBox-inValid");
        directoryName.addKeyboardListener(new StoreSpecExpressionKeyboardListener(
                StoreSpecificationUiAdapter.TYPE_DIRECTORY, directoryName));
        panel.add(directoryName);
        Button addButton = new Button("Add");
        addButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                String name = directoryName.getText();
                if (name.equals("")) {
                    return;
                }

                m_storeService.addSpecification(
                        StoreSpecificationUiAdapter.TYPE_DIRECTORY,
                        name,
                        addSpecificationCallback);
                directoryName.setText("");
            }
        });
        panel.add(addButton);

        return panel;
    }

    /**
     * Same layout and flow as the file tab, but the text is sent as a single IP address
     * specification.
     */
    private Panel buildIpAddressTab() {
        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Enter the IP address of a specific remote instrument."));

        final TextBox ipAddress = new TextBox();
        ipAddress.setStyleName("gwt-TextBox-inValid");
        ipAddress.addKeyboardListener(new StoreSpecExpressionKeyboardListener(
                StoreSpecificationUiAdapter.TYPE_IP_ADDRESS, ipAddress));
        panel.add(ipAddress);
        Button addButton = new Button("Add");
        addButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                String address = ipAddress.getText();
                if (address.equals("")) {
                    return;
                }

                m_storeService.addSpecification(
                        StoreSpecificationUiAdapter.TYPE_IP_ADDRESS,
                        address,
                        addSpecificationCallback);
                ipAddress.setText("");
            }
        });
        panel.add(addButton);

        return panel;
    }

    /**
     * Same layout and flow as the file tab, but the text is sent as a discovery specification for
     * a multicast group.
     */
    private Panel buildDiscoveryTab() {
        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Enter the multicast group address of a collection of remote instruments."));

        final TextBox ipAddress = new TextBox();
        ipAddress.setStyleName("gwt-TextBox-inValid");
        ipAddress.addKeyboardListener(new StoreSpecExpressionKeyboardListener(
                StoreSpecificationUiAdapter.TYPE_DISCOVERY, ipAddress));
        panel.add(ipAddress);

        Button addButton = new Button("Add");
        addButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                String address = ipAddress.getText();
                if (address.equals("")) {
                    return;
                }

                m_storeService.addSpecification(
                        StoreSpecificationUiAdapter.TYPE_DISCOVERY,
                        address.toString(),
                        addSpecificationCallback);
                ipAddress.setText("");
            }
        });
        panel.add(addButton);

        return panel;
    }

    /**
     * Builds the recent-specifications tab: a scrollable tree plus Add, Remove and Remove All
     * buttons acting on it.
     */
    private Panel buildRecentSpecTab() {
        m_recentSpecTree = new Tree();
        m_recentSpecTree.setSize(AREA_WIDTH, AREA_HEIGHT);
        
        ScrollPanel scrollPanel = new ScrollPanel(m_recentSpecTree);
        scrollPanel.setStyleName("tree-list");
        scrollPanel.setSize(AREA_WIDTH, AREA_HEIGHT);

        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Recent Specifications"));
        panel.add(scrollPanel);

        // buttons to manipulate the tree
        HorizontalPanel horizontalPanel = new HorizontalPanel();

        Button addButton = new Button("Add");
        addButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                TreeItem item = m_recentSpecTree.getSelectedItem();
                if (item != null) {
                    Object obj = item.getUserObject();
                    // A selected type heading has no user object, so only a specification leaf can
                    // be copied.
                    if (obj != null) {
                        StoreSpecificationUiAdapter specification = (StoreSpecificationUiAdapter) obj;
                        // The server's reply is handled by copyRecentToSelectedCallback.
                        m_storeService.copyRecentToSelected(specification, copyRecentToSelectedCallback);
                    }
                }
            }
        });
        horizontalPanel.add(addButton);
        addButton.setWidth("100");
        panel.add(horizontalPanel);

        Button removeButton = new Button("Remove");
        removeButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                // The item leaves the tree locally first, and the server is told afterwards; its
                // reply is ignored unless it fails.
                StoreSpecificationUiAdapter specification = removeSelectedItem(m_recentSpecTree);
                if (specification != null) {
                    m_storeService.removeRecentSpecification(specification, m_doNothingCallback);
                }
            }
        });
        horizontalPanel.add(removeButton);
        removeButton.setWidth("100");

        Button removeAllButton = new Button("Remove All");
        removeAllButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                // A null specification is sent to mean every recent specification, and the tree is
                // emptied without waiting for the reply.
                m_storeService.removeRecentSpecification(null, m_doNothingCallback);
                m_recentSpecTree.clear();
            }
        });
        horizontalPanel.add(removeAllButton);
        removeAllButton.setWidth("100");

        return panel;
    }

    /**
     * Builds the selected-specifications tree with its Remove and Remove All buttons; the caller
     * places it above the store list.
     */
    private Panel buildSelectedTree() {
        m_selectedSpecTree = new Tree();
        
        ScrollPanel scrollPanel = new ScrollPanel(m_selectedSpecTree);
        scrollPanel.setStyleName("tree-list");
        scrollPanel.setSize(AREA_WIDTH, AREA_HEIGHT);

        VerticalPanel panel = new VerticalPanel();
        panel.add(new Label("Selected Specifications"));
        panel.add(scrollPanel);

        HorizontalPanel horizontalPanel = new HorizontalPanel();

        Button removeButton = new Button("Remove");
        removeButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                StoreSpecificationUiAdapter specification = removeSelectedItem(m_selectedSpecTree);
                if (specification != null) {
                    // The tree item is already gone, and the store list is fetched again once the
                    // server confirms.
                    m_storeService.removeSelectedSpecification(
                            specification, m_updateSelectedStoresCallback);
                }
            }
        });
        horizontalPanel.add(removeButton);

        Button removeAllButton = new Button("Remove All");
        removeAllButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                // A null specification asks the server to drop every selected specification; the
                // store list refreshes in the callback.
                m_storeService.removeSelectedSpecification(null, m_updateSelectedStoresCallback);
                m_selectedSpecTree.clear();
            }
        });
        horizontalPanel.add(removeAllButton);

        panel.add(horizontalPanel);

        return panel;
    }

    /**
     * Removes a specification from the UI.
     *
     * @param tree The tree to remove the item from.
     * @return The removed item or <code>null</code> if no specification
     *         item is selected.
     */
    protected StoreSpecificationUiAdapter removeSelectedItem(Tree tree) {
        // A type heading has no user object, so selecting one returns null and removes nothing.
        TreeItem selectedItem = tree.getSelectedItem();
        if (selectedItem == null) {
            return null;
        }

        Object o = selectedItem.getUserObject();
        if (o != null) {
            StoreSpecificationUiAdapter specification = (StoreSpecificationUiAdapter)o;

            // remove the selected item
            TreeItem parent = selectedItem.getParentItem();
            selectedItem.remove();

            // if the parent is now an empty group, remove it also
            if (parent.getChildCount() == 0) {
                parent.remove();
            }

            return specification;
        }

        return null;
    }

    /**
     * Counts list box rows, so it only reflects the most recent getSelectedStores reply.
     */
    public int getNumSelectedStores() {
        return m_storeListBox.getItemCount();
    }

    /**
     * Swaps in a fresh stats panel showing the current count, styled invalid when it is zero and
     * valid otherwise.
     */
    protected void refreshStats() {
        m_statsPanel.remove(m_statsText);

        int count = getNumSelectedStores();
        m_statsText = new HTMLPanel("<b>" + count + "</b> Selected Stores");
        if (count == 0) {
            m_statsText.setStyleName("status-value-inValid");
        } else {
            m_statsText.setStyleName("status-value-valid");
        }

        m_statsPanel.add(m_statsText);
    }

    /**
     * Clears the list box and adds each entry in list order, casting every element to String.
     */
    protected void populateListBox(List specifications) {
        m_storeListBox.clear();

        Iterator iterator = specifications.iterator();
        while (iterator.hasNext()) {
            String value = (String)iterator.next();
            m_storeListBox.addItem(value);
        }
    }

    /**
     * Clears the tree, then regroups each specification under its type heading through
     * addTreeItem.
     */
    protected void populateTree(Tree tree, List types) {
        tree.clear();

        Iterator iterator = types.iterator();
        while (iterator.hasNext()) {
            StoreSpecificationUiAdapter specification = (StoreSpecificationUiAdapter)iterator.next();
            addTreeItem(tree, specification);
        }
    }

    /**
     * The label is built with SafeHtmlUtils.fromString, so the expression is escaped and shows as
     * plain text.
     */
    protected void addTreeItem(Tree tree, StoreSpecificationUiAdapter specification) {
        TreeItem item = new TreeItem(com.google.gwt.safehtml.shared.SafeHtmlUtils.fromString(specification.getExpression()));
        item.setUserObject(specification);

        // add the specification under the existing type
        int lastItem = tree.getItemCount();
        // Top-level items are type headings, and the new item goes under the first heading whose
        // text equals the specification's type.
        for (int i = 0; i < lastItem; i++) {
            TreeItem t = tree.getItem(i);
            if (specification.getType().equals(t.getText())) {
                t.addItem(item);
                return;
            }
        }

        // type not found... create and add the type, then add the item
        TreeItem t = new TreeItem(com.google.gwt.safehtml.shared.SafeHtmlUtils.fromString(specification.getType()));
        t.addItem(item);
        tree.addItem(t);
    }

    protected void reportError(Throwable caught) {
        // Shows the failure's message in a browser alert.
        Window.alert(caught.getMessage());
    }

    /**
     * Asks for the current store list; the reply refills the list box and the count.
     */
    protected void updateSelectedStores() {
        m_storeService.getSelectedStores(m_selectedStoresCallback);
    }

    protected void updateRecentSpecs() {
        m_storeService.getRecentSpecifications(m_recentSpecsCallback);
    }

    /**
     * Fetches the store list again each time the page is shown, so it reflects changes made
     * elsewhere.
     */
    public void onShow() {
        updateSelectedStores();
    }

    /**
     * Checks the text box with the server after every key release. An empty reply string styles
     * the box valid, and any other reply styles it invalid.
     */
    private class StoreSpecExpressionKeyboardListener implements KeyboardListener {
        protected String m_specificationType;
        protected TextBox m_expressionTextBox;

        public StoreSpecExpressionKeyboardListener(String specificationType, TextBox expressionTextBox) {
            m_specificationType = specificationType;
            m_expressionTextBox = expressionTextBox;
        }

        public void onKeyDown(Widget widget, char keyCode, int modifiers) {
        }

        public void onKeyPress(Widget widget, char keyCode, int modifiers) {
        }

        public void onKeyUp(Widget widget, char keyCode, int modifiers) {
            AsyncCallback cb = new AsyncCallback() {
                public void onSuccess(Object result) {
                    String errorMessage = (String)result;
                    if (errorMessage.length() == 0) {
                        m_expressionTextBox.setStyleName("gwt-TextBox-valid");
                    } else {
                        m_expressionTextBox.setStyleName("gwt-TextBox-inValid");
                    }
                }

                public void onFailure(Throwable caught) {
                    Window.alert(caught.getMessage());
                }
            };
            // Sends the whole current text on each key release, not just the changed character.
            m_storeService.isSpecificationValid(m_specificationType, m_expressionTextBox.getText(), cb);
        }
    }
}
