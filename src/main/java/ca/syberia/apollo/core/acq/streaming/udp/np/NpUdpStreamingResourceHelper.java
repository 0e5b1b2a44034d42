/*
 * Combines NP streaming, UDP streaming and NT settings in one type, so a single helper can be
 * passed wherever any of them is expected.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.udp.UdpStreamingResourceHelper;
import ca.syberia.apollo.core.nt.NtConfig;

public interface NpUdpStreamingResourceHelper extends NpStreamingResourceHelper, UdpStreamingResourceHelper, NtConfig
{
    // no additional methods.
}
