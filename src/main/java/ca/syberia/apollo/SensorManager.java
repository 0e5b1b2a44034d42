/*
 * Reads the sensor's modes, name and control-line assignments from the RDF configuration, writes
 * mode changes back as triples, and sends sensor commands as empty HTTP POSTs to the ARM URI. Each
 * action leaves a user-facing text in m_message and an outcome in m_success, which pages read back
 * through getMessage, hasMessage and isSuccessful. Control lines, sensor name, the controllability
 * map and the XYZ/UVW swap flag are static, so every instance shares them. Each instance is
 * registered as an observer of the ARM resources, and update empties those caches so later reads
 * reload from configuration. The mode setters run under one static lock so that reading, comparing
 * and writing a mode happen as one step.
 */
package ca.syberia.apollo;

import ca.syberia.apollo.configuration.ArmResourceOwner;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/** This class handles the messages and commands for the sensor.
 *
 */
public class SensorManager implements Observer {
    //***********
    //CONSTANTS
    //***********
    protected static final String CENTER_MASS_URISUFFIX = "sensor?centerMass";
    /**
     * Suffixes like this one are appended directly to the URI returned by
     * MissionControl.getArmUri(), with no separator added between them.
     */
    protected static final String LOCK_MASS_URISUFFIX = "sensor?lockMass";
    protected static final String POWER_ON_URISUFFIX = "status/power?sensor=on";
    protected static final String POWER_OFF_URISUFFIX = "status/power?sensor=off";
    protected static final String START_CALIBRATION_URISUFFIX = "sensor?startCalibration";
    protected static final String STOP_CALIBRATION_URISUFFIX = "sensor?stopCalibration";
    protected static final String UNLOCK_MASS_URISUFFIX = "sensor?unlockMass";
    /**
     * Control-line function names; a feature counts as available when one of the configured
     * control lines holds exactly this text.
     */
    private static final String CTRLLINE_CH1_CAL_ENABLE = "Ch 1 Cal Enable";
    private static final String CTRLLINE_SHORT_PERIOD_ASSERT = "SP/LP On=SP";
    private static final String CTRLLINE_LONG_PERIOD_ASSERT = "SP/LP On=LP";
    private static final String CTRLLINE_XYZ_ASSERT = "XYZ/UVW On=XYZ";
    private static final String CTRLLINE_UVW_ASSERT = "XYZ/UVW On=UVW";
    private static final String CTRLLINE_MASS_CENTER = "Mass Center";
    private static final String CTRLLINE_MASS_LOCK = "Mass Lock";
    private static final String CTRLLINE_MASS_UNLOCK = "Mass Unlock";
    /**
     * Relative resource paths, turned into full URIs through Resource.getUri() before any lookup.
     */
    private static final String ARM_SP_LP_MODE = "/arm/spLpMode/default";
    private static final String ARM_XYZ_UVW_MODE = "/arm/xyzUvwMode/default";
    /**
     * Returned by getValue when the configuration has no value, so every SP, LP, XYZ or UVW
     * comparison is then false.
     */
    private static final String NOT_AVAILABLE = "N/A";
    private static final String LONG_PERIOD_MODE = "LP";
    private static final String SHORT_PERIOD_MODE = "SP";
    private static final String XYZ_MODE = "XYZ";
    private static final String UVW_MODE = "UVW";
    private static final String RELATIVE_SENSOR_NAME = "/arm/sensorName/default";
    /**
     * Milliseconds a message survives after the first clearMessage call has started its clock.
     */
    private static final long MESSAGE_PERSIST_TIME = 30000L;  //30 sec
    // ***************
    // Member Variable
    // ***************
    protected String m_message = "";  //Message
    /**
     * Zero means the clearing clock for the current message has not started yet; the first
     * clearMessage call sets it.
     */
    protected long m_clearMessageTime = 0;
    protected boolean m_success = true;
    // ***************
    // Local Variable
    // ***************
    private Boolean m_powerOn = null;
    /**
     * Full URIs of the two mode resources, resolved once when the instance is created.
     */
    private String m_spLpModeUri = new Resource(ARM_SP_LP_MODE).getUri();
    private String m_xyzUvwModeUri = new Resource(ARM_XYZ_UVW_MODE).getUri();
    /**
     * Loaded lazily by getControlLineFunctions and reset to null by update.
     */
    private static ControlLine[] m_controlLineFunctions;
    private static String m_sensorName;
    /**
     * Maps a control-line function name to a Boolean telling whether any configured line carries
     * it; wrapped as synchronized because it is static.
     */
    private static Map m_valueMap = Collections.synchronizedMap(new HashMap());
    /**
     * Flipped by each successful XYZ/UVW switch, so it is true after an odd number of switches
     * since the last update; it drives the red colour and the error status.
     */
    private static boolean m_isSwappedXyzUvw = false;
    /**
     * Lock used by the four mode setters, so the read-compare-write in setValue runs for one
     * caller at a time across every instance.
     */
    private static final Object m_globalSync = new Object();


