/*
 * Defines the server-side store-creation owner, which adds two configurable resources to the base
 * set: the store directory, defaulting to "store", and the store file id. Setters route new values
 * through the base's validated apply, while getters read the committed, the proposed or the
 * proposed-or-current value. It also supplies the sizing rules the base uses: a default of 1024,
 * the list of accepted sizes, the minimum size and the space to leave free for a full-size store.
 * Instances come only from create, which runs init(true, factory).
 */
package ca.syberia.apollo.server.configuration;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.AbstractStoreCreationResourceOwner;
import ca.syberia.apollo.core.store.StoreResourceOwner;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.store.FileStore;
import ca.syberia.util.Log;

import java.io.File;

/**
 * The store creation resource owner.
 */

public class StoreCreationResourceOwnerServer extends AbstractStoreCreationResourceOwner {

    private static final NmxField DEFAULT_DIRECTORY = NmxFieldFactory.load("store");
    public static final String DEFAULT_LOG_DIRECTORY = "logs";

    private ConfigResource m_storeDirectory;
    public static final NmxField STORE_DIRECTORY_URI = PredefinedTokens.RESOURCE_STORE_DIRECTORY;
    private static final NmxField STORE_DIRECTORY_LABEL = new NmxString("Directory");
    private static final NmxField STORE_DIRECTORY_COMMENT = new NmxString("The directory to put the Store in.");

    private static final NmxField DEFAULT_FILE_ID = new NmxString("");
    private ConfigResource m_storeFileId;
    public static final NmxField STORE_FILE_ID_URI = PredefinedTokens.RESOURCE_STORE_FILEID;
    private static final NmxField STORE_FILE_ID_LABEL = new NmxString("File ID");
    private static final NmxField STORE_FILE_ID_COMMENT = new NmxString("The file Id for the store.");

    /**
     * Floor for getExtraSpaceToLeaveWithFull, where it is compared with totalSpace / 10, so it is
     * in the same unit as totalSpace: 1024 * 1024 * 1024 = 1,073,741,824.
     */
    private static final long EXTRA_SPACE_NEEDED = 1024L * 1024L * 1024L; // one whole gig

    /**
     * Matches the 1024 entry of VALID_STORE_SIZES_MB, so the default is one of the sizes the
     * validator lists.
     */
    protected static final NmxField DEFAULT_SIZE = new NmxNumber(1024);

    /**
     * The store sizes, in MB, offered besides the full store.
     */
    private static final long[] VALID_STORE_SIZES_MB = { 256, 512, 1024, 2048, 2800, 3072, 3800,
            4 * 1024, 5 * 1024, 10 * 1024, 20 * 1024, 25 * 1024, 30 * 1024 };
    /**
     * Taken from the first entry (256), so it is the smallest only while the array stays in
     * ascending order.
     */
    private static final long MINIMUM_STORE_SIZE_MB = VALID_STORE_SIZES_MB[0];

    public static StoreCreationResourceOwnerServer create(ResourceOwnerFactoryApollo factory) {
        StoreCreationResourceOwnerServer root = new StoreCreationResourceOwnerServer();
        root.init(true, factory);
        return root;
    }

    private StoreCreationResourceOwnerServer() {
    }

    /**
     * Wraps the string as an NmxString and hands it to the base's applyResourceValueIfValid, which
     * throws ValidationException when the value is rejected.
     */
    public void setStoreLocation(String location) throws ValidationException {
        applyResourceValueIfValid(m_storeDirectory, new NmxString(location));
    }

    /**
     * m_storeDirectory is assigned only in addResources, so this accessor and the others below
     * need init to have run.
     */
    public String getStoreDirectory() {
        return m_storeDirectory.getValue().getString();
    }

    protected String getProposedStoreDirectory() {
        return m_storeDirectory.getProposed().getString();
    }

    public void setStoreFileId(String fileId) throws ValidationException {
        applyResourceValueIfValid(m_storeFileId, new NmxString(fileId));
    }

    public String getStoreFileId() {
        return m_storeFileId.getValue().getString();
    }

    public NmxField getStoreLocationLabel() {
        return new NmxString(getStoreDirectory());
    }

