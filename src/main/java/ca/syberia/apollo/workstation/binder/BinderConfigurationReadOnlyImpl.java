/*
 * Reads Binder settings from the instrument configuration service, fetching the service anew on
 * each call and converting each stored field into a Java type. A missing value comes back as null
 * for the type, URL, API key and cache file; a value that does not parse as a URL is logged as a
 * warning and also returns null. The writable subclass goes through the same getConfigService, so
 * values read here reflect its setters.
 */
package ca.syberia.apollo.workstation.binder;

import ca.syberia.binder.services.BinderConfigurationReadOnly;
import ca.syberia.binder.services.BinderType;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class BinderConfigurationReadOnlyImpl implements BinderConfigurationReadOnly {
	/**
	 * Gets whether or not Binder is enabled.
	 */
	@Override
	public boolean isEnabled() {
		return ((NmxBoolean) getConfigService().getValueByName(
				PredefinedTokens.RESOURCE_BINDER_ENABLED)).booleanValue();
	}

	/**
	 * Gets Binder type.
	 */
	public BinderType getBinderType() {
		NmxField value = getConfigService().getValueByName(
				PredefinedTokens.RESOURCE_BINDER_BINDERTYPE);
		if (value == null) {
			return null;
		} else {
			return BinderType.getBinderType(value.getString());
		}
	}

	/**
	 * Gets the binder URL.
	 */
	@Override
	public URL getBinderUrl() {
		NmxField value = getConfigService().getValueByName(
				PredefinedTokens.RESOURCE_BINDER_BINDERURL);
		if (value == null) {
			return null;
		}
		final String url = value.getString();
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			Log.warning(BinderConfigurationImpl.class, 1,
					"Malformed binder url " + url);
			return null;
		}
	}

	/**
	 * Gets the apiKey needed to validate the query url
	 */
	@Override
	public String getApiKey() {
		NmxField value = getConfigService().getValueByName(
				PredefinedTokens.RESOURCE_BINDER_APIKEY);
		return value == null ? null : value.getString();
	}
	
	/**
	 * Gets the file that stores Web Binder data.
	 */
	@Override
	public File getCacheFile()
	{
		NmxField value = getConfigService().getValueByName(PredefinedTokens.RESOURCE_BINDER_CACHEFILE);
		// The stored string is used as given, so a relative path resolves against the process
		// working directory.
		return value == null ? null : new File(value.getString());
	}

	/**
	 * Gets the range for checking latitude/longitude.
	 */
	public int getRange() {
		// The int cast narrows whatever number type getNumber returns.
		return (int) getConfigService().getValueByName(
				PredefinedTokens.RESOURCE_BINDER_RANGE).getNumber();
	}

	/**
	 * Protected and static so the writable subclass shares this single lookup path to the
	 * configuration service.
	 */
	protected static InstrumentConfigService getConfigService() {
		return ConfigServiceFinder.get();
	}
	
}
