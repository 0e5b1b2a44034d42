/*
 * Carries one store specification between server and page over GWT RPC. Its type strings double as
 * the tree heading text, and the action field holds bit flags that tell the page which lists a
 * newly added specification joined.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class StoreSpecificationUiAdapter implements IsSerializable {

    /**
     * Used both as the type sent with a request and as the heading label in the page's trees.
     */
    public static final String TYPE_FILE = "File";
    public static final String TYPE_DIRECTORY = "Directory";
    public static final String TYPE_IP_ADDRESS = "IP Address";
    public static final String TYPE_DISCOVERY = "Discovery";

    /**
     * Separate bits that can be combined: 3 means the specification was added to both the recent
     * and selected lists.
     */
    public static final int ACTION_ADD_RECENT = 1;
    public static final int ACTION_ADD_SELECTED = 2;

    private int m_objectId;
    private String m_type;
    private String m_expression;
    /**
     * Not set by the three-argument constructor, so it stays 0 until setAction is called.
     */
    private int m_action; // see ACTION_* variables

    /**
     * GWT RPC needs a no-argument constructor to rebuild this object on arrival.
     */
    public StoreSpecificationUiAdapter() {
        // satisfy GWT RPC class spec
    }

    public StoreSpecificationUiAdapter(int objectId, String type, String expression) {
        m_objectId = objectId;
        m_type = type;
        m_expression = expression;
    }

    public int getObjectId() {
        return m_objectId;
    }

    public String getType() {
        return m_type;
    }

    public String getExpression() {
        return m_expression;
    }

    public int getAction() {
        return m_action;
    }

    public void setAction(int action) {
        m_action = action;
    }
}
