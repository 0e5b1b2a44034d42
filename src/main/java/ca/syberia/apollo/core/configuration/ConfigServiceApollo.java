/*
 * Configuration service base for Apollo instruments, generic on the factory type. Its constructors
 * chain down to a single one that forwards generator, saver and view guru to
 * InstrumentConfigServiceImpl. The public constructors fill in defaults: a DefaultConfigSaver made
 * from a directory and file name, and a JavaConfigurationGenerator built from the factory whenever
 * a factory is given instead of a generator.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.InstrumentConfigServiceImpl;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.ConfigurationGenerator;
import ca.syberia.cfg.generate.java.JavaConfigurationGenerator;
import ca.syberia.cfg.ConfigSaver;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;

import java.io.File;

public abstract class ConfigServiceApollo<F extends ResourceOwnerFactoryApollo> extends  InstrumentConfigServiceImpl<F>{

	public static final String CONFIG_DIRECTORY_NAME = "config";
	public static final String CONFIG_FILENAME = "apollo";


	public ConfigServiceApollo(InstrumentId id, ConfigurationGenerator generator,ViewGuru viewGuru) {
		// The default saver uses a relative "config" directory, which java.io.File resolves
		// against the working directory, and the file name "apollo".
		this(id, generator, createConfigSaver(new File(CONFIG_DIRECTORY_NAME), CONFIG_FILENAME),viewGuru );
	}



	public ConfigServiceApollo(InstrumentId id, F factory, String directoryName,String configFileName, ViewGuru viewGuru) {
		this(id, factory, createConfigSaver(new File(directoryName), configFileName),viewGuru );
	}


	protected ConfigServiceApollo(InstrumentId id, F factory, ConfigSaver saver, ViewGuru viewGuru) {
		// A factory argument is turned into a generator here, so both paths reach the same final
		// constructor.
		this(id, new JavaConfigurationGenerator(factory), saver, viewGuru);
	}

	protected ConfigServiceApollo(InstrumentId id, ConfigurationGenerator generator, ConfigSaver saver, ViewGuru viewGuru) {
		super(id, generator, saver, viewGuru);
	}

	/**
	 * This is static because Java forbids instance method calls inside the arguments of this(...),
	 * where both public constructors use it.
	 */
	private static ConfigSaver createConfigSaver(File directoryName,String configFileName) {

		return new DefaultConfigSaver(directoryName, configFileName);
	}

}
