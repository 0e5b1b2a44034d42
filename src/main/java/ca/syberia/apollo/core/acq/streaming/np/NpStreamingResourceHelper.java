/*
 * Configuration view for NP streaming: flags for which kinds of data are streamed, the retransmit
 * strategy field, a short-term-complete threshold for retransmits, and a filter string, on top of
 * the settings it extends.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.streaming.StreamingResourceHelper;
import ca.syberia.field.NmxField;

public interface NpStreamingResourceHelper extends StreamingResourceHelper, ShortTermCompleteConfiguration {

	public boolean isStreamingTimeSeries();
	public boolean isStreamingSubSampledTimeSeries();
	public boolean isStreamingSohEnvironmental();
	public boolean isStreamingSohSystem();
	public boolean isStreamingTriggers();	
	public boolean isStreamingAlerts();
	public boolean isStreamingRaw();
	public NmxField getReTxStrategy();

	public int getReTxShortTermCompleteThreshold();
	public String getFilter();

}
