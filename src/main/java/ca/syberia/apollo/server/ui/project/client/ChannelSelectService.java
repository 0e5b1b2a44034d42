/*
 * Server-side RPC contract for channel selection: read and store the filter settings, list the
 * selected channels with their names, and report counts. It extends ScnlTableService.
 */
package ca.syberia.apollo.server.ui.project.client;

public interface ChannelSelectService extends ScnlTableService
{        
	/**
	 * Path that the client appends to the module base URL to reach this service.
	 */
	static final String relativeURL = "channelSelectService";

	public ChannelSettingsUiAdapter getChannelSettings();
	
	public boolean setChannelSettings(ChannelSettingsUiAdapter channelSettings);

    public ChannelNamesUiAdapter [] getSelectedChannels();

    /**
     * Returns the total number of channels.
     */
    public int getTotalNumberOfChannels();

    public int getNumberOfSelectedChannels();
}
