package ca.syberia.apollo.retrieval.configuration;

import ca.syberia.apollo.retrieval.store.ResourceOwnerRetrieval;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.channelpath.ChannelPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rule to verify that the default channel names are unique.
 * Checks channels 1 through numChannels and 101 through 100 + numChannels.
 */
public class UniqueChannelNamesRule extends AbstractConfigRule
{
    /**
     * Channels are checked in two ranges, 1 to this value and 101 to 100 plus it.
     */
    final private int m_numChannels;

    /**
     * Creates the rule for an instrument.
     * @param instrument instrument the rule applies to
     * @param numChannels number of channels - one based
     */
    public UniqueChannelNamesRule(InstrumentId instrument, int numChannels)
    {
        super(instrument);
        m_numChannels = numChannels;
    }

    @Override
    protected boolean isConsistent() throws ValidationException
    {
        Map<ChannelPath, String> channelChannelPathRes = new HashMap<ChannelPath, String>();
        List<String> messages = new ArrayList<String>();

        // check channels 1 to numChannels
        for (int channelIndex=1; channelIndex<= m_numChannels; channelIndex++)
        {
            assertUniqueName(channelChannelPathRes, channelIndex, messages);
        }

        // check channels 101 to 100 + numChannels
        for (int channelIndex=101; channelIndex <= 100 + m_numChannels; channelIndex++)
        {
            assertUniqueName(channelChannelPathRes, channelIndex, messages);
        }

        // if there were any problems report the first error message.
        if (!messages.isEmpty())
        {
            // Every collision is collected, but only the first one is reported.
            StringBuilder error = new StringBuilder(messages.get(0));
            // This error cannot be resolved by the system, so issue an error back to the user:
            addMessage(new ConfigResponse(
                    ConfigResponse.MessageType.ERROR,
                    ConfigResponse.ActivityType.PROPOSE,
                    ConfigServiceFinder.get().getResourceByName(PredefinedTokens.RESOURCE_RETRIEVAL),
                    "Channel Names", error.toString()));

            return false;
        }
        return true;
    }

    /**
     * Determines if the channel name for the channel is unique.
     * @param defaultChannelPathRes the map of ChannelPaths to the label of the channel using them
     * @param channelIndex the index of the channel
     * @param messages list to which any error messages are added.
     */
    private void assertUniqueName(Map<ChannelPath, String> defaultChannelPathRes, int channelIndex, List<String> messages)
    {
        // get the network and station name
        NmxField network = getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME);
        // Proposed values take priority, so the check covers a pending change before it is
        // applied.
        NmxField station = getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_RETRIEVAL_STATIONNAME);

        // get the location name
        NmxField locationChannel = ResourceOwnerRetrieval.getLocationResourceName(channelIndex);
        String location = getProposedOrCurrentValueByName(locationChannel).toString();

        // get the channel code
        NmxField channelCodeResourceName = ResourceOwnerRetrieval.getChannelResourceName(channelIndex);
        NmxField channelCodeResource = getConfigService().getResourceByName(channelCodeResourceName);
        String channelCode = getProposedOrCurrentValue(channelCodeResource).toString();
        // The RDF label names the channel in the error message.
        String channelName = getConfigService().getRdf().getLabel(channelCodeResource).toString();

        ChannelPath channelPath = new ChannelPath(network.toString(), station.toString(), location.toString(), channelCode.toString());
        // put returns the earlier label for the same path, which means two channels resolve to one
        // name. Both index ranges share this map, so collisions across them are caught too.
        String registeredChannelName = defaultChannelPathRes.put(channelPath, channelName);
        if (registeredChannelName != null)
        {
            messages.add(channelPath + " is used for both " + registeredChannelName + " and " + channelName);
        }
    }
}
