/*
 * Mutable pair of a channel identifier and its display name, ordered by identifier so that
 * collections of them sort by channel.
 */
package ca.syberia.apollo.server.ui.project.client;

import java.io.Serializable;

/**
 * Data holder class for the list of channel names 
 *
 */

public class ChannelNamesUiAdapter implements Serializable, Comparable
	{
		
		String m_channel;
		String m_channelName;
		
		
		public ChannelNamesUiAdapter()
		{
			
		}
		
		public ChannelNamesUiAdapter(String channel, String channelName)
		{
			setChannel(channel);
			setChannelName(channelName);	
		}

		public String getChannel()
		{
			return m_channel;
		}

		public void setChannel(String channel)
		{
			m_channel = channel;
		}

		public String getChannelName()
		{
			return m_channelName;
		}

		public void setChannelName(String channelName)
		{
			m_channelName = channelName;
		}

		/**
		 * Compares only the channel field using String ordering, so A1 sorts before B1 whatever
		 * their names are. Both channels must be non-null, and o must be this type.
		 */
		public int compareTo(Object o)
		{
			ChannelNamesUiAdapter chl = (ChannelNamesUiAdapter) o;
			return getChannel().compareTo(chl.getChannel());
		}

		
	}
