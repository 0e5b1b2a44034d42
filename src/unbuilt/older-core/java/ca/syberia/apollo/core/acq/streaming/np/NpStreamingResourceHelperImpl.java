/*
 * Reads the streaming settings of one templated configuration entry and caches each one as a typed
 * field value. The destination address, port, streaming enable and SOH flag are read under the
 * entry's table entry type. The throttle enable and bit rate are read under the throttle resource
 * type. Fragment size, NT enable and block-level CRC are read under the NT resource type.
 * initializeRDFAndUpdateValues reloads all of them at once; otherwise each getter loads its own
 * value the first time its field is still null and reuses it afterwards.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.AbstractResourceHelper;
import ca.syberia.apollo.core.acq.streaming.ThrottleResourceHelper;
import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Serves both as the streaming helper and, through getThrottleResourceTemplate, as its own
 * throttle helper.
 */
public class NpStreamingResourceHelperImpl extends AbstractResourceHelper implements NpStreamingResourceHelper {

	/**
	 * Each cached value starts as null, meaning not yet loaded; its getter loads and stores it on
	 * first use.
	 */
	private NmxBoolean m_streamingEnabled;
	private NmxField m_ipAddress;
	private NmxNumber m_port;
	private NmxBoolean m_streamingSoh;
	private NmxBoolean m_throttleEnabled;
	private NmxNumber m_throttleBitRate;
	private NmxBoolean m_ntEnabled;
	private NmxBoolean m_blockLevelCrcEnabled;
	private NmxNumber m_fragmentSize;

	/**
	 * @param entry
	 *            the templated entry holding the streaming resources
	 */
	public NpStreamingResourceHelperImpl(TemplatedEntry entry) {
		super(entry);
	}

	@Override
	protected void initializeRDFAndUpdateValues() throws Exception {

		// initializeRDF is called before any value is read, and the nine loads that follow
		// overwrite every cached field, so values cached by earlier getter calls are replaced.
		initializeRDF();
		m_ipAddress = loadIpAddress();
		m_port = loadPortNumber();
		m_streamingEnabled = loadStreamingEnabled();
		m_throttleBitRate = loadThrottleBitRate();
		m_throttleEnabled = loadThrottleEnabled();
		m_streamingSoh = loadStreamingSoh();
		m_blockLevelCrcEnabled = loadBlockLevelCrc();
		m_fragmentSize = loadFragmentSize();
		m_ntEnabled = loadIsNtEnabled();
	}

	/**
	 * Resource type under which the throttle enable flag and bit rate are looked up, kept apart
	 * from the table entry type used for the streaming settings.
	 */
	private NmxField getThrottleType() {
		return ThrottleResourceOwner.TYPE_THROTTLE;
	}

	public String getIpAddress() {

		if (m_ipAddress == null) {
			m_ipAddress = loadIpAddress();
		}
		// The address is kept as the raw field and read with getString, without the getBoolean or
		// getInteger conversion the other values go through.
		return m_ipAddress.getString();
	}

	public int getPortNumber() {

		if (m_port == null) {
			m_port = loadPortNumber();
		}
		return m_port.intValue();
	}

	public boolean isStreamingEnabled() {

		if (m_streamingEnabled == null) {
			m_streamingEnabled = loadStreamingEnabled();
		}
		return m_streamingEnabled.booleanValue();
	}

	public boolean isStreamingSoh() {

		if (m_streamingSoh == null) {
			m_streamingSoh = loadStreamingSoh();
		}
		return m_streamingSoh.booleanValue();
	}

	public boolean isThrottleEnabled() {

		if (m_throttleEnabled == null) {
			m_throttleEnabled = loadThrottleEnabled();
		}
		return m_throttleEnabled.booleanValue();
	}

	public TemplatedEntry getNtResourceTemplate() {
		// Not cached: each call looks up the NT resource group of the entry again.
		return getTemplatedEntry().getResourceGroup(PredefinedTokens.NMX_TYPE_NT, -1);
	}

	public ThrottleResourceHelper getThrottleResourceTemplate() {
		// Returns this object itself, so whatever reads throttle settings through it works from
		// this same entry.
		return this;
	}

	public int getThrottleBitRate() {
		if (m_throttleBitRate == null) {
			m_throttleBitRate = loadThrottleBitRate();
		}
		return m_throttleBitRate.intValue();
	}

	private NmxBoolean loadThrottleEnabled() {

		NmxField value = getResourceValue(this.getThrottleType(), ConfigSchema.TYPE_ENABLE);
		return getBoolean(value);
	}

	private NmxNumber loadThrottleBitRate() {

		NmxField value = getResourceValue(this.getThrottleType(), ConfigSchema.TYPE_BITRATE);
		return getInteger(value);

	}
	

	private NmxBoolean loadStreamingEnabled() {

		// Uses the same ENABLE key as the throttle flag, but under the table entry type, so the
		// two flags are stored separately.
		return getBoolean(getResourceValue(getTableEntryType(), ConfigSchema.TYPE_ENABLE));
	}

	private NmxBoolean loadStreamingSoh() {

		return getBoolean(getResourceValue(getTableEntryType(), PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH));
	}

	private NmxNumber loadPortNumber() {
		/* Get port number */
		NmxField type = ConfigSchema.TYPE_NETWORK_PORT;
		NmxField resourceValue = getResourceValue(getTableEntryType(), type);
		return getInteger(resourceValue);

	}

	private NmxField loadIpAddress() {
		/* Get ip address */
		NmxField type = ConfigSchema.TYPE_IPADDRESS;
		NmxField resourceValue = getResourceValue(getTableEntryType(), type);
		return resourceValue;
	}

	/**
	 * Fragment size, NT enable and block-level CRC are all read under the NT resource type rather
	 * than the table entry type.
	 */
	private NmxNumber loadFragmentSize() {
		/* Get Fragment Size */
		NmxField fragmentSize = getResourceValue(PredefinedTokens.NMX_TYPE_NT,
						PredefinedTokens.NMX_TYPE_NT_FRAGMENT_SIZE);
		return getInteger(fragmentSize);
	}

	public int getFragmentSize() {
		if (m_fragmentSize == null) {
			m_fragmentSize = loadFragmentSize();
		}
		return m_fragmentSize.intValue();
	}

	private NmxBoolean loadIsNtEnabled() {
		/* Get NT Enable */
		NmxField enabled = getResourceValue(PredefinedTokens.NMX_TYPE_NT, PredefinedTokens.NMX_TYPE_ENABLE);
		return getBoolean(enabled);
	}

	public boolean isNtEnabled() {
		if (m_ntEnabled == null) {
			m_ntEnabled = loadIsNtEnabled();
		}
		return m_ntEnabled.booleanValue();
	}

	private NmxBoolean loadBlockLevelCrc() {
		NmxField blockLevelCrcEnabled = getResourceValue(PredefinedTokens.NMX_TYPE_NT,
						PredefinedTokens.NMX_TYPE_BLOCK_LEVEL_CRC);
		return getBoolean(blockLevelCrcEnabled);
	}

	public boolean isBlockCrcEnabled() {
		if (m_blockLevelCrcEnabled == null) {
			m_blockLevelCrcEnabled = loadBlockLevelCrc();
		}
		return m_blockLevelCrcEnabled.booleanValue();
	}

}
