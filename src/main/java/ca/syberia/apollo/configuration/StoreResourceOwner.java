/*
 * Exposes the device's data store as configurable resources: total size in MB or "Full", a
 * read-only flag, a maximum volume size and a segment size. Subclasses supply the store directory,
 * its label, the default size and how much space to hold back, while this class turns size strings
 * into byte counts and uses free disk space for "Full". Setting or accepting a store size re-picks
 * the segment size as the largest of 1024, 512, 256 or 128 kB that still gives at least 100
 * segments. verify checks proposals against free space and segment count and adds info messages.
 * The resource fields stay null until addResources creates them, so every accessor and verify
 * depend on it having run.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.apollo.security.Permission;
import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * StoreResourceOwner configures the storage resources
 */

public abstract class StoreResourceOwner extends ApolloResourceOwner {

    private static final String STORE_READ_ONLY_LABEL = "Read only";
    private static final String STORE_READ_ONLY_URI = "/store/readOnly";
    private static final String STORE_SIZE_LABEL = "Size";
    private static final String STORE_SIZE_URI = "/store/totalSize";
    private static final String STORE_SEGMENT_SIZE_LABEL = "Segment Size";
    private static final String STORE_SEGMENT_SIZE_URI = "/store/segmentSize";
    private static final String STORE_VOLUME_SIZE_LABEL = "Maximum Volume Size";
    private static final String STORE_VOLUME_SIZE_URI = "/store/maxVolumeSize";

    private static final String STORE_RESOURCE_URI = "/store";
    private static final String LABEL = "Storage";

    /**
     * A long literal, so every product built from it, such as BYTES_PER_MB = 1,048,576, is
     * computed in long arithmetic and a multi-gigabyte store does not overflow int.
     */
    private final static long BYTES_PER_KB = 1024l;
    private final static long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;


    public static final String FULL_STORE = "Full";
    private static final String DEFAULT_VOLUME_SIZE = "1000";
    /**
     * 1024 kB is 1 MB, the largest size setDefaultSegmentSizeForStoreSize tries.
     */
    private static final String DEFAULT_SEGMENT_SIZE = "1024"; // kB
    /**
     * hasEnoughSegments divides the store size in kB by this count, so a segment may be at most
     * one hundredth of the store.
     */
    private static final int MINIMUM_NUM_SEGMENTS = 100;

    private static StoreResourceOwner m_instance = null;

    // Display Groups
    private Resource m_displayGroup;

    private static final String DISPLAY_GROUP_URI = "/display/default/store/StoreDisplayGroup";

    // Store
    private Resource m_storeSize;
    private Resource m_maxVolumeSize;
    private Resource m_segmentSize;

    private BooleanResource m_readOnly;

    // Accessor and Mutator for Singleton instance
    public static StoreResourceOwner instance() {
      return m_instance;
    }

    /**
     * Subclasses register their instance here so instance() returns it; a later call replaces the
     * earlier instance.
     */
    protected static void setInstance(StoreResourceOwner newInstance){
      m_instance=newInstance;
    }

    protected StoreResourceOwner() {
        super(new Resource(STORE_RESOURCE_URI), LABEL);
    }

    /**
     * Built once on first call, so the configure permission is added only once to the same
     * Resource.
     */
    public Resource getDisplayGroup() {
      if (m_displayGroup == null){
        m_displayGroup = new Resource(DISPLAY_GROUP_URI);
              
        //Restict this to server permissions
        m_displayGroup.addAuthorizedPermission(Permission.CONFIGURE_NMX_SETTINGS);
      }
      return m_displayGroup;
    }

    protected void addResources() {
      addStoreSize();
      addStoreReadOnly();
      addVolumeSize();
      addSegmentSize();        
    } 
      
    // /////////////////////////////////////////////////////////////
    // Store Size Interface
    // ////////////////////////////////////////////////////////////////////////////

    public long getStoreSize() {
      // Returns bytes: "100" gives 100 × 1,048,576 = 104,857,600, and "Full" gives the free space
      // left after the subclass's reserve.
      return getSizeFromString(getStoreSizeInMBAsString());
    }

