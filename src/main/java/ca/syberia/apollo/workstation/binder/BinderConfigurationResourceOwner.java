/*
 * Registers Binder's configuration resources (enabled flag, binder type, binder URL, API key,
 * cache file and range) with their defaults and validators, then adds a cross-field rule to the
 * global configuration service. Each resource is built by its own add method and handed to
 * addConfigurableResource; addResources calls them in a fixed order and registers BinderConfigRule
 * last, bound to this instrument's id. The rule checks nothing while Binder is disabled: File
 * Binder needs a file: URL naming an existing file, while any other type needs a writable cache
 * file, which the check creates if missing, and gets only a warning if its remote settings fail
 * validation.
 */
package ca.syberia.apollo.workstation.binder;

import ca.syberia.apollo.workstation.binder.channelindex.BinderValidationException;
import ca.syberia.apollo.workstation.binder.channelindex.WebBinderValidator;
import ca.syberia.binder.services.BinderType;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.UrlValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.StringHelper;
import ca.syberia.workstation.services.WorkstationFileSystemLocationService;
import ca.syberia.workstation.services.WorkstationFileSystemLocationServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Declares the configuration resources of Binder and registers its consistency rule.
 */
public class BinderConfigurationResourceOwner extends ResourceOwnerLocal<ResourceOwnerFactory>
{
   /**
    * Upper bound passed to the range validator, in metres.
    */
   private static final int MAX_RANGE_METRES = 10000000;
   static final String BINDER = "Binder";
   /**
    * Default range, which is also the validator's lower bound, so the default value always passes
    * range validation.
    */
   static final int DEFAULT_RANGE = -1;
   /**
    * Prefix that a File Binder URL must start with; both defaults built by getDefaultFileBinderUrl
    * satisfy it.
    */
   private static final String FILE_PREFIX = "file:/";
   static final String BINDER_CACHE_CSV = "binderCache.csv";
   /**
    * Field literals for the two binder types, shared by the binder type validator and its default.
    */
   private static final NmxField FILE_BINDER_TYPE = NmxFieldFactory.loadLiteral(BinderType.FileBinder.getType());
   private static final NmxField WEB_BINDER_TYPE = NmxFieldFactory.loadLiteral(BinderType.WebBinder.getType());

   private final WorkstationFileSystemLocationService m_fileSystemLocationService;

   /**
    * Builds the platform default through File.toURI, so /tmp/binder.csv becomes
    * file:/tmp/binder.csv and on Windows c:/dir/binder.csv becomes file:/c:/dir/binder.csv; both
    * start with FILE_PREFIX.
    */
   static String getDefaultFileBinderUrl()
   {
      File defaultBinder = new File("/tmp/binder.csv");
      if (PlatformHelper.isWindows())
      {
         defaultBinder = new File("c:/dir/binder.csv");
      }
      return defaultBinder.toURI().toString();
   }

   /**
    * Factory entry point that constructs the owner and initialises it with the given factory
    * before returning it.
    */
   public static BinderConfigurationResourceOwner create(ResourceOwnerFactory factory)
   {
      BinderConfigurationResourceOwner owner = new BinderConfigurationResourceOwner();
      owner.init(true, factory);
      return owner;
   }

   protected BinderConfigurationResourceOwner()
   {
      super(PredefinedTokens.RESOURCE_BINDER, PredefinedTokens.NMX_TYPE_BINDER, -1, new Label(BINDER));
      // The global locator must also implement WorkstationFileSystemLocationServiceLocator or this
      // cast throws ClassCastException; the service is kept for the cache file default.
      m_fileSystemLocationService = ((WorkstationFileSystemLocationServiceLocator) GlobalServiceLocator.getServiceLocator()).getFileSystemLocationService();
   }

   protected void addResources(ResourceOwnerFactory factory)
   {
      addEnabled();
      addBinderType();
      addBinderUrl();
      addApiKey();
      addCacheFile();
      addRange();
      // The rule is bound to this instrument's id and added to the global configuration service
      // rather than to this owner.
      final InstrumentId instrumentId = MyInstrumentId.get();
      final BinderConfigRule rule = new BinderConfigRule(instrumentId);
      ConfigServiceFinder.getGlobal().addRule(rule);
   }

