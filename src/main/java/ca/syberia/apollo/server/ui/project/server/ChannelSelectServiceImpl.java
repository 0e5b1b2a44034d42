/*
 * Serves the channel-selection screen for the project bound to the caller's session: it reads and
 * writes that project's channel settings, counts channels and lists the selected ones. Each
 * selected channel is paired with its readable entry from the project's SCNL table, then the list
 * is sorted and returned as an array. The project comes from the inherited getProject().
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.ui.project.client.ChannelNamesUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ChannelSelectService;
import ca.syberia.apollo.server.ui.project.client.ChannelSettingsUiAdapter;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelSelectServiceImpl

    extends ScnlTableServiceImpl

    implements ChannelSelectService

{

    public ChannelSettingsUiAdapter getChannelSettings()
    {
        return getProject().getChannelSettings();
    }


    public boolean setChannelSettings(ChannelSettingsUiAdapter settings)
    {
        return getProject().setChannelSettings(settings);
    }


    public ChannelNamesUiAdapter[] getSelectedChannels()
    {
        List<NmxField> names = getSelectedChannelsAsList();
        // A null list means the selection couldn't be read, so the caller gets an unchecked
        // exception rather than an empty array.
        if(names == null)
        {
            throw new RuntimeException("Unable to get selected channels");
        }
        List<ChannelNamesUiAdapter> list = new ArrayList<ChannelNamesUiAdapter>();
        ScnlTable table = getProject().getScnlTable();
        for(NmxField f: names)
        {
            ChannelMapItem item = table.get(f);
            // A channel with no SCNL table entry is still listed, with an empty readable name.
            String readable = "";
            if(item != null)
            {
                readable = item.toString();
            }
            ChannelNamesUiAdapter selectedChannel = new ChannelNamesUiAdapter(f.getString(), readable);
            list.add(selectedChannel);
        }
        // The order comes from ChannelNamesUiAdapter's own comparison.
        Collections.sort(list);
        return list.toArray(new ChannelNamesUiAdapter[list.size()]);
    }


    public int getTotalNumberOfChannels()
    {
        ProjectSpec project = getProject();
        // Only the counts here tolerate a missing project, returning 0; the other methods call
        // getProject() and use the result directly.
        if(project == null)
        {
            return 0;
        }
        return  project.getTotalNumberOfChannels();
    }


    public int getNumberOfSelectedChannels()
    {
        return getProject().getSelectedChannels().size();
    }

}
