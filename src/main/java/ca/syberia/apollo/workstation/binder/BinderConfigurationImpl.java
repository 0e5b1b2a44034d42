package ca.syberia.apollo.workstation.binder;

import ca.syberia.binder.services.BinderType;
import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.ProposeException;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import java.io.File;
import java.net.URL;

/**
 * Writable binder settings. Each setter writes one value through the config service, which may
 * reject it with ProposeException or AcceptException.
 */
public class BinderConfigurationImpl extends BinderConfigurationReadOnlyImpl
{

   /**
    * Sets whether or not Binder is enabled.
    *
    * @param value Is Binder enabled.
    *
    * @exception ProposeException if config service unable to set enabled
    * @exception AcceptException if config service unable to set enabled
    *
    * @see #isEnabled()
    */
   public void setEnabled(final boolean value) throws ProposeException, AcceptException
   {
      getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_ENABLED,
            NmxBoolean.get(value));
   }

   /**
    * Sets the maximum range value.
    *
    * @param value Latitude/Longitude correlation range.
    *
    * @exception ProposeException if config service unable to set range
    * @exception AcceptException if config service unable to set range
    *
    * @see #getRange()
    */
   public void setRange(final int value) throws ProposeException, AcceptException
   {
      // The resource's validator accepts -1, the default, up to 10000000 metres.
      getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_RANGE,
            NmxNumber.get(value));
   }

   /**
    * Sets the binder URL.
    *
    * @param value The binder URL.
    *
    * @exception ProposeException if config service unable to set binder URL
    * @exception AcceptException if config service unable to set binder URL
    *
    * @see #getBinderUrl()
    */
   public void setBinderUrl(final URL value) throws ProposeException, AcceptException
   {
      // Stored as the URL's string form; a null URL throws NullPointerException before the config
      // service is called.
      getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_BINDERURL,
            NmxFieldFactory.loadLiteral(value.toString()));
   }

   /**
    * Sets the API key used to validate the binder query.
    *
    * @param value The API key.
    *
    * @exception ProposeException if config service unable to set API key
    * @exception AcceptException if config service unable to set API key
    *
    * @see #getApiKey()
    */
   public void setApiKey(final String value) throws ProposeException, AcceptException
   {
      getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_APIKEY,
            NmxFieldFactory.loadLiteral(value));
   }

   /**
    * Sets the binder type.
    *
    * @param value The binder type.
    *
    * @exception ProposeException if config service unable to set binder type
    * @exception AcceptException if config service unable to set binder type
    *
    * @see #getBinderType()
    */
   public void setBinderType(final BinderType value) throws ProposeException, AcceptException
   {
      // Stores the type's string name, which the getter maps back with BinderType.getBinderType.
      getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_BINDERTYPE,
            NmxFieldFactory.loadLiteral(value.getType()));
   }

   /**
    * Sets the file name of the cache file to be used by Web Binder.
    * @param value The file name
    * @exception ProposeException if config service unable to set cache file
    * @exception AcceptException if config service unable to set cache file
    */
   public void setCacheFile(final File value) throws ProposeException, AcceptException
   {
      // Stores the absolute path, so a relative file resolves against the working directory at the
      // time of this call.
      getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_CACHEFILE,
            NmxFieldFactory.loadLiteral(value.getAbsolutePath()));
   }
}
