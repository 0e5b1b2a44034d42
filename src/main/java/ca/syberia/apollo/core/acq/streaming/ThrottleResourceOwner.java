/*
 * Builds and owns a configurable throttle resource made of two child settings, an enable flag and
 * a maximum output bit rate, and reads their current values back as a ThrottleResourceHelper. The
 * constructor only stores the URIs for the two settings. The settings themselves are created in
 * addResources, which registers the flag and then the bit rate with the base owner. The getters
 * read those registered resources, so addResources must have run before they are called. The class
 * serves as its own throttle resource template.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * Maintain a configurable throttle resource holding an enable flag and a
 * maximum output bit rate, and answer queries about its contents.
 */
public class ThrottleResourceOwner extends ResourceOwnerLocal implements
		ThrottleResourceHelper {

	private static final String LABEL_THROTTLE_BIT_RATE = "Maximum throughput";

	/**
	 * Lower bound passed to the bit-rate range validator; the upper bound is Integer.MAX_VALUE.
	 */
	private static final int MINIMUM_BIT_RATE = 4800;

	protected static final NmxField THROTTLE_LABEL = NmxFieldFactory
			.load("Throttle");

	public final static NmxField TYPE_THROTTLE = PredefinedTokens.NMX_TYPE_THROTTLE;

	/**
	 * Initial value given to the bit-rate setting when it is created.
	 */
	public static final int DEFAULT_THROTTLE_BIT_RATE = 38400;

	private ConfigResource m_throttleBitRate;

	private BooleanResource m_throttleEnable;

	private final NmxField m_enableUri;

	private final NmxField m_bitRateUri;

	public ThrottleResourceOwner(NmxField relativeResourcesUri,
			NmxField enableUri, NmxField bitRateUri) {
		super(relativeResourcesUri, TYPE_THROTTLE, -1, new Label(
				THROTTLE_LABEL));
		m_enableUri = enableUri;
		m_bitRateUri = bitRateUri;
	}

	public void init() {
		super.init(true);
	}

	private void addThrottleEnable() {
		m_throttleEnable = new BooleanResource(m_enableUri,
				ConfigSchema.TYPE_ENABLE);
		// The throttle starts out disabled until it is configured.
		m_throttleEnable.setFalse();
		m_throttleEnable.setLabel("Enable throttle");
		m_throttleEnable
				.setComment("Enable throttle; when both throttle and tdma is enabled, "
						+ "choose the one with smaller bit rate as transfer rate.");
		addConfigurableResource(m_throttleEnable);
	}

	private void addThrottleBitRate() {
		m_throttleBitRate = new ConfigResource(m_bitRateUri,
				ConfigSchema.TYPE_BITRATE,
				NmxFieldFactory.load(LABEL_THROTTLE_BIT_RATE),
				NmxFieldFactory.load("Maximum output bit rate"),
				NmxSchema.UNIT_BITS_PER_SECOND, createBitRangeValidator(),
				NmxNumber.get((long) DEFAULT_THROTTLE_BIT_RATE), true);
		addConfigurableResource(m_throttleBitRate);
	}

	private RangeValidator createBitRangeValidator() {
		// The validator is keyed by the bit-rate URI joined with the validator suffix, and it
		// bounds values between 4800 and Integer.MAX_VALUE.
		return new RangeValidator(MultiField.get(new NmxField[] { m_bitRateUri,
				PredefinedTokens.SUFFIX_VALIDATOR }), MINIMUM_BIT_RATE,
				Integer.MAX_VALUE);
	}

	protected void addResources() {
		addThrottleEnable();
		addThrottleBitRate();
	}

	public boolean isThrottleEnabled() {
		return m_throttleEnable.getBooleanValue();
	}

	public int getThrottleBitRate() {
		// The stored value is cast to NmxNumber, so the setting must hold a number, which is then
		// read as an int.
		final NmxNumber value = (NmxNumber) m_throttleBitRate.getValue();

		return value.intValue();
	}

	public ThrottleResourceHelper getThrottleResourceTemplate() {
		return this;
	}
}
