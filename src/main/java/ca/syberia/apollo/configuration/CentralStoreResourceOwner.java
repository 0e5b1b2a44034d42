/*
 * Store configuration for the central, registered as the single instance through setInstance.
 * addResources adds three configurable resources (store directory, file id and metadata filter)
 * after the inherited ones. Each is created with a default and kept in a field that the getters
 * and setters use. Setters go through applyResourceValueIfValid, so a ValidationException from
 * that check reaches the caller. The log directory is derived from the store directory, and the
 * reserve kept when the store is full is the larger of 1 GiB and a tenth of the available space.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.np.InstrumentId;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.io.File;

/** 
 * Store resource owner for the central.
 */

public class CentralStoreResourceOwner extends StoreResourceOwner {


	private static final String DEFAULT_DIRECTORY = "store";
	public static final String DEFAULT_LOG_DIRECTORY = "logs";
	private static final String STORE_DIRECTORY_URI = "/store/directory";
	private static final String STORE_DIRECTORY_LABEL = "Directory";
	private static final String STORE_DIRECTORY_COMMENT = "The directory to put the Store in.";
	private static final String DEFAULT_FILE_ID = "";
	private static final String STORE_FILE_ID_URI = "/store/fileId";
	private static final String STORE_FILE_ID_LABEL = "File ID";
	private static final String STORE_FILE_ID_COMMENT = "The file Id for the store.";
	private static final String DEFAULT_METADATA_FILTER_ID = "taurus_0000";
	private static final String METADATA_FILTER_URI = "/store/metadataFilter";
	private static final String METADATA_FILTER_LABEL = "MetadataFilter";
	private static final String METADATA_FILTER_COMMENT = "The metadata filter.";
	/**
	 * 1024 * 1024 * 1024 = 1,073,741,824 bytes.
	 */
	private static final long EXTRA_SPACE_NEEDED = 1024 * 1024 * 1024; // 1G
	private static final String DEFAULT_SIZE = "1000";
	
	/**
	 * These stay null until addResources runs; the getters dereference them directly, so calling a
	 * getter earlier throws NullPointerException.
	 */
	private Resource m_storeDirectory;
	private Resource m_storeFileId;
	private Resource m_metadataFilter;
	
	
	// instance handling
	public static void createInstance() {
		if (instance() == null) {
			setInstance(new CentralStoreResourceOwner());
		} else {
			Log.error("CentralResourceOwner", 
				1, 
				"Can not create a second instance of CentralResourceOwner");
			throw new IllegalStateException("Can not create a second instance of CentralResourceOwner");
		}
	}

	protected void connectToRootDisplayGroup() {
		// intentionally not connected to the root display group
	}
	
	/**
	 * Set the store location manually so that validation can do a value
	 * check
	 */                
	public void setStoreLocation(String location) throws ValidationException {
		// Any ValidationException from the check propagates to the caller.
		applyResourceValueIfValid(m_storeDirectory, location);
	}

	public String getStoreDirectory() {
		return m_storeDirectory.getValue();
	}
	
	protected String getProposedStoreDirectory() {
		return m_storeDirectory.getProposed();
	}
	
	public void setStoreFileId(String fileId) throws ValidationException {
		applyResourceValueIfValid(m_storeFileId, fileId);
	}
	
	

	public void setMetadataFilter(InstrumentId instrumentId) throws ValidationException {
		// A null id is ignored and leaves the current filter as it is.
		if (instrumentId != null) {
			applyResourceValueIfValid(m_metadataFilter, instrumentId.getString());
		}
	}
	
	public InstrumentId getMetadataSourceFilter() {
		// Parsed from the stored string on every call.
		return InstrumentId.parseId(m_metadataFilter.getValue());
	}

	public String getStoreFileId() {
		return m_storeFileId.getValue();
	}
	
		
	public String getStoreLocationLabel() {
		// The label shown for the store location is simply the directory value.
		return getStoreDirectory();
	}
	
