/*
 * GWT RPC service contract for setting, validating and reading a table file path, creating the
 * table and setting a channel name; relativeURL holds the service's path.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializableException;

public interface ScnlTableService extends RemoteService
{
    public static String relativeURL = "scnlTableService";

    public boolean setScnlTableFileName(String filePath);
    public String getScnlTableFileName();
    public void createScnlTable() throws SerializableException;
    public boolean setChannelName(ChannelNamesUiAdapter chanNamesAdapter);
    public boolean validateFileName(String filePath) throws SerializableException;
}