    public String getStoreSizeUri() {
      return m_storeSize.getUri();
    }

    public String getStoreSizeInMBAsString() {
      return m_storeSize.getValue();
    }

    public void setStoreSizeInMBAsString(String sizeInMB)
        throws ValidationException {
      // The value is set before the segment check, so if no segment size fits, the
      // ValidationException leaves the new store size in place.
      m_storeSize.setValueIfValid(sizeInMB);
      autoResizeSegment();
      applyResourceValueIfValid(m_storeSize, sizeInMB);
    }

        // automatically change the segment size if necessary
    private void autoResizeSegment() throws ValidationException {
      // The current store size in bytes is turned back into MB; for "Full" with 30.5 MB free this
      // truncates to 30 MB.
      long storeSizeInMB = getStoreSize() / BYTES_PER_MB;
      setDefaultSegmentSizeForStoreSize(storeSizeInMB);
    }

    /**
     * Set the location in which data will be stored.
     */
    public abstract void setStoreLocation(String location) throws ValidationException ;

    /**
     * A new list is built on each call, in MB with FULL_STORE first; addStoreSize copies it into
     * the valid-values list.
     */
    public List getStoreSizeValidValues() {
        List sizes = new ArrayList();

        sizes.add(FULL_STORE);
        sizes.add("100");
        sizes.add("400");
        sizes.add("500");
        sizes.add("800");
        sizes.add("1000");
        sizes.add("1800");
        sizes.add("2000");
        sizes.add("2800");
        sizes.add("3000");
        sizes.add("3800");
        sizes.add("4000");
        sizes.add("5000");
        sizes.add("10000");
        sizes.add("20000");
        sizes.add("25000");
        sizes.add("30000");

        return sizes;
    }

    private long getProposedOrCurrentStoreSizeInMB() {
      // The proposed value is used when present, so verify checks what is about to be committed
      // instead of what is stored.
      String storeSize = m_storeSize.getProposedOrCurrentValue();

      return getSizeFromString(storeSize) / BYTES_PER_MB;
    }

    public long getSizeFromString(String storeSize) {
      // "full" matches in any case; any other string must be a whole number of MB or
      // Long.parseLong throws NumberFormatException.
      if (storeSize.equalsIgnoreCase(FULL_STORE)) {
        return getMaxSpaceAvailableToUse();
      } else {
        return Long.parseLong(storeSize) * BYTES_PER_MB;
      }
    }

    public abstract String getStoreDirectory();

    /**
     * Returns the label of the current store directory as a string
     */
    public abstract String getStoreLocationLabel();

    public abstract String getLogDirectory();

  
    /*
     * Returns the amount of space to hold back when the store size is "Full"
     */
    protected abstract long getExtraSpaceToLeaveWithFull(long maxSpace);

    /**
     * Returns the space available in the target store directory and takes
     * into account an amount of space that is reserved on that filesystem
     * for any other resources on the device
     */
    public long getMaxSpaceAvailableToUse() {
      
      // Any exception while finding the directory or reading its free space leaves this at 0, and
      // the reserve is then taken from 0.
      long maxSpaceAvailable = 0;
      try {
        String storeDirectoryName = getProposedOrCurrentStoreDirectory();
        maxSpaceAvailable = getMaxSpaceAvailableToUse(storeDirectoryName);
      } catch (Exception e) {
        Log.warning(this, 2, "Got exception while getting the Max Space to Use, setting to 0", e);
      }

      // subtract any extra space that has to be left free
      maxSpaceAvailable -= getExtraSpaceToLeaveWithFull(maxSpaceAvailable);

      //don't return a negative value if the extra space to leave causes us to go negative
      return maxSpaceAvailable < 0 ? 0 : maxSpaceAvailable;
    }

    /*
     * Returns the free space in the given directory, or 0 if it is not
     * a directory
     */
    public long getMaxSpaceAvailableToUse(String directory) throws Exception {
      // A missing path or a plain file yields 0 instead of an error.
      long space = 0;
      File storeDirectory = new File(directory);
      if (storeDirectory.isDirectory()) {
          space = FileHelper.getFreeSpace(directory);
      }
      return space;
    }
    
