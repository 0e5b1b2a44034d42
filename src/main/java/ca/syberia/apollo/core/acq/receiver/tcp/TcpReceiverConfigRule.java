/*
 * Configuration rule that fails when two indexed raw-data channel index resources hold the same
 * proposed or current value. isConsistent walks every resource of the channel index type and
 * records each value in a set. It adds an error message for the propose activity on each later
 * resource whose value was already seen.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks whether the TCP receivers are configured consistently.
 */
public class TcpReceiverConfigRule extends AbstractConfigRule
{
	/**
	 * Creates the TcpReceiverConfigRule.
	 */
	TcpReceiverConfigRule()
	{
		super(MyInstrumentId.get());
	}


	@Override
	protected boolean isConsistent() throws ValidationException
	{
		// Holds the values seen so far; NmxField equality decides what counts as a duplicate.
		Set<NmxField> checkedChannelIndexValues = new HashSet<NmxField>();
		
		ConfigurationRdfModelReadOnly rdf = getConfigService().getRdf();
		
		Collection<NmxField> indicies = rdf.getResourcesOfType(PredefinedTokens.NMX_TYPE_RAWDATA_CHANNELINDEX);
		
		boolean answer = true;
		
		for (NmxField channelIndexResource : indicies)
		{
			// Resources that are not indexed are neither checked nor recorded.
			if (channelIndexResource.isIndexed())
			{
				if (checkedChannelIndexValues.contains(getProposedOrCurrentValue(channelIndexResource)))
				{
					// Checking continues after a clash so every duplicate gets its own message:
					// with three resources at 2001, the second and third each get one and the
					// first gets none.
					answer = false;
					
					ConfigResponse message = new ConfigResponse(ConfigResponse.MessageType.ERROR,
																ConfigResponse.ActivityType.PROPOSE,
																channelIndexResource,
        														getConfigService().getRdf().getLabelString(channelIndexResource),
        														"Raw Channel Index " + getProposedOrCurrentValue(channelIndexResource) + " is already taken");
					addMessage(message);
				}

				// Recording after the check means a resource is only ever compared with those
				// before it.
				checkedChannelIndexValues.add(getProposedOrCurrentValue(channelIndexResource));
			}
		}
			
			
		return answer;
	}
}