    /**
     * Registers this manager as an observer of all ARM resources.
     */
    public SensorManager() {
        // Because of this registration, a change to any ARM resource reaches update and empties
        // the static caches.
        ArmResourceOwner.instance().addAllResourceObserver(this);
    }//////////////////////////////     Constructor     //////////////////////////////

    //**************************************
    //MESSAGE OPERATIONS
    //**************************************
    public String getMessage() {
        return m_message;
    }

    /**
     * Resetting the clock gives a new message a full persistence window that starts at the next
     * clearMessage call.
     */
    public void setMessage(String message) {
        m_message = message;
        m_clearMessageTime = 0;
    }//////////////////////////////   setMessage(String)    //////////////////////////////

    /**
     * Get and clear the current message.
     *
     * @return the current message.
     */
    public String getAndClearMessage() {
        // The message is returned even when clearMessage does not empty it yet.
        String message = m_message;
        clearMessage();
        return message;
    }//************* getAndClearMessage() ************

    /**
     * clears the message if needed.
     *
     * @return the boolean of whether it was cleared or not.
     */
    public boolean clearMessage() {
        // The first call after a new message only starts the clock and returns false; a later call
        // more than 30000 ms after it empties the message. Example: the clock is set at t=1000, a
        // call at t=20000 returns false, and a call at t=31001 (30001 elapsed) clears it and
        // returns true. setMessage("") then puts the clock back to 0.
        long now = System.currentTimeMillis();
        if (m_clearMessageTime == 0) {
            m_clearMessageTime = now;
        } else if ((now - m_clearMessageTime) > MESSAGE_PERSIST_TIME) {
            setMessage("");
            return true;
        }
        return false;
    }

    /**Checks whether there is a message
     * @return true if the message is not empty
     */
    public boolean hasMessage() {
        return m_message != null && m_message.length() > 0;
    }

    public String getSensorName() {
        // The name is cached until update; if the configuration has no value it stays null and the
        // lookup runs again on the next call.
        if (m_sensorName == null) {
            ResourceInfo configData = ConfigData.getRDF();
            String sensorNameUri = new Resource(RELATIVE_SENSOR_NAME).getUri();
            m_sensorName = configData.getValueForResource(sensorNameUri);
        }
        return m_sensorName;
    }

    public String getSensorConfigUrl() {
        return "/pages/taurus/configuration/configuration.jsp?target=" + new Resource("/arm/display/sensor").getUri();
    }

    public String getCalibrationConfigUrl() {
        return "/pages/taurus/configuration/configuration.jsp?target=" + new Resource("/arm/display/calibration").getUri();
    }

    public String getSpLpHtmlColor() {
        String color;
        // Red only for short period; any other value, including N/A, gives green.
        if (isShortPeriod()) {
            color = "#FF0000";
        } else {
            color = "#00FF00";
        }
        return color;
    }

    public String getSpLp() {
        return getValue(m_spLpModeUri);
    }