    public abstract boolean storeExists(String directory, String label);

    protected void verify(TurtleTriplesBundle changes, List messages) throws ValidationException {
      super.verify(changes, messages);

      // Only triples that belong to this owner decide whether the store checks run.
      TurtleTriplesBundle myResources = getMyResources( changes);
      // Verification is skipped when no triples belong to this owner, or when none of the compared
      // values differs from its current value; a proposed read-only value still gets its notice.
      if ((myResources.getAllTriples().size() == 0) || isNothingChangedInProposal()) {
        // Even with no real change, a proposed read-only value gets the restart notice.
        if (m_readOnly.getProposed() != null) {
          messages.add(new ConfigResponse(ConfigResponse.INFO, ConfigResponse.VERIFY, LABEL, "Read only changes take effect after a commit followed by a system restart."));
        }
        return;
      }

      // The same size in MB feeds both the segment-count check and the free-space check below.
      long proposedStoreSizeInMB = getProposedOrCurrentStoreSizeInMB();
      String proposedSegmentSize = m_segmentSize.getProposed();

      if (proposedSegmentSize != null) {
        try {
          verifySegmentSize(Long.parseLong(proposedSegmentSize), proposedStoreSizeInMB);
        } catch (ValidationException e) {
          // The rejected segment proposal is dropped before rethrowing, so it does not linger into
          // a later verify or commit.
          m_segmentSize.clearProposed();
          throw e;
        }
      }

      // Zero usable space on a path that exists means the device can't be used; if the path does
      // not exist, the next check rejects any size above 0 MB.
      long maxSpaceAvailable = getMaxSpaceAvailableToUse() / BYTES_PER_MB;
      if (maxSpaceAvailable == 0 && storeMediaExists()) {
        ConfigResponse theResponse = new ConfigResponse(ConfigResponse.ERROR, ConfigResponse.VERIFY, LABEL, "The requested device is not available.");
        throw new ValidationException(theResponse.toString());
      }
      // For example, a 1000 MB proposal with 800 MB available fails with "Max space available is
      // 800 MB".
      if (proposedStoreSizeInMB > maxSpaceAvailable) {
        ConfigResponse theResponse = new ConfigResponse(ConfigResponse.ERROR, ConfigResponse.VERIFY, LABEL, "Max space available is " + maxSpaceAvailable + " MB");
        if (Log.isWarning()) Log.warning(this, 3, "Store size > Max space available");
        throw new ValidationException(theResponse.getMessage());
      } else {
        ConfigResponse genericResponse =new ConfigResponse(ConfigResponse.INFO, ConfigResponse.VERIFY, LABEL, "Store changes take effect\nwhen a new store is created");
        messages.add(genericResponse);
        if (m_readOnly.getProposed() != null) {
          ConfigResponse readOnlyResponse = new ConfigResponse(ConfigResponse.INFO, ConfigResponse.VERIFY, LABEL, "Read only changes take effect after a commit followed by a system restart.");
          messages.add(readOnlyResponse);
          // When the read-only triple is the only change, the generic store notice is removed and
          // only the restart notice remains.
          if (myResources.getAllTriples().size() == 1) {
            //if read only is everything, then remove the generic store response
            messages.remove(genericResponse);            
          }
        }
      }
    }

    /**
     * A null proposal counts as unchanged; any of the five values proposed with a different value
     * means a real change, and the store directory and label proposals come from the subclass.
     */
    private boolean isNothingChangedInProposal() {
      String proposed = m_storeSize.getProposed();
      String current = m_storeSize.getValue();
      if (proposed != null && !proposed.equals(current)) {
        return false;
      }

      proposed = m_segmentSize.getProposed();
      current = m_segmentSize.getValue();
      if (proposed != null && !proposed.equals(current)) {
        return false;
      }

      proposed = m_maxVolumeSize.getProposed();
      current = m_maxVolumeSize.getValue();
      if (proposed != null && !proposed.equals(current)) {
        return false;
      }

      proposed = getProposedStoreDirectory();
      current = getStoreDirectory();
      if (proposed != null && !proposed.equals(current)) {
        return false;
      }

      proposed = getProposedStoreLocationLabel();
      current = getStoreLocationLabel();
      if (proposed != null && !proposed.equals(current)) {
        return false;
      }

      return true;
    }

