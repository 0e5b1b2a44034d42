/*
 * Defines and checks the settings used when a store is created: total size in MB (or the
 * full-store token, meaning all usable free space), a read-only flag, a maximum volume size in MB,
 * and a segment size in KB (or the system-selected token). addResources builds the four resources.
 * Every getter reads the fields it fills, so it must run first. Getters turn the stored MB and KB
 * values into bytes. verify checks the proposed sizes against free disk space and against a
 * minimum of 100 segments per store, while accept and setStoreSizeInMBAsString replace the segment
 * size with a default derived from the store size.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.meta.Label;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractStoreCreationResourceOwner extends
		ResourceOwnerLocal implements StoreCreationResourceOwner {

	public static final NmxField TYPE_STORECREATION = PredefinedTokens.NMX_TYPE_STORE_CREATION;

	private static final NmxField STORE_READ_ONLY_LABEL = new NmxString(
			"Read only");
	public static final NmxField STORE_READ_ONLY_URI = PredefinedTokens.RESOURCE_STORE_READONLY;

	private static final NmxField STORE_SIZE_LABEL = new NmxString("Size");
	public static final NmxField STORE_SIZE_URI = PredefinedTokens.RESOURCE_STORE_TOTALSIZE;

	private static final NmxField STORE_SEGMENT_SIZE_LABEL = new NmxString(
			"Segment Size");
	public static final NmxField STORE_SEGMENT_SIZE_URI = PredefinedTokens.RESOURCE_STORE_SEGMENTSIZE;

	private static final NmxField STORE_VOLUME_SIZE_LABEL = new NmxString(
			"Maximum Volume Size");
	public static final NmxField STORE_VOLUME_SIZE_URI = PredefinedTokens.RESOURCE_STORE_MAXVOLUMESIZE;

	public static final NmxField STORE_RESOURCE_URI = PredefinedTokens.RESOURCE_STORE;

	protected static final String LABEL = "Store Creation";

	/**
	 * Also serves as KB per MB: verifySegmentSize and getDefaultSegmentSizeForStoreSizeInKB
	 * multiply MB by it to get KB, so 50 MB becomes 51200 KB.
	 */
	private static final long BYTES_PER_KB = 1024L;
	private static final long BYTES_PER_MB = 1024L * BYTES_PER_KB;

	/**
	 * Defaults are in the units of their resources: 1024 MB for a volume and 1024 KB for a
	 * segment.
	 */
	private static final NmxField DEFAULT_VOLUME_SIZE = new NmxNumber(1024);
	private static final NmxField DEFAULT_SEGMENT_SIZE = new NmxNumber(1024);

	/**
	 * A store must hold at least this many segments; it drives hasEnoughSegments and the 13 MB
	 * minimum reported by getMinimumStoreSizeInMB.
	 */
	private static final int MINIMUM_NUM_SEGMENTS = 100;

	private ConfigResource m_storeSize;
	private ConfigResource m_maxVolumeSize;
	private ConfigResource m_segmentSize;
	private BooleanResource m_readOnly;

	protected AbstractStoreCreationResourceOwner() {
		super(STORE_RESOURCE_URI, TYPE_STORECREATION, -1, new Label(LABEL));
	}

	/**
	 * Adds the view and requires the configure permission for it.
	 * 
	 * @param rdf
	 * @param guru
	 */
	public void addViewRdf(ResourceInfo rdf, ViewGuru guru,
			NmxField defaultParentGroup) {

		super.addViewRdf(rdf, guru, defaultParentGroup);

		rdf.addPermission(this.getViewUri(), NmxFieldFactory
				.load(Permission.CONFIGURE_NMX_SETTINGS.getUri()));
	}

	/**
	 * Creates the store creation resources.
	 */
	protected void addResources() {
		// Each add method assigns one of the resource fields; until all have run, getters, verify
		// and accept dereference null fields.
		this.addStoreSize();
		this.addStoreReadOnly();
		this.addVolumeSize();
		this.addSegmentSize();
	}

	public long getStoreSize() {
		// Returns bytes from the current (not proposed) value; for the full-store token this is
		// the usable free space at the time of the call.
		return this.getSize(m_storeSize.getValue());
	}

	public String getStoreSizeUri() {
		return m_storeSize.getUri().getString();
	}

	public String getStoreSizeInMBAsString() {
		// Returns the raw stored value, which may be the full-store token rather than a number.
		return m_storeSize.getValue().getString();
	}

	public void setStoreSizeInMBAsString(String sizeInMB)
			throws ValidationException {
		// important to do this before the segment size changes
		m_storeSize.setValueIfValid(new NmxNumber(new Long(sizeInMB)
				.longValue()));

		// Reads back the value just set, so the new default segment size is chosen for the new
		// store size.
		this.autoResizeSegment();

		applyResourceValueIfValid(m_storeSize, new NmxString(sizeInMB));
	}

	private void autoResizeSegment() throws ValidationException {
		// Integer division floors partial megabytes, e.g. 1.5 MB worth of bytes counts as 1 MB.
		long storeSizeInMB = this.getStoreSize() / BYTES_PER_MB;
		setDefaultSegmentSizeForStoreSize(storeSizeInMB);
	}

	public abstract void setStoreLocation(String location)
			throws ValidationException;

	/**
	 * Builds a new list on each call, with values in MB and the full-store token first;
	 * getStoreSizeValidator copies these into the store size validator.
	 */
	public static List getStoreSizeValidValues() {
		List sizes = new ArrayList();

		sizes.add(StoreCreationResourceOwner.FULL_STORE);
		sizes.add(new NmxNumber(256));
		sizes.add(new NmxNumber(512));
		sizes.add(new NmxNumber(1024));
		sizes.add(new NmxNumber(2048));
		sizes.add(new NmxNumber(2800));
		sizes.add(new NmxNumber(3072));
		sizes.add(new NmxNumber(3800));
		sizes.add(new NmxNumber(4 * 1024));
		sizes.add(new NmxNumber(5 * 1024));
		sizes.add(new NmxNumber(10 * 1024));
		sizes.add(new NmxNumber(20 * 1024));
		sizes.add(new NmxNumber(25 * 1024));
		sizes.add(new NmxNumber(30 * 1024));

		return sizes;
	}

	private long getProposedOrCurrentStoreSizeInMB() {
		// Unlike getStoreSize, this sees a pending proposed value, so verify judges the size the
		// user is about to commit.
		NmxField storeSize = m_storeSize.getProposedOrCurrentValue();

		// for consistency, store size is always in bytes
		// convert back to MB for comparison with max space available
		return getSize(storeSize) / BYTES_PER_MB;
	}

	public long getSizeFromString(String storeSize) {
		return getSize(NmxFieldFactory.load(storeSize));
	}

	private long getSize(NmxField storeSize) {
		// Chooses among three cases, each result in bytes: the full-store token gives free space,
		// NmxNumber 256 gives 256 * 1048576 = 268435456, and any other field is parsed from its
		// string, where Long.parseLong throws NumberFormatException for non-numeric text.
		if (storeSize.equals(StoreCreationResourceOwner.FULL_STORE)) {
			return getMaxSpaceAvailableToUse();
		} else if (storeSize.isNumber()) {
			return ((NmxNumber) storeSize).longValue() * BYTES_PER_MB;
		} else { // weird number string
			return Long.parseLong(storeSize.toString()) * BYTES_PER_MB;
		}
	}

	public abstract String getStoreDirectory();

	protected abstract String getProposedStoreDirectory();

	protected abstract String getProposedOrCurrentStoreDirectory();

	public abstract NmxField getStoreLocationLabel();

	protected abstract NmxField getProposedStoreLocationLabel();

	public abstract String getLogDirectory();

	protected abstract long getExtraSpaceToLeaveWithFull(long spaceAvailable);

	public long getMaxSpaceAvailableToUse() {
		long maxSpaceAvailable = 0;

		// Any failure while resolving the directory or its free space leaves the figure at 0 and
		// is only logged.
		try {
			String storeDirectoryName = getProposedOrCurrentStoreDirectory();

			maxSpaceAvailable = getMaxSpaceAvailableToUse(storeDirectoryName);
		} catch (Exception e) {
			Log
					.warning(this, 2,
							"Got exception while getting the Max Space to Use, setting to 0",
							e);
		}

		// The subclass decides how much to keep free, given the space found, e.g. 10000 MB free
		// minus a reserve of 500 MB leaves 9500 MB; results below zero are reported as 0.
		maxSpaceAvailable -= getExtraSpaceToLeaveWithFull(maxSpaceAvailable);

		if (maxSpaceAvailable < 0) {
			return 0;
		}

		return maxSpaceAvailable;
	}

	/**
	 * 
	 * @return the amount of free space available to use for the store
	 * @throws Exception
	 */
	public long getMaxSpaceAvailableToUse(String directory) throws Exception {
		long space = 0;
		File storeDirectory = new File(directory);

		// A path that is missing or is not a directory yields 0 rather than an error.
		if (storeDirectory.isDirectory()) {
			space = FileHelper.getFreeSpace(directory);
		}
		return space;
	}

	public abstract boolean storeExists(String storeName, String directory);

	public void verify(List messages) throws ValidationException {
		verifyAndAdjustSizes(messages);
	}

	/**
	 * Checks the proposed store and segment sizes against the available
	 * space and reports informational messages.
	 * 
	 * @param messages
	 * @throws ValidationException
	 */
	private void verifyAndAdjustSizes(List messages) throws ValidationException {

		boolean sizesChanged = false;

		// Taken once, before any check, so a full-store setting is measured against the same free
		// space that is checked below.
		long proposedStoreSizeInMB = getProposedOrCurrentStoreSizeInMB();

		NmxField proposedSegmentSize = m_segmentSize.getProposed();
		// A null proposal means the segment size is not being changed, so its check is skipped.
		if (proposedSegmentSize != null) {
			sizesChanged = true;
			try {
				// The system-selected token has no number to check; a default is picked later from
				// the store size.
				if (!proposedSegmentSize.equals(PredefinedTokens.NMX_SYSTEM_SELECTED)) {
					this.verifySegmentSize(Long.parseLong(proposedSegmentSize
							.getString()), proposedStoreSizeInMB);
				}
			} catch (ValidationException e) {
				// Clear the segment size change as it was not valid
				m_segmentSize.clearProposed();

				throw e;
			}
		}

		// Floored to whole MB for comparison with the store size in MB.
		long maxSpaceAvailable = getMaxSpaceAvailableToUse() / BYTES_PER_MB;

		// Zero space may just mean the directory is absent, so media existence decides between a
		// device error and the size check below.
		if (maxSpaceAvailable == 0) {
			// the path is invalid or does not exist

			sizesChanged = true;

			// the store location does not exist
			if (!this.storeMediaExists()) {
				ConfigResponse theResponse = new ConfigResponse(
						ConfigResponse.ERROR,
						ConfigResponse.PROPOSE,
						LABEL,
						"The requested device is not available.");
				throw new ValidationException(theResponse.toString());
			}
		}

		// With the full-store token both sides come from the same free-space figure, so this
		// passes unless free space changes between the two reads.
		if (proposedStoreSizeInMB > maxSpaceAvailable) {
			sizesChanged = true;
			ConfigResponse theResponse = new ConfigResponse(
					ConfigResponse.ERROR, ConfigResponse.PROPOSE, LABEL,
					"Max space available is " + maxSpaceAvailable + " MB"); //$NON-NLS-1$

			if (Log.isWarning()) {
				Log.warning(this, 3,
						"Store size > Max space available");
			}

			throw new ValidationException(theResponse.getMessage());
		}

		// The generic notice is added only when a segment size is proposed or no space is found; a
		// bad store size has already thrown.
		if (sizesChanged) {

			ConfigResponse genericResponse = new ConfigResponse(
					ConfigResponse.INFO, ConfigResponse.PROPOSE, LABEL,
					"Store changes take effect\nwhen a new store is created");

			messages.add(genericResponse);
		}

		// Read-only changes get their own notice because they need a commit and a restart rather
		// than a new store.
		if (m_readOnly.getProposed() != null) {
			ConfigResponse readOnlyResponse = new ConfigResponse(
					ConfigResponse.INFO, ConfigResponse.PROPOSE, LABEL,
					"Read only changes take effect after a commit followed by a system restart.");

			messages.add(readOnlyResponse);
		}
	}

	public boolean storeMediaExists() {
		String storeDirectoryName = getProposedOrCurrentStoreDirectory();
		File fileDirectory = new File(storeDirectoryName);
		// Checks existence only. A path that exists but is not a directory counts as present, yet
		// offers 0 space and gets the max-space error above.
		return fileDirectory.exists();
	}

	public boolean accept(List messages) throws ValidationException {

		if (super.accept(messages)) {
			// Runs only after the superclass accepts the change, and replaces any segment size
			// with the default for the committed store size.
			this.autoResizeSegment();
			return true;
		}

		return false;
	}

	/**
	 * @return true if the store holds at least MINIMUM_NUM_SEGMENTS segments
	 *         of the given size
	 * @param storeSizeInKB
	 * @param segmentSizeInKB
	 */
	private boolean hasEnoughSegments(long storeSizeInKB, long segmentSizeInKB) {

		// Integer division floors: a 100 MB store is 102400 KB, 102400 / 100 = 1024, so a 1024 KB
		// segment just passes, while 99 MB gives 1013 and fails it.
		return (storeSizeInKB / MINIMUM_NUM_SEGMENTS) >= segmentSizeInKB;
	}

	private void verifySegmentSize(long segmentSizeInKB, long storeSizeInMB)
			throws ValidationException {

		long storeSizeInKB = storeSizeInMB * BYTES_PER_KB;

		if (!hasEnoughSegments(storeSizeInKB, segmentSizeInKB)) {

			ConfigResponse storeTooSmall = new ConfigResponse(
					ConfigResponse.ERROR, ConfigResponse.PROPOSE, LABEL,
					"Store too small.\nMinimum " + MINIMUM_NUM_SEGMENTS
							+ " segments required.");
			throw new ValidationException(storeTooSmall.toString());
		}
	}

	private void setDefaultSegmentSizeForStoreSize(long storeSizeInMB)
			throws ValidationException {
		// A result of -1 means even the smallest candidate segment gives fewer than 100 segments,
		// so the size is rejected instead of set.
		int size = getDefaultSegmentSizeForStoreSizeInKB(storeSizeInMB);
		if (size > 0) {
			changeSegmentSize(new NmxNumber(size));
		} else {
			ConfigResponse storeTooSmall = new ConfigResponse(
					ConfigResponse.ERROR, ConfigResponse.PROPOSE, LABEL,
					"Store too small.\nMinimum " + getMinimumStoreSizeInMB()
							+ "MB required.");
			Log.error(this, 2, "Store size: " + storeSizeInMB
					+ " is too small.");
			throw new ValidationException(getLabel().toString(), storeTooSmall
					.toString());
		}
	}

	private long getMinimumStoreSizeInMB() {

		// Based on the smallest default segment (128 KB), rounded up so the reported size is
		// accepted: 100 * 128 KB = 12800 KB, which needs 13 MB.
		return ((MINIMUM_NUM_SEGMENTS * 128 * BYTES_PER_KB + BYTES_PER_MB - 1) / BYTES_PER_MB);
	}

	private int getDefaultSegmentSizeForStoreSizeInKB(long storeSizeInMB) {
		final long storeSizeInKB = storeSizeInMB * BYTES_PER_KB;
		// Tried largest first, so the biggest size that still yields 100 segments wins: 50 MB
		// gives 51200 / 100 = 512, picking 512 KB; 12 MB gives 122, below 128, so -1.
		final int[] validSegmentSizes = { 1024, 512, 256, 128 };

		for (int i = 0; i < validSegmentSizes.length; i++) {
			if (hasEnoughSegments(storeSizeInKB, validSegmentSizes[i])) {
				return validSegmentSizes[i];
			}
		}

		return -1;
	}

	private void changeSegmentSize(NmxField newValue)
			throws ValidationException {
		m_segmentSize.setValueIfValid(newValue);
		// Announces the new segment value after it is set, so the change made during accept or a
		// store size change is propagated like any other resource change.
		resourceValueChanged(m_segmentSize.getUri());
	}

	private void addStoreSize() {
		m_storeSize = new ConfigResource(STORE_SIZE_URI,
				StoreResourceOwner.TYPE_STORE_SIZE, STORE_SIZE_LABEL,
				new NmxString(
						"The maximum size, in MB, to be used for data storage"),
				NmxSchema.UNIT_MEGABYTES, getStoreSizeValidator(),
				getDefaultStoreSize(), true);
		addConfigurableResource(m_storeSize);
	}

	private ValidValuesList getStoreSizeValidator() {

		ValidValuesList sizes = new ValidValuesList(new MultiField(
				new NmxField[] { PredefinedTokens.RESOURCE_STORE_TOTALSIZE,
						PredefinedTokens.SUFFIX_VALIDATOR }));

		// Reverse numeric order lists the largest sizes first.
		sizes.setSortOrder(ConfigSchema.SORTORDER_NUMERIC_REVERSE);

		Iterator sizeIterator = getStoreSizeValidValues().iterator();

		while (sizeIterator.hasNext()) {
			NmxField aValidsize = (NmxField) sizeIterator.next();
			sizes.addValue(aValidsize);
		}

		return sizes;
	}

	protected abstract NmxField getDefaultStoreSize();

	private void addStoreReadOnly() {
		m_readOnly = new BooleanResource(STORE_READ_ONLY_URI,
				StoreResourceOwner.TYPE_STORE_READONLY);

		m_readOnly.setFalse();

		m_readOnly.setLabel(STORE_READ_ONLY_LABEL);

		m_readOnly.setComment("If the store is to be read-only");

		addConfigurableResource(m_readOnly);
	}

	private void addVolumeSize() {
		m_maxVolumeSize = new ConfigResource(STORE_VOLUME_SIZE_URI,
				StoreResourceOwner.TYPE_STORE_VOLUMESIZE,
				STORE_VOLUME_SIZE_LABEL,
				new NmxString(
						"The maximum size, in MB, of each volume in the store"),
				NmxSchema.UNIT_MEGABYTES, getVolumeSizeValidator(),
				DEFAULT_VOLUME_SIZE, true);
		addConfigurableResource(m_maxVolumeSize);
	}

	private ValidValuesList getVolumeSizeValidator() {

		ValidValuesList volumes = new ValidValuesList(new MultiField(
				new NmxField[] {
						PredefinedTokens.RESOURCE_STORE_MAXVOLUMESIZE,
						PredefinedTokens.SUFFIX_VALIDATOR }));

		volumes.addValue(new NmxNumber(16));
		volumes.addValue(new NmxNumber(128));
		volumes.addValue(new NmxNumber(1024));

		return volumes;
	}

	private void addSegmentSize() {
		m_segmentSize = new ConfigResource(STORE_SEGMENT_SIZE_URI,
				StoreResourceOwner.TYPE_STORE_SEGMENTSIZE,
				STORE_SEGMENT_SIZE_LABEL, new NmxString(
						"The size, in KB, of each segment in the store"),
				NmxSchema.UNIT_KILOBYTES, getSegmentSizeValidator(),
				DEFAULT_SEGMENT_SIZE, true);

		addConfigurableResource(m_segmentSize);
	}

	private ValidValuesList getSegmentSizeValidator() {

		ValidValuesList segments = new ValidValuesList(new MultiField(
				new NmxField[] {
						PredefinedTokens.RESOURCE_STORE_SEGMENTSIZE,
						PredefinedTokens.SUFFIX_VALIDATOR }));

		segments.addValue(PredefinedTokens.NMX_SYSTEM_SELECTED);

		int[] validSegmentSizes = SegmentAllocator.getValidSegmentSizes();

		// segment size is in bytes
		// (we want kB in the validator)
		for (int i = 0; i < validSegmentSizes.length; i++) {
			segments.addValue(new NmxNumber((int) (validSegmentSizes[i] / BYTES_PER_KB)));
		}

		return segments;
	}

	public long getVolumeSize() {
		// The stored value is in MB and converted to bytes, e.g. the default 1024 gives
		// 1073741824.
		return Long.parseLong(m_maxVolumeSize.getValue().getString())
				* BYTES_PER_MB;
	}

	public String getVolumeSizeUri() {
		return m_maxVolumeSize.getUri().getString();
	}

	public long getSegmentSize() {
		NmxField value = m_segmentSize.getValue();
		// For the system-selected token the segment size is derived from the current store size,
		// e.g. a 50 MB store yields 512 KB, returned as 524288 bytes.
		if (value.equals(PredefinedTokens.NMX_SYSTEM_SELECTED)) {
			return getDefaultSegmentSizeForStoreSizeInKB(getStoreSize()
					/ BYTES_PER_MB)
					* BYTES_PER_KB;
		}
		return ((NmxNumber) value).longValue() * BYTES_PER_KB;
	}

	public String getSegmentSizeUri() {
		return m_segmentSize.getUri().getString();
	}

	public boolean isStoreReadOnly() {
		return m_readOnly.getBooleanValue();
	}

	public NmxField getStoreReadOnlyUri() {
		return m_readOnly.getUri();
	}
}
