package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.NmxField;

/**
 * Abstracts the operations registering and removing channel servers, so that
 * channel servers may register or unregister themselves with a channel packet source.
 *
 */
public interface ChannelServerRegistration {
   /**
    * Servers are keyed by channel id. AbstractChannelServer passes its cached id and itself, and
    * returns this result.
    */
   public boolean registerChannelServer(final NmxField channelId, final ChannelServer streamer);

   public boolean unRegisterChannelServer(final NmxField channelId);
}