    public boolean storeMediaExists() {
      // Checks only that the path exists, so an existing plain file also counts as media being
      // present.
      String storeDirectoryName = getProposedOrCurrentStoreDirectory();
      File fileDirectory = new File(storeDirectoryName);
      return fileDirectory.exists();
    }
    
    protected void accept(TurtleTriplesBundle rdf, List messages) throws Exception {
      super.accept(rdf, messages);

      // Segment resizing runs only when the accepted bundle holds triples for this owner, after
      // the superclass has applied them.
      TurtleTriplesBundle myResources = getMyResources(rdf);
      if (myResources.getAllTriples().size() == 0) {
        return;
      }
      autoResizeSegment();
    }
    
    /*
     * Private methods
     */
    private boolean hasEnoughSegments(long storeSizeInKB, long segmentSizeInKB) {
      // Integer division in kB: a 100 MB store is 102,400 kB, and 102,400 / 100 = 1024, so 1024 kB
      // segments fit; a 50 MB store allows at most 512 kB.
      return (storeSizeInKB / MINIMUM_NUM_SEGMENTS >= segmentSizeInKB);
    }

    private void verifySegmentSize(long segmentSizeInKB, long storeSizeInMB) throws ValidationException {
      // The store size arrives in MB while segment sizes are in kB, so it is scaled by 1024 first.
      long storeSizeInKB = storeSizeInMB * BYTES_PER_KB;
      if (!hasEnoughSegments(storeSizeInKB, segmentSizeInKB)) {
        ConfigResponse storeTooSmall = new ConfigResponse(ConfigResponse.ERROR, ConfigResponse.VERIFY, LABEL, "Store too small.\nMinimum 100 segments required.");
        throw new ValidationException(storeTooSmall.toString());
      }
    }

    // check valid segment sizes and set to the first segment size that has at least 100 available
    // segments, throw an exception if no such size is available
    private void setDefaultSegmentSizeForStoreSize(long storeSizeInMB) throws ValidationException {
      long storeSizeInKB = storeSizeInMB * BYTES_PER_KB;
      // Tried largest first, so the first fit is the largest allowed size; anything under 12.5 MB
      // (12,800 kB) fits none, e.g. 12 MB gives 12,288 / 100 = 122 < 128 and throws.
      int[] validSegmentSizes = {1024, 512, 256, 128};

      for (int i = 0; i < validSegmentSizes.length; i++) {
        if (hasEnoughSegments(storeSizeInKB, validSegmentSizes[i])) {
          changeSegmentSize(Integer.toString(validSegmentSizes[i]));
          return;
        }
      }
      ConfigResponse storeTooSmall = new ConfigResponse(ConfigResponse.ERROR, ConfigResponse.VERIFY, LABEL, "Store too small.\nMinimum 100 segments required.");
      Log.error(this, 2, storeTooSmall.toString());
      throw new ValidationException(storeTooSmall.toString());
    }


    private void changeSegmentSize(String newValue) throws ValidationException {
      // The listener notice follows the set, so the URI is reported only when setValueIfValid did
      // not throw.
      m_segmentSize.setValueIfValid(newValue);
      resourceValueChanged(m_segmentSize.getUri());
    }

    // /////////////////////////////////////////////////////////////
    // Store Sizes
    // ////////////////////////////////////////////////////////////////////////////
    private void addStoreSize() {
        m_storeSize = new Resource(STORE_SIZE_URI);

        ValidValuesList sizes = new ValidValuesList("/store/storeSizes");
        Iterator i = getStoreSizeValidValues().iterator();
        while (i.hasNext()) {
            String aValidsize = (String) i.next();
            sizes.addValue(aValidsize);
        }
        try {
            // Any Exception is caught here, not just ValidationException, so a bad subclass
            // default is only logged.
            addConfigurableResource(m_storeSize,
                                    STORE_SIZE_LABEL,
                                    "The maximum size, in MB, to be used for data storage",
                                    getDefaultStoreSize(),
                                    sizes,
                                    "http://nmx.ca/05/units/megabytes");
        } catch (Exception e) {
            Log.error(this, 987, "Defalt value for store size is not valid: "
                    + getDefaultStoreSize());
        }
    }

