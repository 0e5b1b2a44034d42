/*
 * Configuration owner for the arm, kept as one process-wide object that createInstance builds and
 * instance() returns. The constructor derives the owner URI and the config, schema, verify, accept
 * and commit endpoints from the single base that getArmUri supplies. Getters cache full resource
 * URIs built from fixed relative paths on first use. The sensor getters read the shared RDF from
 * ConfigData in two steps: the value at the sensor resource names the current sensor, and a child
 * of that sensor, chosen by meta type, holds the requested value. post sends list-item triples
 * ahead of the rest.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ResourceOwnerProxy;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.util.Date;

public class ArmResourceOwner extends ResourceOwnerProxy {

	 public static final String RUNNING_MODE_COMMUNICTIONS = "Communications";
	 public static final String RUNNING_MODE_BUFFERED = "Buffered";

	/**
	 * The sole instance; it stays null until createInstance runs, so instance() returns null
	 * before then.
	 */
	private static ArmResourceOwner m_instance;

	
	/**
	 * Full URIs cached by the matching getters; null means the getter has not run yet.
	 */
	private String m_calChannel1URI;
	private String m_calChannel2URI;
	private String m_calChannel3URI;
	private String m_calTypeURI;
	private String m_calAttenuationUri;
	private String m_calAmplitudeURI;
	private String m_calWaitTimeURI;
	private String m_calPulseDurationURI;
	private String m_calFrequencyURI;
	private String m_calDurationURI;
	private String m_calUnitPulseWidthURI;
	private String m_calRampDurationURI;
	private String m_runningModeUri;
	
	/**
	 * The sensor resource URI, plus the meta-type URIs that pick the threshold and sensitivity
	 * children of whichever sensor is current.
	 */
	private String m_currentSensorUri;
	private String m_currentSensorThreshHighMetaUri;
	private String m_currentSensorThreshLowMetaUri;
	private String m_currentSensorSensitivityMetaUri;
	private String m_currentSensorSensitivityUnitsMetaUri;

	public static void createInstance() {
		// A second call logs and then throws IllegalStateException, so instance() keeps returning
		// the first object.
		if (instance() == null) {
			m_instance = new ArmResourceOwner(getArmUri());
		} else {
			Log.error("ArmResourceOwner", 
				1, 
				"Can not create a second instance of ArmResourceOwner");
			throw new IllegalStateException("Can not create a second instance of ArmResourceOwner");
		}
	}

	public static ArmResourceOwner instance() {
		return m_instance;
	}

	private ArmResourceOwner(String armBaseUri) {
		// With a base B, the owner URI becomes B + "arm" and the endpoints become B + "config/", B
		// + "config/schema/", B + "config/verify" and so on, all joined by plain concatenation.
		super(armBaseUri + "arm", 
			armBaseUri + "config/", 
			armBaseUri + "config/schema/",
			armBaseUri + "config/verify",
			armBaseUri + "config/accept",
			armBaseUri + "config/commit","ARM");
	}
	
	
	/**
	 * Override post so the rdf list item (li) triples are written
	 * ahead of the full set of triples.
	 */
	protected Result post(
		String url, 
		TurtleTriplesBundle triples)
		throws Exception {
		
		StringBuffer turtleToSend = new StringBuffer();
		TurtleTriplesBundle listItemTriples = new TurtleTriplesBundle();
		// Copies only the triples whose predicate is the RDF list-item predicate into a separate
		// bundle.
		listItemTriples.addAllTriplesWithPredicate(
			triples, 
			"http://www.w3.org/1999/02/22-rdf-syntax-ns#li");
	
		// The li triples are written first, then the whole bundle is appended, so they appear
		// ahead of everything else in the single Turtle text.
		turtleToSend.append(listItemTriples.writeTriples());
		turtleToSend.append(triples.writeTriples());
	
		// Sends the combined text through the string form of the superclass post.
		return super.post(url, turtleToSend.toString());
	}

	public String getMassPositionHighThreshold() {
		// Step one reads the value stored at the sensor resource, which is the URI of the current
		// sensor. Step two finds that sensor's resource with the high-threshold meta type and
		// returns its value.
		ResourceInfo configData = ConfigData.getRDF();
		String currentSensorURI = configData.getValueForResource(
			getCurrentSensorUri());

		String highThreshUri = configData.getResourceByMetaType(
			currentSensorURI,
			getCurrentSensorThreshHighMetaUri());
		return configData.getValueForResource(highThreshUri);
	}

	public String getMassPositionLowThreshold() {
		// The same two-step lookup as the high threshold, but using the low-threshold meta type.
		ResourceInfo configData = ConfigData.getRDF();
		String currentSensorURI = configData.getValueForResource(
			getCurrentSensorUri());

		String highThreshUri= configData.getResourceByMetaType(
			currentSensorURI,
			getCurrentSensorThreshLowMetaUri());
		return configData.getValueForResource(highThreshUri);
	}

	public String getSensorSensitivityThreshold() {
		// The same two-step lookup, using the sensitivity-value meta type.
		ResourceInfo configData = ConfigData.getRDF();
		String currentSensorURI = configData.getValueForResource(
			getCurrentSensorUri());

		String highThreshUri= configData.getResourceByMetaType(
			currentSensorURI,
			getCurrentSensorSensitivityMetaUri());
		return configData.getValueForResource(highThreshUri);
	}

	public String getSensorSensitivityUnits() {
		// The same two-step lookup, using the sensitivity-units meta type.
		ResourceInfo configData = ConfigData.getRDF();
		String currentSensorURI = configData.getValueForResource(
			getCurrentSensorUri());

		String highThreshUri= configData.getResourceByMetaType(
			currentSensorURI,
			getCurrentSensorSensitivityUnitsMetaUri());
		return configData.getValueForResource(highThreshUri);
	}

	public String getRunningMode() {
		// Reads the stored value of the running-mode resource from the shared config RDF on each
		// call.
		return ConfigData.getRDF().getValueForResource(getRunningModeUri());
	}

	public String getRunningModeUri() {
		// Lazy cache: Resource turns the relative path into a full URI on the first call, and
		// later calls return the stored string. Each URI getter below follows this pattern.
		if (m_runningModeUri == null) {
			m_runningModeUri = new Resource("/arm/runningMode").getUri();
		}
		return m_runningModeUri;
	}
	
	public String getCurrentCalibrationURI() {
		if (m_calTypeURI == null) {
			m_calTypeURI = new Resource("/arm/calType").getUri();
		}
		return m_calTypeURI;
	}
	
	public String getCurrentCalibrationChannel1URI() {
		if (m_calChannel1URI == null) {
			m_calChannel1URI = new Resource("/arm/chan1Cal").getUri();
		}
		return m_calChannel1URI;
	}


	public String getCurrentCalibrationChannel2URI() {
		if (m_calChannel2URI == null) {
			m_calChannel2URI = new Resource("/arm/chan2Cal").getUri();
		}
		return m_calChannel2URI;
	}


	public String getCurrentCalibrationChannel3URI() {
		if (m_calChannel3URI == null) {
			m_calChannel3URI = new Resource("/arm/chan3Cal").getUri();
		}
		return m_calChannel3URI;
	}

	
	public String getCurrentCalibrationAttenuationURI() {
		if (m_calAttenuationUri == null) {
			m_calAttenuationUri = new Resource("/arm/attenuation").getUri();
		}
		return m_calAttenuationUri;
	}
	
	public String getCurrentCalibrationAmplitudeURI() {
		if (m_calAmplitudeURI == null) {
			m_calAmplitudeURI = new Resource("/arm/amplitude").getUri();
		}
		return m_calAmplitudeURI;
	}
	
	public String getCurrentCalibrationWaitTimeURI() {
		if (m_calWaitTimeURI == null) {
			m_calWaitTimeURI = new Resource("/arm/waitTime").getUri();
		}
		return m_calWaitTimeURI;
	}
	
	public String getCurrentCalibrationRampDurationURI() {
		if (m_calRampDurationURI == null) {
			m_calRampDurationURI = new Resource("/arm/rampDuration").getUri();
		}
		return m_calRampDurationURI;
	}
	
	public String getCurrentCalibrationDurationURI() {
		if (m_calDurationURI == null) {
			m_calDurationURI = new Resource("/arm/duration").getUri();
		}
		return m_calDurationURI;
	}
	
	public String getCurrentCalibrationFrequencyURI() {
		if (m_calFrequencyURI == null) {
			m_calFrequencyURI = new Resource("/arm/frequency").getUri();
		}
		return m_calFrequencyURI;
	}
	
	public String getCurrentCalibrationPulseDurationURI() {
		if (m_calPulseDurationURI == null) {
			m_calPulseDurationURI = new Resource("/arm/pulseDuration").getUri();
		}
		return m_calPulseDurationURI;
	}
	
	public String getCurrentCalibrationUnitPulseWidthURI() {
		if (m_calUnitPulseWidthURI == null) {
			m_calUnitPulseWidthURI = new Resource("/arm/unitPulseWidth").getUri();
		}
		return m_calUnitPulseWidthURI;
	}
	
	public String getCurrentSensorUri() {
		if (m_currentSensorUri == null) {
			m_currentSensorUri = new Resource("/arm/sensor").getUri();
		}
		return m_currentSensorUri;
	}
	public String getCurrentSensorThreshHighMetaUri() {
		if (m_currentSensorThreshHighMetaUri == null) {
			m_currentSensorThreshHighMetaUri = 
				new Resource("/arm/massPosnThreshHigh").getUri();
		}
		return m_currentSensorThreshHighMetaUri;
	}

	
	public String getCurrentSensorSensitivityMetaUri() {
		if (m_currentSensorSensitivityMetaUri == null) {
			m_currentSensorSensitivityMetaUri = 
				new Resource("/arm/sensitivityValue").getUri();
		}
		return m_currentSensorSensitivityMetaUri;
	}
	public String getCurrentSensorSensitivityUnitsMetaUri() {
		if (m_currentSensorSensitivityUnitsMetaUri == null) {
			m_currentSensorSensitivityUnitsMetaUri = 
				new Resource("/arm/sensitivityUnits").getUri();
		}
		return m_currentSensorSensitivityUnitsMetaUri;
	}

	
	public String getCurrentSensorThreshLowMetaUri() {
		if (m_currentSensorThreshLowMetaUri == null) {
			m_currentSensorThreshLowMetaUri = 
				new Resource("/arm/massPosnThreshLow").getUri();
		}
		return m_currentSensorThreshLowMetaUri;
	}



	
	/**
	 * A standalone check: it builds the singleton, fills a fresh ResourceInfo through addToRDF,
	 * prints the elapsed milliseconds, and then prints the data and metadata triples. Any
	 * exception, including the one from a second createInstance, only prints a stack trace.
	 */
	static public void main (String [] argv) {
		try {
			ArmResourceOwner.createInstance();
			ArmResourceOwner owner = ArmResourceOwner.instance();
			ResourceInfo rdf = new ResourceInfo();
			long startTime = new Date().getTime();
			owner.addToRDF(rdf);
			System.out.println ("Total Time " + ((new Date()).getTime() - startTime));
	
			System.out.println(rdf.getData().writeTriples());
			System.out.println(rdf.getMetaData().writeTriples());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