    protected NmxField getProposedStoreLocationLabel() {
        return new NmxString(getProposedStoreDirectory());
    }

    /**
     * Uses the parent of the store directory: "/data/apollo/store" gives "/data/apollo". A bare
     * name such as the default "store" has no parent, getParentFile returns null, and the caught
     * NullPointerException yields "logs".
     */
    public String getLogDirectory() {
        try {
            return new File(getStoreDirectory()).getParentFile().getAbsolutePath();
        } catch (NullPointerException e) {
            return DEFAULT_LOG_DIRECTORY;
        }
    }

    public String getProposedOrCurrentStoreDirectory() {
        return m_storeDirectory.getProposedOrCurrentValue().getString();
    }

    /**
     * Checks the given directory and id through FileStore, independent of the values held by this
     * owner.
     */
    public boolean storeExists(String storeDir, String fileId) {
        return FileStore.exists(storeDir, fileId);
    }

    /**
     * The base resources are added first, then the directory and the file id, each built, given
     * its default and registered by its helper.
     */
    protected void addResources(ResourceOwnerFactoryApollo factory) {
        super.addResources(factory);
        addStoreDirectory();
        addStoreFileId();
    }

    private void addStoreDirectory() {
        m_storeDirectory = new ConfigResource(STORE_DIRECTORY_URI, StoreResourceOwner.TYPE_FILEDIRECTORY, true, new Label(STORE_DIRECTORY_LABEL));
        m_storeDirectory.setComment(STORE_DIRECTORY_COMMENT);
        try {
            // The default goes through validation. If it is rejected, the error is logged and the
            // resource is still registered, without that default.
            m_storeDirectory.setValueIfValid(DEFAULT_DIRECTORY);
        } catch (ValidationException e) {
            Log.error(this, 118, "Default value for store directory is not valid:" + DEFAULT_DIRECTORY);
        }
        addConfigurableResource(m_storeDirectory);
    }

    private void addStoreFileId() {
        m_storeFileId = new ConfigResource(STORE_FILE_ID_URI, StoreResourceOwner.TYPE_STORE_ID, true, new Label(STORE_FILE_ID_LABEL));
        m_storeFileId.setComment(STORE_FILE_ID_COMMENT);
        try {
            m_storeFileId.setValueIfValid(DEFAULT_FILE_ID);
        } catch (ValidationException e) {
            Log.error(this, 119, "Default value for store fileId is not valid:" + DEFAULT_FILE_ID);
        }
        addConfigurableResource(m_storeFileId);
    }

    /**
     * Keeps the larger of the fixed reserve and a tenth of the total. With totalSpace
     * 5,000,000,000 the tenth is 500,000,000, so 1,073,741,824 is kept; with 20,000,000,000 the
     * tenth, 2,000,000,000, is kept. The two are equal at 10,737,418,240.
     */
    protected long getExtraSpaceToLeaveWithFull(long totalSpace) {
        return Math.max(EXTRA_SPACE_NEEDED, totalSpace / 10);
    }

    protected NmxField getDefaultStoreSize() {
        return DEFAULT_SIZE;
    }

    /**
     * The smallest numeric size, in MB, that the store size validator accepts.
     */
    protected long getMinimumValidStoreSizeAsMB() {
        return MINIMUM_STORE_SIZE_MB;
    }

    /**
     * Accepts the full store and the sizes from 256 MB to 30 GB.
     */
    protected ValidValuesList getStoreSizeValidator() {
        // Keyed by STORE_SIZE_URI joined with the validator suffix. It accepts the full-store
        // token plus each of the 13 listed sizes, for example 256, 2800 or 30720 (30 * 1024).
        ValidValuesList sizes = new ValidValuesList(MultiField.get(new NmxField[] {
                STORE_SIZE_URI, PredefinedTokens.SUFFIX_VALIDATOR }));
        sizes.addValue(PredefinedTokens.NMX_STORE_FULL);
        for (long sizeInMB : VALID_STORE_SIZES_MB) {
            sizes.addValue(NmxNumber.get(sizeInMB));
        }
        return sizes;
    }

}