	protected String getProposedStoreLocationLabel() {
		return getProposedStoreDirectory();
	}

	public String getLogDirectory() {
		try {
			// The log directory is the store directory's parent: a store at "data/store" gives the
			// absolute path of "data". A null value, or a bare name such as the default "store"
			// whose getParentFile is null, ends in the NullPointerException branch and yields
			// "logs".
			return (new File(getStoreDirectory())).getParentFile().getAbsolutePath();
		} catch (NullPointerException e) {
			// no store located yet so we just use logs as default
			return DEFAULT_LOG_DIRECTORY;
		}
	}
	
	public String getProposedOrCurrentStoreDirectory() {
		return m_storeDirectory.getProposedOrCurrentValue();
	}
	
	public boolean storeExists(String directory, String fileId) {
		return NPStore.exists(directory, fileId);
	}
	
	protected void addResources() {
		// Inherited resources come first, then these three in a fixed order.
		super.addResources();
		addStoreDirectory();
		addStoreFileId();
		addMetadataFilter();
	}
	
	private void addStoreDirectory() {
		m_storeDirectory = 
			new Resource(STORE_DIRECTORY_URI, STORE_DIRECTORY_LABEL);
			
		try {
			// If the default fails validation, only an error is logged, and m_storeDirectory still
			// holds its Resource.
			addConfigurableResource(
				m_storeDirectory, 
				STORE_DIRECTORY_LABEL, 
				STORE_DIRECTORY_COMMENT, 
				DEFAULT_DIRECTORY, 
				null,
				null);
		} catch (ValidationException e) {
			Log.error(this, 118,
				"Default value for store directory is not valid:" + DEFAULT_DIRECTORY);
		}
		
	}
	
	private void addStoreFileId() {
		m_storeFileId = 
			new Resource(STORE_FILE_ID_URI, STORE_FILE_ID_LABEL);
			
		try {
			// As with the directory, a rejected default only logs, and the field keeps its
			// Resource.
			addConfigurableResource(
				m_storeFileId, 
				STORE_FILE_ID_LABEL, 
				STORE_FILE_ID_COMMENT, 
				DEFAULT_FILE_ID, 
				null,
				null);
		} catch (ValidationException e) {
			Log.error(this, 119,
				"Default value for store fileId is not valid:" + DEFAULT_FILE_ID);
		}
		
	}
	
	private void addMetadataFilter() {
		m_metadataFilter = 
			new Resource(METADATA_FILTER_URI, METADATA_FILTER_LABEL);
			
		try {
			// A rejected default only logs, and the field keeps its Resource.
			addConfigurableResource(
				m_metadataFilter, 
				METADATA_FILTER_LABEL, 
				METADATA_FILTER_COMMENT, 
				DEFAULT_METADATA_FILTER_ID, 
				null,
				null);
		} catch (ValidationException e) {
			Log.error(this, 120,
				"Default value for store instrument Id is not valid:" + DEFAULT_METADATA_FILTER_ID);
		}
		
	}
	
	/**
	 * When the store is full we do not just want to stop when we are about to hit the limit.
	 * We want to leave extra space.  The amount of extra space needed is the maximum of
	 * EXTRA_SPACE_NEEDED and 10% of the available space.
	 */
	protected long getExtraSpaceToLeaveWithFull(long spaceAvailable) {
		// Integer division truncates. With 20,000,000,000 bytes available, a tenth is
		// 2,000,000,000, which exceeds 1,073,741,824 and is used. With 5,000,000,000 bytes, a
		// tenth is 500,000,000, so 1 GiB is used.
		long leavingTenPercent = spaceAvailable / 10;
		return Math.max(EXTRA_SPACE_NEEDED, leavingTenPercent);
	}
	
	protected String getDefaultStoreSize() {
		return DEFAULT_SIZE;
	}
}