   private void addRange()
   {
      ConfigResource range = new ConfigResource(PredefinedTokens.RESOURCE_BINDER_RANGE,
            PredefinedTokens.NMX_TYPE_BINDER_RANGE, true);
      range.setLabel(NmxFieldFactory.loadLiteral("Range"));
      range.setComment("Specifies how close a latitude/longitude position must be to an existing station's position in order to be considered a match.");
      range.setUnits(PredefinedTokens.NMX_UNIT_METRES);
      // The validator takes DEFAULT_RANGE and MAX_RANGE_METRES as its bounds, that is -1 and
      // 10000000.
      range.setValidator(new RangeValidator(MultiField.get(
            PredefinedTokens.RESOURCE_BINDER_RANGE, PredefinedTokens.SUFFIX_VALIDATOR),
            DEFAULT_RANGE, MAX_RANGE_METRES));
      range.setDefaultValue(NmxNumber.get((long) DEFAULT_RANGE));
      addConfigurableResource(range);
   }

   private void addEnabled()
   {
      BooleanResource enabled = new BooleanResource(
            PredefinedTokens.RESOURCE_BINDER_ENABLED,
            PredefinedTokens.NMX_TYPE_BINDER_ENABLED,
            new Label(PredefinedTokens.LABEL_ENABLE));
      // Binder starts disabled, so with defaults BinderConfigRule accepts any combination of the
      // other values.
      enabled.setDefaultValue(NmxBoolean.FALSE);
      enabled.setComment("Enable Binder to match streams of data to SCNL");
      addConfigurableResource(enabled);
   }

   private void addBinderType()
   {
      ConfigResource binderType = new ConfigResource(PredefinedTokens.RESOURCE_BINDER_BINDERTYPE,
            PredefinedTokens.NMX_TYPE_BINDER_BINDERTYPE, false);
      binderType.setLabel(NmxFieldFactory.loadLiteral("Binder type"));
      // Only the FileBinder and WebBinder type literals are valid, and the default is FileBinder.
      final ValidValuesList validator = new ValidValuesList(
         MultiField.get(new NmxField[] { PredefinedTokens.RESOURCE_BINDER_BINDERTYPE, PredefinedTokens.SUFFIX_VALIDATOR }));
      validator.addValue(FILE_BINDER_TYPE);
      validator.addValue(WEB_BINDER_TYPE);
      binderType.setValidator(validator);
      binderType.setDefaultValue(FILE_BINDER_TYPE);
      addConfigurableResource(binderType);
   }

   private void addApiKey()
   {
      ConfigResource apiKey = new ConfigResource(PredefinedTokens.RESOURCE_BINDER_APIKEY,
            PredefinedTokens.NMX_TYPE_BINDER_APIKEY, true);
      apiKey.setLabel(NmxFieldFactory.loadLiteral("API key for web binder"));
      apiKey.setComment(NmxFieldFactory.loadLiteral("The API key used to validate the binder query"));
      // The API key has no validator or default; an absent key reaches the web check as an empty
      // string.
      addConfigurableResource(apiKey);
   }

   private void addCacheFile()
   {
      ConfigResource cacheFile = new ConfigResource(PredefinedTokens.RESOURCE_BINDER_CACHEFILE,
            PredefinedTokens.NMX_TYPE_BINDER_CACHEFILE, true);
      cacheFile.setLabel(NmxFieldFactory.loadLiteral("Cache file for web binder"));
      cacheFile.setComment("The file to keep cached information received from the Web Binder");
      final File userDir = m_fileSystemLocationService.getUserDirectory();
      // The default is an absolute path in the user directory, e.g. /data/user/binderCache.csv for
      // a user directory of /data/user.
      final NmxField cacheFileName = NmxFieldFactory.loadLiteral(new File(userDir, BINDER_CACHE_CSV).getAbsolutePath());
      cacheFile.setDefaultValue(cacheFileName);
      addConfigurableResource(cacheFile);
   }

   private void addBinderUrl()
   {
      ConfigResource url = new ConfigResource(PredefinedTokens.RESOURCE_BINDER_BINDERURL,
            PredefinedTokens.NMX_TYPE_BINDER_BINDERURL, true);
      url.setLabel(NmxFieldFactory.loadLiteral("Binder URL"));
      url.setValidator(new UrlValidator());
      final String fileBinderUrl = getDefaultFileBinderUrl();
      // The comment embeds the same URL that becomes the default, so the example shown always
      // matches the platform default.
      final String comment = "The binder URL starting with either http:// or file:, for example, " + fileBinderUrl;
      url.setComment(NmxFieldFactory.loadLiteral(comment));
      final NmxField defaultBinderUrl = NmxFieldFactory.loadLiteral(fileBinderUrl);
      url.setDefaultValue(defaultBinderUrl);
      addConfigurableResource(url);
   }

