/*
 * Asynchronous client counterpart of ScnlTableService: each method mirrors one there, with its
 * result or exception delivered to the AsyncCallback instead.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ScnlTableServiceAsync
{
    public void setScnlTableFileName(String filePath, AsyncCallback callback);
    public void getScnlTableFileName(AsyncCallback callback);
    public void createScnlTable(AsyncCallback callback);
    public void setChannelName(ChannelNamesUiAdapter chanNamesAdapter, AsyncCallback callback);
    public void validateFileName(String filePath, AsyncCallback callback);
}