    /**
     * Reads the configuration on every call instead of caching, and never returns null, so callers
     * can call equals on the result directly.
     */
    private String getValue(String uri) {
        ResourceInfo configData = ConfigData.getRDF();
        String mode = configData.getValueForResource(uri);
        if (mode == null) {
            mode = NOT_AVAILABLE;
        }
        return mode;
    }

    public String getOppositeSpLp() {
        String mode;
        // When the mode is neither SP nor LP, N/A is returned instead of a mode name.
        if (isShortPeriod()) {
            mode = LONG_PERIOD_MODE;
        } else if (isLongPeriod()) {
            mode = SHORT_PERIOD_MODE;
        } else {
            mode = NOT_AVAILABLE;
        }
        return mode;
    }

    public boolean isShortPeriod() {
        // This comparison is case-sensitive, while setValue compares without regard to case.
        return getSpLp().equals(SHORT_PERIOD_MODE);
    }

    public boolean isLongPeriod() {
        return getSpLp().equals(LONG_PERIOD_MODE);
    }

    public boolean isXyz() {
        return getXyzUvw().equals(XYZ_MODE);
    }

    public boolean isUvw() {
        return getXyzUvw().equals(UVW_MODE);
    }

    /**
     * The result is cached only under value1; value2 is an alternate name that also counts.
     * Example: isSensorSpLp stores true under "SP/LP On=SP" when any line holds either "SP/LP
     * On=SP" or "SP/LP On=LP".
     */
    private boolean isControllable(String value1, String value2) {
        Boolean controllable = (Boolean) m_valueMap.get(value1);
        if (controllable == null) {  // not in map, so check.

            ControlLine[] functions = getControlLineFunctions();
            // Nothing is cached here, so a later call tries again to load the control lines.
            if (functions == null) {
                return false;
            }
            for (int i = 0; i < functions.length; i++) {
                // A line with no configured value has a null value; value1.equals(null) is false,
                // so such lines never match.
                if (value1.equals(functions[i].value) ||
                        (value2 != null && value2.equals(functions[i].value))) {
                    controllable = Boolean.TRUE;
                    m_valueMap.put(value1, controllable);
                    return true;
                }
            }
            // A negative answer is cached too, so the lines are scanned only once per name until
            // update clears the map.
            m_valueMap.put(value1, Boolean.FALSE);
            return false;
        }
        return controllable.booleanValue();
    }

    public void setShortPeriod() {
        // The mode changes only from LP to SP; a current value of N/A or anything else changes
        // nothing and sets no message.
        synchronized (m_globalSync) {
            setValue(m_spLpModeUri, LONG_PERIOD_MODE, SHORT_PERIOD_MODE, "Short Period");
        }
    }//////////////////////////////     setShortPeriod()     //////////////////////////////

    public void setLongPeriod() {
        synchronized (m_globalSync) {
            setValue(m_spLpModeUri, SHORT_PERIOD_MODE, LONG_PERIOD_MODE, "Long Period");
        }
    }//////////////////////////////     setLongPeriod()     //////////////////////////////

    public void setUvw() {
        synchronized (m_globalSync) {
            // The swap flag flips only when the write succeeded, so XYZ to UVW and back to XYZ
            // leaves it false again.
            if (setValue(m_xyzUvwModeUri, XYZ_MODE, UVW_MODE, UVW_MODE)) {
                m_isSwappedXyzUvw = !m_isSwappedXyzUvw;
            }
        }
    }//////////////////////////////     setUvw()     //////////////////////////////

    public void setXyz() {
        synchronized (m_globalSync) {
            if (setValue(m_xyzUvwModeUri, UVW_MODE, XYZ_MODE, XYZ_MODE)) {
                m_isSwappedXyzUvw = !m_isSwappedXyzUvw;
            }
        }
    }//////////////////////////////     setXyz()     //////////////////////////////