   static class BinderConfigRule extends AbstractConfigRule
   {
      public BinderConfigRule(final InstrumentId id)
      {
         super(id);
      }

      @Override
      protected boolean isConsistent() throws ValidationException
      {
         // A disabled Binder is consistent whatever the other settings hold, so nothing else is
         // read in that case.
         final boolean isEnabled = ((NmxBoolean) getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_BINDER_ENABLED)).booleanValue();
         if (isEnabled)
         {
            final NmxField binderType = getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_BINDER_BINDERTYPE);
            final String binderUrl = getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_BINDER_BINDERURL).getString();
            // Any type that does not resolve to FileBinder, not only WebBinder, takes the web
            // binder check.
            if (BinderType.FileBinder == BinderType.getBinderType(binderType.getString()))
            {
               return isFileBinderConsistent(binderUrl);
            }
            return isWebBinderConsistent(binderUrl);
         }
         return true;
      }

      private boolean isWebBinderConsistent(String binderUrl) throws ValidationException
      {
         NmxField apiKey = getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_BINDER_APIKEY);
         try
         {
            // A missing API key is passed as an empty string; a validation failure is recorded as
            // a warning against the binder URL resource and does not make the rule fail.
            WebBinderValidator.validateBinderSettings(binderUrl, apiKey == null ? "" : apiKey.getString());
         }
         catch (BinderValidationException e)
         {
            addMessage(new ConfigResponse(ConfigResponse.MessageType.WARNING, ConfigResponse.ActivityType.PROPOSE, getConfigService().getResourceByName(PredefinedTokens.RESOURCE_BINDER_BINDERURL),
                  BINDER, "Cannot validate web binder: " + e.getMessage()));
         }
         NmxField cacheFileField = getProposedOrCurrentValueByName(PredefinedTokens.RESOURCE_BINDER_CACHEFILE);
         // The cache file is required whether or not the remote check above passed.
         if (cacheFileField == null || StringHelper.isBlank(cacheFileField.getString()))
         {
            throw new ValidationException("You must specify the cache file name for Web Binder");
         }
         final File cacheFile = new File(cacheFileField.getString());
         final String cacheFileName = cacheFile.getAbsolutePath();
         // The check creates a missing cache file on disk as a side effect; createNewFile returns
         // false if the file already exists by then, and that still fails.
         if (!cacheFile.exists())
         {
            try
            {
               if (!cacheFile.createNewFile())
               {
                  throw new ValidationException("Failed to create the specified cache file " + cacheFileName);
               }
            }
            catch (IOException e)
            {
               throw new ValidationException("Cannot create the specified cache file " + cacheFileName, e);
            }
         }
         // This runs even after creation, catching a directory or other non-file at that path, and
         // is followed by a write access check.
         if (!cacheFile.isFile())
         {
            throw new ValidationException("The cache file path '" + cacheFileName + "' is not a file.");
         }
         if (!cacheFile.canWrite())
         {
            throw new ValidationException("The specified cache file " + cacheFileName + " is not writable");
         }
         return true;
      }

      private boolean isFileBinderConsistent(String binderUrl) throws ValidationException
      {
         if (!binderUrl.startsWith(FILE_PREFIX))
         {
            throw new ValidationException("The URL for File Binder is not valid, please see the tooltip for an example.");
         }
         try
         {
            final File binderFile = new File(new URI(binderUrl));
            // The binder file must already exist; unlike the web cache file, it is never created
            // here.
            if (!binderFile.exists())
            {
               throw new ValidationException("There is no file with the path " + binderFile.getAbsolutePath());
            }
            if (!binderFile.isFile())
            {
               throw new ValidationException("The binder file path '" + binderFile.getAbsolutePath() + "' does not represent a file.");
            }
            return true;
         }
         catch (IllegalArgumentException e)
         {
            throw new ValidationException("The file URL is invalid: " + binderUrl, e);
         }
         catch (URISyntaxException e)
         {
            throw new ValidationException("The following URL for File Binder is invalid: " + binderUrl);
         }
      }
   }
}