    protected abstract String getDefaultStoreSize();

    // /////////////////////////////////////////////////////////////
    // Store Readonly
    // ////////////////////////////////////////////////////////////////////////////
    private void addStoreReadOnly() {

        // The flag is set false before registration so the resource starts out as not read-only.
        m_readOnly = new BooleanResource(STORE_READ_ONLY_URI);
        m_readOnly.setFalse();
        m_readOnly.setLabel(STORE_READ_ONLY_LABEL);
        m_readOnly.setComment("If the store is to be read-only");

        addConfigurableResource(m_readOnly);

    }

    private void addVolumeSize() {
        m_maxVolumeSize = new Resource(STORE_VOLUME_SIZE_URI);
        // Volume sizes are in MB; the default of "1000" is one of the listed values.
        ValidValuesList volumes = new ValidValuesList("/store/volumeSizes");
        volumes.addValue("10");
        volumes.addValue("100");
        volumes.addValue("1000");

        try {
            addConfigurableResource(m_maxVolumeSize,
                                    STORE_VOLUME_SIZE_LABEL,
                                    "The maximum size, in MB, of each volume in the store",
                                    DEFAULT_VOLUME_SIZE,
                                    volumes,
                                    "http://nmx.ca/05/units/megabytes");
        } catch (ValidationException e) {
            Log.error(this, 122, "Default value for store volume size is not valid:" + DEFAULT_VOLUME_SIZE);
        }
    }

    private void addSegmentSize() {
        m_segmentSize = new Resource(STORE_SEGMENT_SIZE_URI);

        ValidValuesList segments = new ValidValuesList("/store/segmentSizes");

        // SegmentAllocator sizes are in bytes and are divided by 1024 to offer kB values, so
        // DEFAULT_SEGMENT_SIZE and the sizes in setDefaultSegmentSizeForStoreSize pass validation
        // only if they appear there.
        for (int i=0;i<SegmentAllocator.getValidSegmentSizes().length;i++) {
          segments.addValue(String.valueOf(SegmentAllocator.getValidSegmentSizes()[i] / 1024));
        }
        
        try {
            addConfigurableResource(m_segmentSize,
                                    STORE_SEGMENT_SIZE_LABEL,
                                    "The size, in KB, of each segment in the store",
                                    DEFAULT_SEGMENT_SIZE,
                                    segments,
                                    "http://nmx.ca/05/units/kilobytes");
        } catch (ValidationException e) {
            Log.error(this, 119, "Default value for store segment size is not valid:" + DEFAULT_SEGMENT_SIZE);
        }
    }

    public long getVolumeSize() {
        // Stored in MB, returned in bytes: "1000" gives 1,048,576,000.
        return Long.parseLong(m_maxVolumeSize.getValue()) * BYTES_PER_MB;
    }

    public String getVolumeSizeUri() {
        return m_maxVolumeSize.getUri();
    }

    public long getSegmentSize() {
        // Stored in kB, returned in bytes: "512" gives 524,288.
        return Long.parseLong(m_segmentSize.getValue()) * BYTES_PER_KB;
    }

    public String getSegmentSizeUri() {
        return m_segmentSize.getUri();
    }

    public boolean getStoreReadOnly() {
        return m_readOnly.getBooleanValue();
    }

    public String getStoreReadOnlyUri() {
        return m_readOnly.getUri();
    }

    // The proposed store directory and label, used when checking for changes.
    //
    // getProposedOrCurrentStoreDirectory returns the current directory if none is proposed
    protected abstract String getProposedStoreDirectory();

    protected abstract String getProposedStoreLocationLabel();

    /**
     * Both getMaxSpaceAvailableToUse and storeMediaExists read this, so a proposed new location is
     * measured before it is committed.
     */
    protected abstract String getProposedOrCurrentStoreDirectory();
}