    /**
     * Returns true only when the configuration was actually changed. Already at toValue gives an
     * "already" message and false. At fromValue the new value is written; on failure the message
     * becomes "Failed". Any other value, such as N/A, sets no message, returns false and leaves
     * m_success untouched.
     */
    private boolean setValue(
            String uri, String fromValue, String toValue, String cmdString) {
        String currentValue = getValue(uri);
        // Case-insensitive, so a stored "sp" counts as SP here, while isShortPeriod would not
        // match it.
        if (currentValue.equalsIgnoreCase(toValue)) {
            setMessage("Sensor already in " + cmdString + " Mode");
        } else if (currentValue.equalsIgnoreCase(fromValue)) {
            String message = setConfigValue(uri, toValue);
            // m_success was just set by setConfigValue.
            if (m_success) {
                setMessage(" Sensor set to " + cmdString + " Mode");
                return true;
            } else {
                setMessage(message);
            }
        }
        return false;
    }

    String setConfigValue(String uri, String value) {
        // Sends a single triple (uri, rdf value, value) through ConfigData.submitChanges and
        // returns its result text; any exception is logged and turned into "Failed" with m_success
        // false.
        m_success = false;
        String result;
        TurtleTriplesBundle rdf = new TurtleTriplesBundle();
        rdf.addTriple(new Triple(uri, PredefinedTokens.RDF_VALUE.getString(), value));
        try {
            result = ConfigData.submitChanges(rdf);
            m_success = true;
        } catch (Exception ex) {
            Log.warning(this, 5,
                    "Could not set value of " + uri +
                            " to " + value, ex);
            m_success = false;
            result = "Failed";
        }
        return result;
    }

    public String getXyzUvwHtmlColor() {
        String color;
        // The flag records switches made through this class since the last update, not the value
        // stored in the configuration.
        if (m_isSwappedXyzUvw) {  // changed links, so red
            color = "#FF0000";
        } else {
            color = "#00FF00";  // no link swap, so green
        }
        return color;
    }

    public String getXyzUvw() {
        return getValue(m_xyzUvwModeUri);
    }

    public String getOppositeXyzUvw() {
        String mode;
        if (isXyz()) {
            mode = UVW_MODE;
        } else if (isUvw()) {
            mode = XYZ_MODE;
        } else {
            mode = NOT_AVAILABLE;
        }
        return mode;
    }

    /** Checks if a control line switches the sensor between SP and LP.
     * @return  True or False
     */
    public boolean isSensorSpLp(){
        // A control line set to either SP or LP counts.
        return isControllable(CTRLLINE_SHORT_PERIOD_ASSERT, CTRLLINE_LONG_PERIOD_ASSERT);
    }//////////////////////////// isSensorSpLp ////////////////////////////

    /** Checks if a control line switches the sensor between XYZ and UVW.
     * @return  True or False
     */
    public boolean isSensorXyzUvw(){
        return isControllable(CTRLLINE_XYZ_ASSERT, CTRLLINE_UVW_ASSERT);
    }//////////////////////////// isSensorXyzUvw ////////////////////////////

    /** Checks if the sensor can be calibrated.
     * @return  True or False
     */
    public boolean isCalibratable(){
        // A null second name means only an exact match on the first name counts.
        return isControllable(CTRLLINE_CH1_CAL_ENABLE, null);
    }//////////////////////////// isCalibratable ////////////////////////////

    /** Checks if the sensor mass can be centered.
     * @return True or False
     */
    public boolean isMassCenterable(){
        return isControllable(CTRLLINE_MASS_CENTER, null);
    }//////////////////////////// isMassCenterable ////////////////////////////

    /** Checks if the sensor mass can be unlocked.
     * @return True or False
     */
    public boolean isMassUnlockable(){
        return isControllable(CTRLLINE_MASS_UNLOCK, null);
    }//////////////////////////// isMassUnlockable ////////////////////////////

    /** Checks if the sensor mass can be locked.
     * @return True or False
     */
    public boolean isMassLockable(){
        return isControllable(CTRLLINE_MASS_LOCK, null);
    }//////////////////////////// isMassLockable ////////////////////////////

