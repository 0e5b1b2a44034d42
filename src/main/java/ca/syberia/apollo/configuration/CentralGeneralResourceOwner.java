/*
 * Central-side general resource owner, stored as the single instance through the inherited
 * setInstance; its addResources contributes only the log-verbosity resource.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.util.Log;

public class CentralGeneralResourceOwner extends GeneralResourceOwner {




	// instance handling
	public static void createInstance() {
		if (instance() == null) {
			setInstance(new CentralGeneralResourceOwner());
		} else {
			Log.error("CentralGeneralResourceOwner", 
				1, 
				"Can not create a second instance of CentralGeneralResourceOwner");
			throw new IllegalStateException("Can not create a second instance of CentralGeneralResourceOwner");
		}
	}


	protected void addResources() {
		addLogVerbosity();
	}

}
