/*
 * Async form of ChannelSelectService that the client calls. Each method mirrors the synchronous
 * one, but its result is delivered to the AsyncCallback instead of being returned.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ChannelSelectServiceAsync extends ScnlTableServiceAsync
{
    public void getChannelSettings(AsyncCallback callback);
    
    public void setChannelSettings(ChannelSettingsUiAdapter channelSettings, AsyncCallback callback);

    public void getSelectedChannels(AsyncCallback callback);

    public void getTotalNumberOfChannels(AsyncCallback callback);

    public void getNumberOfSelectedChannels(AsyncCallback callback);
}
