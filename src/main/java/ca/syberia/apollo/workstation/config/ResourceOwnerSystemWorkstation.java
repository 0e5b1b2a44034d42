/*
 * Adds two configurable resources to the system resource owner: the log location and the base
 * directory. Each one has a label, comment, validator and default, and addResources adds them
 * after the inherited resources. createSystemWorkstation builds the owner and calls init. The
 * static getters and setters read and write the current values by resource name through the
 * service that ConfigServiceFinder returns.
 */
package ca.syberia.apollo.workstation.config;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationException;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.DirectoryValidator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

public class ResourceOwnerSystemWorkstation extends ResourceOwnerSystem
{
	static final NmxField LOG_LOCATION_LABEL = NmxFieldFactory.loadLiteral("Apollo log location");
	/**
	 * The log location reuses its label text as its comment.
	 */
	static final NmxField LOG_LOCATION_COMMENT = LOG_LOCATION_LABEL;

	static final NmxField DEFAULT_LOG_LOCATION = NmxFieldFactory.loadLiteral("logs");
	
	static final NmxField BASE_DIRECTORY_LABEL = NmxFieldFactory.loadLiteral("Base directory");
	static final NmxField BASE_DIRECTORY_COMMENT = NmxFieldFactory.loadLiteral("The base directory to be used by the application");
	static final NmxField DEFAULT_BASE_DIRECTORY = NmxFieldFactory.loadLiteral("Apollo");
	
	public static ResourceOwnerSystem createSystemWorkstation(final ResourceOwnerFactory factory)
	{
		// Builds an owner with hasView false.
		return createSystemWorkstation(false, factory);
	}

	public static ResourceOwnerSystem createSystemWorkstation(final boolean hasView, final ResourceOwnerFactory factory)
	{
		final ResourceOwnerSystemWorkstation owner = new ResourceOwnerSystemWorkstation();
		owner.init(hasView, factory);

		return owner;
	}

	protected ResourceOwnerSystemWorkstation()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResources(final ResourceOwnerFactory factory)
	{
		// The super call keeps the inherited resources; the two added here come after them.
		super.addResources(factory);
		addLogLocation();
		addBaseDirectory();
	}

	void addLogLocation()
	{
		// The directory validator is created with true. The default comes from
		// getDefaultLogLocation, so a subclass that overrides that method changes the default.
		final ConfigResource logLocation = new ConfigResource(PredefinedTokens.RESOURCE_SYSTEM_LOGLOCATION, PredefinedTokens.NMX_TYPE_LOGLOCATION, LOG_LOCATION_LABEL, LOG_LOCATION_COMMENT, null,
				DirectoryValidator.createValidator(true), getDefaultLogLocation(), true);
		addConfigurableResource(logLocation);
	}
	
	void addBaseDirectory()
	{
		// The value is checked with a non-zero-length string validator keyed by the same token.
		// The default comes from the overridable getDefaultBaseDirectory.
		final ConfigResource baseDirectory = new ConfigResource(PredefinedTokens.RESOURCE_SYSTEM_BASEDIRECTORY, PredefinedTokens.NMX_TYPE_BASEDIRECTORY, BASE_DIRECTORY_LABEL, BASE_DIRECTORY_COMMENT, null,
				StringValidator.createNonZeroLengthStringValidator(PredefinedTokens.RESOURCE_SYSTEM_BASEDIRECTORY), getDefaultBaseDirectory(), true);
		addConfigurableResource(baseDirectory);
	
	}

	public NmxField getDefaultLogLocation()
	{
		return DEFAULT_LOG_LOCATION;
	}
	
	public NmxField getDefaultBaseDirectory()
	{
		return DEFAULT_BASE_DIRECTORY;
	}

	public static String getLogLocation()
	{
		// Returns the current configured value, not the default, by looking it up through the
		// found config service.
		return ConfigServiceFinder.get().getValueByName(PredefinedTokens.RESOURCE_SYSTEM_LOGLOCATION).getString();
	}
	
	public static String getBaseDirectory()
	{
		return ConfigServiceFinder.get().getValueByName(PredefinedTokens.RESOURCE_SYSTEM_BASEDIRECTORY).getString();
	}

	public static void setLogLocation(final String logLocation)
	{
		try
		{
			ConfigServiceFinder.get().setValueByName(PredefinedTokens.RESOURCE_SYSTEM_LOGLOCATION, NmxFieldFactory.loadLiteral(logLocation));
		}
		catch (final ConfigurationException e)
		{
			// A rejected value becomes an unchecked IllegalArgumentException that wraps the
			// ConfigurationException, so callers need no checked handling.
			throw new IllegalArgumentException(e);
		}
	}
	
	public static void setBaseDirectory(final String baseDirectory)
	{
		try
		{
			ConfigServiceFinder.get().setValueByName(PredefinedTokens.RESOURCE_SYSTEM_BASEDIRECTORY, NmxFieldFactory.loadLiteral(baseDirectory));
		}
		catch (final ConfigurationException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
