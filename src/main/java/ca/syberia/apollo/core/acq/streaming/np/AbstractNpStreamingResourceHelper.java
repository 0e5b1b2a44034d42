package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceResourceHelper;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Helper class for streaming resource items
 * 
 */
public abstract class AbstractNpStreamingResourceHelper extends
		AbstractTemplatedServiceResourceHelper {

	protected AbstractNpStreamingResourceHelper(InstrumentId instrumentId,
			NmxField entry) {
		super(instrumentId, entry);
	}

	/**
	 * Do we need to filter the data stream
	 * 
	 * @return true if data streaming filter is enabled, false otherwise
	 */
	public boolean isFiltering() {
		// The comparison is by string. An unset filter is reported by getFilter as the default
		// channel list, so unset means no filtering.
		return !getFilter().equals(
				AbstractNpStreamingTemplateCreator.DEFAULT_STREAMING_CHANNEL_LIST
						.toString());
	}

	/**
	 * Get throttle type
	 */
	private NmxField getThrottleType() {
		return PredefinedTokens.NMX_TYPE_THROTTLE;
	}

	@Override
	protected NmxField getNameType() {
		return PredefinedTokens.NMX_TYPE_LABEL;
	}

	/**
	 * Determine if time series is enabled
	 * 
	 * @return true if time series enabled
	 */
	public boolean isStreamingTimeSeries() {
		// Time series is on by default. Every other streaming type is off unless configured.
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_TIMESERIES,
				NmxBoolean.TRUE);
	}

	/**
	 * Determine if sub sampled time series is enabled
	 * 
	 * @return true if sub sampled time series is enabled
	 */
	public boolean isStreamingSubSampledTimeSeries() {
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SUBSAMPLEDTIMESERIES,
				NmxBoolean.FALSE);
	}

	/**
	 * Determine if SOH environmental packets are enabled
	 * 
	 * @return true if SOH is enabled
	 */
	public boolean isStreamingSohEnvironmental() {
		// The SOH "all" flag turns this on whatever the specific flag says. The same applies to
		// system, triggers and alerts, but not to raw or time series.
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ARM,
				NmxBoolean.FALSE)
				|| isStreamingTypeEnabled(
						PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ALL,
						NmxBoolean.FALSE);
	}

	/**
	 * Determine if SOH system packets are enabled
	 * 
	 * @return true if SOH system is enabled
	 */
	public boolean isStreamingSohSystem() {
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_SYSTEM,
				NmxBoolean.FALSE)
				|| isStreamingTypeEnabled(
						PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ALL,
						NmxBoolean.FALSE);
	}

	/**
	 * Determine if trigger packets are enabled
	 * 
	 * @return true if triggers packets are enabled
	 */
	public boolean isStreamingTriggers() {
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_TRIGGERS,
				NmxBoolean.FALSE)
				|| isStreamingTypeEnabled(
						PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ALL,
						NmxBoolean.FALSE);
	}

	/**
	 * Determine if alert packets are enabled
	 * 
	 * @return true if alert packets are enabled
	 */
	public boolean isStreamingAlerts() {
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_ALERTS,
				NmxBoolean.FALSE)
				|| isStreamingTypeEnabled(
						PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ALL,
						NmxBoolean.FALSE);
	}

	/**
	 * Determine if RAW packets are enabled
	 * 
	 * @return true if RAW packets are enabled
	 */
	public boolean isStreamingRaw() {
		return isStreamingTypeEnabled(
				PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_RAW,
				NmxBoolean.FALSE);
	}

	private boolean isStreamingTypeEnabled(NmxField trigger,
			NmxBoolean defaultValue) {

		// A missing value falls back to the given default rather than to false.
		NmxBoolean nmxBoolean = this
				.getBoolean(this.getResourceValueWithType(trigger));

		if (nmxBoolean == null) {
			// not defined
			return defaultValue.booleanValue();
		}
		return nmxBoolean.booleanValue();
	}

	/**
	 * Return the enable status of the throttle
	 * 
	 * @return true enabled, false not enabled
	 */
	public boolean isThrottleEnabled() {
		// Unlike the streaming type flags, there is no default here. The throttle enable value
		// must be present in the configuration.
		NmxBoolean b = this.getBoolean(this.getResourceValue(
				this.getThrottleType(), ConfigSchema.TYPE_ENABLE));
		return b.booleanValue();
	}

	/**
	 * Get the Retransmission - short term complete threshold
	 * 
	 * @return the threshold
	 */
	public int getReTxShortTermCompleteThreshold() {
		// The threshold value must be configured. There is no default.
		return this
				.getNumber(
						this.getResourceValueWithType(PredefinedTokens.NMX_TYPE_STREAMINGDATA_RETX_SHORTTERMCOMPLETE_THRESHOLD))
				.intValue();
	}

	/**
	 * Get the Retransmission queueing strategy to use
	 * 
	 * @return the strategy
	 */
	public NmxField getReTxStrategy() {
		// May return null when unset. ReTxHandlerHolder.createReTxRequestQueue receives whatever
		// is returned.
		return this
				.getResourceValueWithType(PredefinedTokens.NMX_TYPE_STREAMINGDATA_RETX_STRATEGY);
	}

	/**
	 * Get the throttle bit rate
	 * 
	 * @return the bit rate
	 */
	public int getThrottleBitRate() {
		// Read from the throttle group. The value must be configured and is truncated to an int.
		return this.getNumber(
				this.getResourceValue(this.getThrottleType(),
						PredefinedTokens.NMX_TYPE_BITRATE)).intValue();
	}

	/**
	 * Get the port number
	 * 
	 * @return the port number
	 */
	protected NmxNumber getPortNumber() {
		final NmxField resourceValue = this
				.getResourceValueWithType(PredefinedTokens.NMX_TYPE_NETWORK_PORT);
		return this.getNumber(resourceValue);
	}

	/**
	 * Get the IP address
	 * 
	 * @return the IP address
	 */
	protected NmxField getIpAddress() {
		return this.getResourceValueWithType(ConfigSchema.TYPE_IPADDRESS);
	}

	/**
	 * Get the filter sequence
	 * 
	 * @return the filter sequence
	 */
	public String getFilter() {
		final NmxField value = this
				.getResourceValueWithType(PredefinedTokens.NMX_TYPE_STREAMING_FILTERED_SCNLLIST);
		// Falling back to the default list keeps isFiltering false when no filter is configured.
		if (value == null) {
			return AbstractNpStreamingTemplateCreator.DEFAULT_STREAMING_CHANNEL_LIST
					.toString();
		}
		return value.toString();
	}

	/**
	 * Get the fragment size for NT packets
	 * 
	 * @return the fragment size
	 */
	public int getFragmentSize() {
		// Read from the NT group. This value and the NT enable flags must be present, since no
		// default is applied.
		return getNumber(
				getResourceValue(PredefinedTokens.NMX_TYPE_NT,
						PredefinedTokens.NMX_TYPE_NT_FRAGMENT_SIZE))
				.intValue();
	}

	/**
	 * Is NT packet generation enabled?
	 * 
	 * @return true if NT packet generation enabled, false not
	 */
	public boolean isNtEnabled() {
		return getBoolean(
				getResourceValue(PredefinedTokens.NMX_TYPE_NT,
						PredefinedTokens.NMX_TYPE_ENABLE)).booleanValue();
	}

	/**
	 * Is block level CRC enabled?
	 * 
	 * @return true if block level CRC is enabled
	 */
	public boolean isBlockCrcEnabled() {
		return this.getBoolean(
				getResourceValue(PredefinedTokens.NMX_TYPE_NT,
						PredefinedTokens.NMX_TYPE_BLOCK_LEVEL_CRC))
				.booleanValue();
	}

	/**
	 * Is Short Term Complete data enabled.
	 * 
	 * @return true if short term complete data enabled
	 */
	public boolean isShortTermCompleteEnabled() {
		NmxBoolean shortTermCompleteEnabled = this
				.getBoolean(getResourceValue(
						PredefinedTokens.NMX_TYPE_SHORTTERMCOMPLETE,
						PredefinedTokens.NMX_TYPE_ENABLE));

		// Absent means disabled.
		return shortTermCompleteEnabled == null ? false
				: shortTermCompleteEnabled.booleanValue();
	}

	/**
	 * Get the duration threshold in seconds for short term complete data
	 * 
	 * @return the threshold in seconds
	 */
	public int getShortTermCompleteThresholdSeconds() {
		NmxNumber shortTermCompleteThresholdSeconds = this
				.getNumber(getResourceValue(
						PredefinedTokens.NMX_TYPE_SHORTTERMCOMPLETE,
						PredefinedTokens.NMX_TYPE_SHORTTERMCOMPLETETHRESHOLD));
		// Unlike the enable flag, the threshold has no default and must be configured.
		return shortTermCompleteThresholdSeconds.intValue();
	}
}