    /**Returns the Control Line functions.
     * @return  Control Line or NULL
     */
    private ControlLine[] getControlLineFunctions() {
        // Reads six control-line resources numbered 1 to 6; for example i=0 reads
        // "/arm/ctrlLine1Function/default". The array is stored in the static field only after all
        // six were read, so on an exception the field stays null, null is returned, and the next
        // call tries again.
        if (m_controlLineFunctions == null) {
            try {
                ControlLine[] functions = new ControlLine[6];
                ResourceInfo configData = ConfigData.getRDF();
                for (int i = 0; i < functions.length; i++) {
                    String ctrlLineUri = new Resource(
                            "/arm/ctrlLine" + (i + 1) + "Function/default").getUri();
                    functions[i] = new ControlLine(ctrlLineUri,
                            configData.getValueForResource(ctrlLineUri));
                    Log.debug(this, 999, "Control Line: " +
                            functions[i].uri + " --- " + functions[i].value);
                }
                m_controlLineFunctions = functions;
            } catch (Exception ex) {
                Log.warning(this, 3, "Could not get control lines", ex);
            }
        }
        return m_controlLineFunctions;
    }//////////////////////////// getControlLineFunctions ////////////////////////////

    public boolean isSuccessful() {
        // Reflects the last configuration write or command sent by this class; note that the field
        // is per-instance.
        return m_success;
    }//////////////////////////// isSuccessful ////////////////////////////

    ////////////////////////////
    //CENTER MASS Operation
    ////////////////////////////

