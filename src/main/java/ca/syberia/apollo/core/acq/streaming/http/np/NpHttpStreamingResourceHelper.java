/*
 * Combines the NP and HTTP streaming helper interfaces into one type, so a single helper can serve
 * both layers.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.http.HttpStreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;

public interface NpHttpStreamingResourceHelper
    extends NpStreamingResourceHelper,HttpStreamingResourceHelper
{

}
