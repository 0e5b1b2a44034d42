package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.io.File;

/**
 * Store resource owner for the Taurus. The store lives on one of the two media, the IDE drive
 * mounted on /mnt/ide or the Compact Flash card mounted on /mnt/cf, and the store location is the
 * label of that media: "IDE" or "Compact Flash". Each media holds the store directory, the logs
 * (in the media directory, the parent of the store directory) and the upgrade directories.
 */
public class TaurusStoreResourceOwner extends StoreResourceOwner
{
   public static final String MEDIA_IDE = "IDE";
   public static final String MEDIA_COMPACT_FLASH = "Compact Flash";

   private static final String IDE_DIRECTORY = System.getProperty("apollo.media.ide", "/mnt/ide/");
   private static final String COMPACT_FLASH_DIRECTORY = System.getProperty("apollo.media.cf", "/mnt/cf/");
   private static final String STORE_SUBDIRECTORY = "store/";
   private static final String UPGRADE_SUBDIRECTORY = "upgrade/";
   private static final String UPGRADE_TMP_SUBDIRECTORY = "upgrade/tmp/";

   private static final String STORE_MEDIA_URI = "/store/media";
   private static final String STORE_MEDIA_LABEL = "Media";
   private static final String STORE_MEDIA_COMMENT = "The media to put the Store on.";
   private static final String DEFAULT_MEDIA = MEDIA_IDE;

   /**
    * 100 * 1024 * 1024 = 104,857,600 bytes left free when the store is full, room for an upgrade
    * package (TaurusUpgrade asks for 60 MB) and the logs that share the media.
    */
   private static final long EXTRA_SPACE_NEEDED = (long) 100 * 1024 * 1024;

   /**
    * Assigned in addResources, which the superclass constructor calls, so it has no initializer.
    */
   private Resource m_storeMedia;

   /**
    * Only one store owner may exist, and a second call throws IllegalStateException.
    */
   public static void createInstance()
   {
      if (instance() == null)
         setInstance(new TaurusStoreResourceOwner());
      else
      {
         Log.error("StoreResourceOwner", 1, "Can not create a second instance of StoreResourceOwner");

         throw new IllegalStateException("Can not create a second instance of StoreResourceOwner");
      }
   }

   public static boolean isMediaIDE(String media)
   {
      return MEDIA_IDE.equals(media);
   }

   public static boolean isMediaCompactFlash(String media)
   {
      return MEDIA_COMPACT_FLASH.equals(media);
   }

   /**
    * The store directory on the given media, or null for anything that is not a media label.
    */
   public static String getStoreDirectoryForMedia(String media)
   {
      String mediaDirectory = getMediaDirectory(media);
      if (mediaDirectory == null)
         return null;
      return mediaDirectory + STORE_SUBDIRECTORY;
   }

   /**
    * The media that holds the given directory, or null when it is on neither media. For example
    * "/mnt/cf/store" gives "Compact Flash".
    */
   public static String getMediaForStoreDirectory(String directory)
   {
      if (directory == null)
         return null;
      String path = directory.endsWith("/") ? directory : directory + "/";
      if (path.startsWith(IDE_DIRECTORY))
         return MEDIA_IDE;
      if (path.startsWith(COMPACT_FLASH_DIRECTORY))
         return MEDIA_COMPACT_FLASH;
      return null;
   }

   private static String getMediaDirectory(String media)
   {
      if (isMediaIDE(media))
         return IDE_DIRECTORY;
      if (isMediaCompactFlash(media))
         return COMPACT_FLASH_DIRECTORY;
      return null;
   }

   public boolean isMediaIDE()
   {
      return isMediaIDE(getStoreLocationLabel());
   }

   public boolean isMediaCompactFlash()
   {
      return isMediaCompactFlash(getStoreLocationLabel());
   }

   /**
    * Where upgrade packages are uploaded and unpacked, on the store's media.
    */
   public String getUpgradeDir()
   {
      return getMediaDirectory(getStoreLocationLabel()) + UPGRADE_SUBDIRECTORY;
   }

   /**
    * The working directory of an upgrade (status, logs and install scripts), inside the upgrade
    * directory.
    */
   public String getUpgradeTmpDir()
   {
      return getMediaDirectory(getStoreLocationLabel()) + UPGRADE_TMP_SUBDIRECTORY;
   }

   /**
    * @param location the media label, "IDE" or "Compact Flash"
    */
   public void setStoreLocation(String location) throws ValidationException
   {
      applyResourceValueIfValid(m_storeMedia, location);
   }

   public String getStoreDirectory()
   {
      return getStoreDirectoryForMedia(m_storeMedia.getValue());
   }

   public String getStoreLocationLabel()
   {
      return m_storeMedia.getValue();
   }

   /**
    * The logs go in the media directory, the parent of the store directory.
    */
   public String getLogDirectory()
   {
      return getMediaDirectory(getStoreLocationLabel());
   }

   /**
    * Null when no other media is proposed.
    */
   protected String getProposedStoreDirectory()
   {
      return getStoreDirectoryForMedia(m_storeMedia.getProposed());
   }

   protected String getProposedStoreLocationLabel()
   {
      return m_storeMedia.getProposed();
   }

   protected String getProposedOrCurrentStoreDirectory()
   {
      return getStoreDirectoryForMedia(m_storeMedia.getProposedOrCurrentValue());
   }

   /**
    * @param location a media label or a store directory
    */
   public boolean storeExists(String location, String fileId)
   {
      String directory = getStoreDirectoryForMedia(location);
      return NPStore.exists(directory == null ? location : directory, fileId);
   }

   /**
    * Takes a media label or a directory. A location on a media is measured at the media
    * directory, which is there before the store directory is made; any other directory is
    * measured as it is.
    */
   public long getMaxSpaceAvailableToUse(String location) throws Exception
   {
      String media = (isMediaIDE(location) || isMediaCompactFlash(location)) ? location : getMediaForStoreDirectory(location);
      return super.getMaxSpaceAvailableToUse(media == null ? location : getMediaDirectory(media));
   }

   /**
    * The proposed or current media is there when its directory is.
    */
   public boolean storeMediaExists()
   {
      String mediaDirectory = getMediaDirectory(m_storeMedia.getProposedOrCurrentValue());
      return mediaDirectory != null && new File(mediaDirectory).exists();
   }

   /**
    * Superclass resources are registered first, then the media.
    */
   protected void addResources()
   {
      super.addResources();
      addStoreMedia();
   }

   private void addStoreMedia()
   {
      m_storeMedia = new Resource(STORE_MEDIA_URI, STORE_MEDIA_LABEL);

      ValidValuesList medias = new ValidValuesList("/store/medias");
      medias.addValue(MEDIA_IDE);
      medias.addValue(MEDIA_COMPACT_FLASH);

      try
      {
         addConfigurableResource(m_storeMedia,
                                 STORE_MEDIA_LABEL,
                                 STORE_MEDIA_COMMENT,
                                 DEFAULT_MEDIA,
                                 medias,
                                 null);
      }
      catch (ValidationException e)
      {
         Log.error(this, 121, "Default value for store media is not valid: " + DEFAULT_MEDIA);
      }
   }

   protected long getExtraSpaceToLeaveWithFull(long spaceAvailable)
   {
      return getExtraSpaceToLeaveWithFull();
   }

   protected long getExtraSpaceToLeaveWithFull()
   {
      return EXTRA_SPACE_NEEDED;
   }

   /**
    * The store takes the whole media.
    */
   protected String getDefaultStoreSize()
   {
      return FULL_STORE;
   }
}