    /**
     * Sends the command to center the sensor mass.
     *
     */
    public void centerMass() {
        try {
            // Both the success text and an error text returned by runCommand become the message;
            // only exceptions that runCommand does not catch itself reach this handler.
            setMessage(runCommand(MissionControl.instance().getArmUri() + CENTER_MASS_URISUFFIX, "Mass Center Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing centerMass command", ex);
            }
            // Uses the exception's toString when it has no message text.
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* centerMass() ************

    ///////////////////////////////////////
    //Lock MASS
    ///////////////////////////////////////

    /**
     * Sends the command to lock the sensor mass.
     *
     */
    public void lockMass() {
        try {
            setMessage(runCommand(MissionControl.instance().getArmUri() + LOCK_MASS_URISUFFIX, "Mass Lock Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing lockMass command", ex);
            }
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* lockMass() ************

    ///////////////////////////////////////
    //Power OFF
    ///////////////////////////////////////

    /**
     * Sends command for POWER OFF Button.  This will cause the sensor to shutdown.
     */
    private void powerOff() {
        try {
            // Reached only through togglePower.
            setMessage(runCommand(MissionControl.instance().getArmUri() + POWER_OFF_URISUFFIX, "Power Off Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing powerOff command", ex);
            }
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* powerOff() ************

    ///////////////////////////////////////
    //Power
    ///////////////////////////////////////

    public String getSensorPowerHtmlColor(StatusManager statusManager) {
        // Colour is taken from the status manager for the sensor status resource of the sensor
        // type.
        return statusManager.getHtmlColorForResource(
                PredefinedTokens.NMX_TYPE_SENSOR_STATUS, PredefinedTokens.NMX_TYPE_SENSOR);
    }//////////////////////  getSensorPowerHtmlColor(StatusManager)  //////////////////////

    /**
     * Depending on current state, sends the appropriate command: power on or power off.
     */
    public void togglePower() {
        // The first call treats the sensor as on only when the status severity is the ok term; any
        // other value, including null, counts as off. Example: with status ok, the first toggle
        // sends power off and stores false, and the next sends power on.
        if (m_powerOn == null) {
            StatusManager statusManager = StatusManager.instance(
                    MissionControl.instance().getArmUri());
            String severity = getSensorStatusSeverity(statusManager);
            if ("http://nmx.ca/05/terms/severity/ok".equals(severity)) {
                m_powerOn = Boolean.TRUE;
            } else {
                m_powerOn = Boolean.FALSE;
            }
        }
        boolean powerOn = m_powerOn.booleanValue();
        // The stored state is flipped before the command is sent, whether or not the command then
        // succeeds.
        m_powerOn = !powerOn;
        if (powerOn) {
            powerOff();
        } else {
            powerOn();
        }
    }//************* togglePower() ************

    /**
     * May return null; isSensorError and getSensorStatusColor each handle that case.
     */
    private String getSensorStatusSeverity(StatusManager statusManager) {
        return statusManager.getSeverity(PredefinedTokens.NMX_TYPE_SENSOR_STATUS, PredefinedTokens.NMX_TYPE_SENSOR);
    }//////////////////////  getSensorStatusSeverity(StatusManager)  //////////////////////

    /**
     * Sends command for POWER ON state button.  This will cause the sensor to turn on.
     */
    private void powerOn() {
        try {
            setMessage(runCommand(MissionControl.instance().getArmUri() +
                    POWER_ON_URISUFFIX, "Power On Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing powerOn command", ex);
            }
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* powerOn() ************

    /**
     * Sends command to start the sensor calibration.
     *
     */
    public void startCalibration() {
        try {
            // Same send-and-report pattern as centerMass, with the calibration start suffix.
            setMessage(runCommand(MissionControl.instance().getArmUri() +
                    START_CALIBRATION_URISUFFIX, "Start Calibration Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing startCalibration command", ex);
            }
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* startCalibration() ************

    /**
     * Sends command to stop the sensor calibration.
     *
     */
    public void stopCalibration() {
        try {
            setMessage(runCommand(MissionControl.instance().getArmUri() +
                    STOP_CALIBRATION_URISUFFIX, "Stop Calibration Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing stopCalibration command", ex);
            }
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* stopCalibration() ************

    /**
     * Sends the command to unlock the sensor mass.
     *
     */
    public void unlockMass() {
        try {
            setMessage(runCommand(MissionControl.instance().getArmUri() + UNLOCK_MASS_URISUFFIX, "Unlock Mass Command Sent"));
        } catch (Exception ex) {
            if (Log.isError()) {
                Log.error(this, 0, "Problem executing unlockMass command", ex);
            }
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                setMessage("Problem executing command: " + ex.getMessage());
            } else {
                setMessage("Problem executing command: " + ex);
            }
        }
    }//************* unlockMass() ************


    //******************************
    //SENSOR STATUS
    //******************************

    /**
     * Returns true or false depending if the sensor is nominal.
     *
     * @return true or false if there is an alarm
     */
    public boolean isSensorError(StatusManager statusManager) {
        // Looks up the severity once and passes it on, so the private overload does not query it
        // again.
        String severity = getSensorStatusSeverity(statusManager);
        return isSensorError(statusManager, severity);
    }//////////////////////  isSensorError(StatusManager)  //////////////////////

    /**
     * Returns true or false depending if the sensor is nominal.
     *
     * @return true or false if there is an alarm
     */
    private boolean isSensorError(StatusManager statusManager, String statusSeverity) {
        // An error whenever the mode is short period, after an XYZ/UVW swap, when the severity is
        // null, or when the status manager rates the severity as an error; the status manager is
        // asked only after the other three checks all fail.
        return isShortPeriod() ||
                m_isSwappedXyzUvw ||
                statusSeverity == null ||
                statusManager.isError(statusSeverity);
    }//////////////////////  isSensorError(StatusManager, String)  //////////////////////

    /**
     * Returns the colour for the sensor status.
     *
     * @return colour of the sensor status
     */
    public String getSensorStatusColor(StatusManager statusManager) {
        // A null severity gives the warning colour, not the error colour, even though
        // isSensorError treats null as an error; a non-null severity is judged by isSensorError.
        String severity = getSensorStatusSeverity(statusManager);
        String color;
        if (severity != null) {
            if (isSensorError(statusManager, severity)) {
                color = statusManager.getColorForSeverity("http://nmx.ca/05/terms/severity/error");
            } else {
                color = statusManager.getColorForSeverity("http://nmx.ca/05/terms/severity/ok");
            }
        } else {
            color = statusManager.getColorForSeverity("http://nmx.ca/05/terms/severity/warning");
        }
        return color;
    }//////////////////////  getSensorStatusColor(StatusManager)  //////////////////////

    public String getSensorStatusMessage(StatusManager statusManager) {
        // Checks run in this order, so short period together with a swap gives, for example,
        // "Sensor SP/UVW" when the current value is UVW.
        if (isShortPeriod() && m_isSwappedXyzUvw) {
            return "Sensor SP/" + getXyzUvw();
        } else if (isShortPeriod()) {
            return "Sensor SP";
        } else if (m_isSwappedXyzUvw) {
            return "Sensor " + getXyzUvw();
        } else if (statusManager.isError(PredefinedTokens.NMX_TYPE_SENSOR_STATUS,
                PredefinedTokens.NMX_TYPE_SENSOR)) {
            return statusManager.getHtmlMessageForResource(
                    PredefinedTokens.NMX_TYPE_SENSOR_STATUS, PredefinedTokens.NMX_TYPE_SENSOR,
                    "Sensor", "Sensor?");
        }
        return "Sensor";
    }

    /**
     * Executes the command line for the ARM.  It posts the command and returns
     * the data found.
     * @param commandURI the string of the URI command to find
     * @param commandSuccess the string to return if successful
     */
    protected String runCommand(String commandURI, String commandSuccess) throws Exception {
        // Posts an empty body; only HTTP 200 counts as success and returns commandSuccess.
        // Otherwise the result is the response body, or "Command rejected: " with the reason
        // phrase, or with the numeric code when there is no phrase. Connect and unknown-host
        // failures become messages; any other exception goes to the caller.
        HttpClient client = new HttpClient(commandURI);
        String resultMessage = null;
        // Set false first, so any path except a 200 response leaves the call marked as failed.
        m_success = false;
        // The header declares the empty body sent with the POST.
        client.setRequestHeader("Content-Length", "0");

        try {
            client.post();
            if (client.getResponseCode() == 200) {
                m_success = true;
                return commandSuccess;
            }

            resultMessage = client.getResponseBodyAsString();
            // Example: a 503 response with an empty body and no reason phrase gives "Command
            // rejected: 503".
            if (resultMessage == null || resultMessage.length() <= 0) {
                if (client.getResponseMessage() != null && client.getResponseMessage().length() > 0) {
                    resultMessage = "Command rejected: " + client.getResponseMessage();
                } else {
                    resultMessage = "Command rejected: " + client.getResponseCode();
                }
            }
        } catch (ConnectException ex) {
            resultMessage = "Could not connect to " + commandURI;
            if (Log.isError()) {
                Log.error(this, 0, resultMessage, ex);
            }
        } catch (UnknownHostException ex) {
            resultMessage = "Unknown host: " + commandURI;
            if (Log.isError()) {
                Log.error(this, 0, resultMessage, ex);
            }
        }
        return resultMessage;
    }//************* runCommand(String, String) ************

    public void update(Observable o, Object arg) {
        // Empties every static cache so the next reads go back to the configuration, and resets
        // the swap flag so the status returns to normal until the next switch; the per-instance
        // m_powerOn is left as it is.
        m_controlLineFunctions = null;
        m_sensorName = null;
        m_isSwappedXyzUvw = false;
        m_valueMap.clear();
    }//////////////////////////// update ////////////////////////////

    /**
     * Holds one control line's resource URI and its configured function name; the name may be null
     * when the line has no value.
     */
    private final static class ControlLine {
        String uri;
        String value;

        ControlLine(String aUri, String aValue) {
            uri = aUri;
            value = aValue;
        }
    }////////////// ControlLine ////////////
}
