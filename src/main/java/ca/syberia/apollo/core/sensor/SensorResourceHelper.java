/*
 * Caches, per instrument, sensor settings and control-line functions read from the configuration
 * service, and answers sensor capability and mode queries from those caches. A static map keyed by
 * instrument id holds one helper per instrument; the first get call builds it and registers a
 * config event listener that empties every cache on apply, commit and ready events. Plain values
 * flow through getValueByName, which memoizes per name. Control-line queries flow through
 * getControlLine, which searches the lazily loaded control-line table and memoizes each hit by
 * function. The public boolean and getter methods are thin wrappers over these two paths.
 */
package ca.syberia.apollo.core.sensor;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Common accessors for sensor-related resources.
 */
public class SensorResourceHelper
{
    /**
     * Used both as the initial list capacity and as the threshold below which the control-line
     * table is read again.
     */
    private static final int NUM_CONTROL_LINES = 6;

    private static final String PAGES_CONFIG_JSP_TARGET = "/pages/config.jsp?target=";

    /**
     * The array order sets the order of the lines returned by getCalibrateControlLines, and its
     * length of three matches the temporary array there.
     */
    private static final NmxField[] CONTROLLINE_CAL_ENABLE = { PredefinedTokens.NMX_SENSOR_CONTROLLINE_CH1CALENABLE,
            PredefinedTokens.NMX_SENSOR_CONTROLLINE_CH2CALENABLE, PredefinedTokens.NMX_SENSOR_CONTROLLINE_CH3CALENABLE };

    private static final NmxField CONTROLLINE_ASSERT_SHORT_PERIOD = PredefinedTokens.NMX_SENSOR_CONTROLLINE_ASSERTSP;

    private static final NmxField CONTROLLINE_ASSERT_LONG_PERIOD = PredefinedTokens.NMX_SENSOR_CONTROLLINE_ASSERTLP;

    private static final NmxField CONTROLLINE_ASSERT_XYZ = PredefinedTokens.NMX_SENSOR_CONTROLLINE_ASSERTXYZ;

    private static final NmxField CONTROLLINE_ASSERT_UVW = PredefinedTokens.NMX_SENSOR_CONTROLLINE_ASSERTUVW;

    private static final NmxField CONTROLLINE_MASS_CENTRE = PredefinedTokens.NMX_SENSOR_CONTROLLINE_MASSCENTRE;

    private static final NmxField CONTROLLINE_MASS_LOCK = PredefinedTokens.NMX_SENSOR_CONTROLLINE_MASSLOCK;

    private static final NmxField CONTROLLINE_MASS_UNLOCK = PredefinedTokens.NMX_SENSOR_CONTROLLINE_MASSUNLOCK;

    private static final NmxField MODE_LP = PredefinedTokens.NMX_SENSOR_MODES_LP;

    private static final NmxField MODE_SP = PredefinedTokens.NMX_SENSOR_MODES_SP;

    private static final NmxField MODE_XYZ = PredefinedTokens.NMX_SENSOR_MODES_XYZ;

    private static final NmxField MODE_UVW = PredefinedTokens.NMX_SENSOR_MODES_UVW;

    /**
     * One helper per instrument id, read and written only inside the synchronized get methods.
     */
    private static Map<InstrumentId, SensorResourceHelper> s_sensorResourceHelpers = new HashMap<InstrumentId, SensorResourceHelper>();

    private final InstrumentId m_instrumentId;

    /**
     * Configuration values by name; cleared on each config event so that later reads go back to
     * the configuration service.
     */
    private final Map<NmxField, NmxField> m_cache = new HashMap<NmxField, NmxField>();

    /**
     * Control lines found so far, keyed by the function token they match; only hits are stored.
     */
    private final Map<NmxField, Object> m_valueMap = new HashMap<NmxField, Object>();

    /**
     * Control lines read from the instrument's control-line table, filled by
     * getControlLineFunctions.
     */
    private final Collection<ControlLine> m_controlLineFunctions = new ArrayList<ControlLine>(NUM_CONTROL_LINES);

    private final Collection<ResourceValueObserver> m_sensorObservers = new ArrayList<ResourceValueObserver>(2);

    /**
     * Guards against adding a second listener for the same helper.
     */
    private boolean m_registeredAsConfigObserver = false;

    /**
     * Gets the helper for the instrument with the given integer id.
     * 
     * @param iid the integer instrument id
     */
    public static synchronized SensorResourceHelper get(int iid)
    {
        // Converts the integer id to an InstrumentId and delegates, so both overloads share one
        // map entry per instrument.
        InstrumentId instrumentId = NmxInstrumentId.get(iid);

        return get(instrumentId);
    }

    public static synchronized SensorResourceHelper get(InstrumentId instrumentId)
    {
        // Creates and registers the helper on the first request only; later calls for the same id
        // return the same instance.
        SensorResourceHelper result;

        result = s_sensorResourceHelpers.get(instrumentId);
        if (result == null)
        {
            result = new SensorResourceHelper(instrumentId);
            // Registration happens here rather than in the constructor, so a helper gets its
            // cache-clearing listener only when it is created through get.
            result.registerAsConfigObserver();
            s_sensorResourceHelpers.put(instrumentId, result);
        }
        return result;
    }

    private SensorResourceHelper(InstrumentId instrumentId)
    {
        // Starts with empty caches; every value is loaded lazily on first use.
        m_instrumentId = instrumentId;
        resetAllCachedMembers();
    }

    private void registerAsConfigObserver()
    {
        if (!m_registeredAsConfigObserver)
        {
            // The listener is an inner class, so its events clear this helper's caches.
            ConfigEventListener listener = new ConfigObserver();
            ConfigServiceFinder.get().addConfigEventListener(listener);
            m_registeredAsConfigObserver = true;
        }
    }

    void observerOfTree(ResourceValueObserver observer, NmxField owner, boolean add)
    {
        // Walks the resource tree depth-first from owner; the observer is added to or removed from
        // only those nodes that have parts, and a node without parts ends the recursion. For
        // example, an owner with two leaf parts gets the observer on the owner alone.
        Collection<NmxField> parts = ConfigServiceFinder.get().getRdf().getParts(owner);
        if (parts.isEmpty() == false)
        {
            if (add)
            {
                ConfigServiceFinder.get().addAsynchronousAcceptObserver(owner, observer);
            }
            else
            {
                ConfigServiceFinder.get().removeObserver(owner, observer);
            }

            for (NmxField resource : parts)
            {
                observerOfTree(observer, resource, add);
            }
        }
    }

    NmxField getActiveSensorResource()
    {
        // Builds the instrument-specific field for the active sensor library resource; no
        // configuration lookup happens here.
        return MultiField.get(m_instrumentId, PredefinedTokens.RESOURCE_SENSORLIBRARY_ACTIVE);
    }

    public boolean isNeedsPower()

    {
        NmxField value = getValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_POWEREDBYDEFAULT);

        // A missing value reads as false; a present value must be an NmxBoolean or the cast
        // throws.
        return (value == null) ? false : ((NmxBoolean) value).booleanValue();
    }

    /**
     * @return true if sensor has an Assert XYZ or an Assert UVW control line.
     */
    public boolean isSensorXyzUvw()
    {
        return isControllable(CONTROLLINE_ASSERT_XYZ, CONTROLLINE_ASSERT_UVW);
    }

    /**
     * @return true if sensor has an Assert XYZ control line.
     */
    public boolean isAssertXyz()
    {
        return isControllable(CONTROLLINE_ASSERT_XYZ, null);
    }

    /**
     * @return true if sensor has an Assert UVW control line.
     */
    public boolean isAssertUvw()
    {
        return isControllable(CONTROLLINE_ASSERT_UVW, null);
    }

    /**
     * @return the XYZ or UVW control line if there is one
     */
    public ControlLine getXyzUvwControlLine()
    {
        // XYZ is checked first, so if both lines exist the XYZ line is returned.
        ControlLine controlLine = getControlLine(CONTROLLINE_ASSERT_XYZ);
        if (controlLine == null)
        {
            controlLine = getControlLine(CONTROLLINE_ASSERT_UVW);
        }
        return controlLine;
    }

    /**
     * @return the control lines associated with cal enable
     */
    public ControlLine[] getCalibrateControlLines()
    {
        // First pass looks up each cal-enable function and counts hits; the second pass compacts
        // the hits into an exactly sized array. With lines for channels 1 and 3 only, the result
        // is [ch1, ch3]; with none, an empty array rather than null.
        ControlLine[] lines = new ControlLine[3];
        int num = 0;

        for (int i = 0; i < CONTROLLINE_CAL_ENABLE.length; i++)
        {
            lines[i] = getControlLine(CONTROLLINE_CAL_ENABLE[i]);
            if (lines[i] != null)
            {
                num++;
            }
        }

        ControlLine[] result = new ControlLine[num];
        if (num > 0)
        {
            int j = 0;
            for (int i = 0; i < CONTROLLINE_CAL_ENABLE.length; i++)
            {
                if (lines[i] != null)
                {
                    result[j++] = lines[i];
                }
            }

        }
        return result;
    }

    /**
     * @return true if supports any type of cal enable control line
     */
    public boolean isCalibratable()
    {
        // Stops at the first channel that has a cal-enable line.
        for (NmxField element : CONTROLLINE_CAL_ENABLE)
        {
            if (isControllable(element, null))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if sensor has a mass center control line
     */
    public boolean isMassCentrable()
    {
        return isControllable(CONTROLLINE_MASS_CENTRE, null);
    }

    /**
     * @return true if sensor has an Assert Unlock control line.
     */
    public boolean isMassUnlockable()
    {
        return isControllable(CONTROLLINE_MASS_UNLOCK, null);
    }

    /**
     * @return true if sensor has a mass lock control line.
     */
    public boolean isMassLockable()
    {
        return isControllable(CONTROLLINE_MASS_LOCK, null);
    }

    public String getSensorName() 
    {
        NmxField name = getValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_NAME);

        // A missing name yields the fixed text "Unknown Sensor" instead of null.
        return (name == null) ? "Unknown Sensor" : name.getString();
    }

    public boolean isSyberiaSmartSensor()
    {
        NmxField value = getValueByName(PredefinedTokens.RESOURCE_ISNANOMETRICSSMARTSENSOR);

        // smart sensor if set to true
        return (value == null) ? false : ((NmxBoolean) value).booleanValue();
    }

    public String getSensorConfigUrl()
    {
        // The result is the fixed config page prefix followed by the view URI for this
        // instrument's sensor library resource.
        return PAGES_CONFIG_JSP_TARGET
                + AbstractViewGuru.getViewUri(m_instrumentId, PredefinedTokens.RESOURCE_SENSORLIBRARY);
    }

    public String getCalibrationConfigUrl()
    {
        return PAGES_CONFIG_JSP_TARGET
                + AbstractViewGuru.getViewUri(m_instrumentId, PredefinedTokens.RESOURCE_DIGITIZER_CALIBRATION);
    }

    /**
     * @return true if sensor has an Assert SP or an Assert LP control line.
     */
    public boolean isSensorSpLp()
    {
        return isControllable(CONTROLLINE_ASSERT_SHORT_PERIOD, CONTROLLINE_ASSERT_LONG_PERIOD);
    }

    /**
     * @return true if sensor has an assert SP control line.
     */
    public boolean isAssertShortPeriod()
    {
        return isControllable(CONTROLLINE_ASSERT_SHORT_PERIOD, null);
    }

    /**
     * @return true if sensor has an assert LP control line.
     */
    public boolean isAssertLongPeriod()
    {
        return isControllable(CONTROLLINE_ASSERT_LONG_PERIOD, null);
    }

    /**
     * @return the AssertSP or AssertLP control line if there is one
     */
    public ControlLine getSpLpControlLine()
    {
        // Short period is checked first, so if both lines exist the SP line is returned.
        ControlLine controlLine = getControlLine(CONTROLLINE_ASSERT_SHORT_PERIOD);
        if (controlLine == null)
        {
            controlLine = getControlLine(CONTROLLINE_ASSERT_LONG_PERIOD);
        }
        return controlLine;
    }

    /**
     * @return true if the sensor is configured for short period.
     */
    public boolean isConfiguredForShortPeriod()
    {
        // Both SP and LP checks compare the same SP/LP mode value with a mode token; when the
        // value is missing, each returns false.
        return isValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_SPLPMODE, MODE_SP);
    }

    public boolean isConfiguredForLongPeriod()
    {
        return isValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_SPLPMODE, MODE_LP);
    }

    /**
     * May return null when no sensitivity value is configured; the caller gets the raw field.
     */
    public NmxField getSensorSensitivity()
    {
        return getValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_SENSITIVITYVALUE);
    }

    public NmxField getSensorSensitivityUnits()
    {
        return getValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_SENSITIVITYUNITS);
    }

    /**
     * @return high threshold, used in mass position determination
     */
    public NmxField getMassPositionHighThreshold()
    {
        return getValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_MASSAUTOCENTRE_HIGHTHRESHOLD);
    }

    /**
     * @return the low threshold, used in mass position determination
     */
    public NmxField getMassPositionLowThreshold()
    {
        return getValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_MASSAUTOCENTRE_LOWTHRESHOLD);
    }

    /**
     * @return true if the sensor is configured for Xyz
     */
    public boolean isConfiguredForXyz()
    {
        // Like the SP/LP checks, both XYZ and UVW checks read the same mode value, and a missing
        // value makes both false.
        return isValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_XYZUVWMODE, MODE_XYZ);
    }

    /**
     * @return true if the sensor is configured for Uvw.
     */
    public boolean isConfiguredForUvw()
    {
        return isValueByName(PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_XYZUVWMODE, MODE_UVW);
    }

    private boolean isControllable(NmxField function1, NmxField function2)
    {
        // The second function is optional; passing null checks only the first, and the second is
        // searched only when the first has no line.
        return (getControlLine(function1) != null || (function2 != null && getControlLine(function2) != null));
    }

    private ControlLine getControlLine(NmxField function)
    {
        // Only hits are memoized, so a function with no line causes a full scan of the
        // control-line list on each call.
        Object value = m_valueMap.get(function);
        if (value == null)
        {
            Collection<ControlLine> functions = getControlLineFunctions();
            if (functions == null)
            {
                return null;
            }
            for (ControlLine controlLine : functions)
            {
                // The first line whose function equals the token wins; later lines with the same
                // function are not returned.
                if (controlLine.is(function))
                {
                    m_valueMap.put(function, controlLine);
                    return controlLine;
                }
            }
            return null;
        }
        return (ControlLine) value;
    }

    private NmxField getValueByName(NmxField name)
    {
        // A null answer is stored but reads back as null, so a missing value is asked for again on
        // every call.
        NmxField value = m_cache.get(name);
        if (value == null)
        {
            value = ConfigServiceFinder.get(m_instrumentId).getValueByName(name);
            m_cache.put(name, value);
        }
        return value;
    }

    private boolean isValueByName(NmxField name, NmxField trueValue)
    {

        NmxField value = getValueByName(name);
        // The value is compared with the token through equals; a missing value counts as false.
        return value != null && value.equals(trueValue);
    }

    private Collection<ControlLine> getControlLineFunctions()
    {
        // The table is read while the list holds fewer than NUM_CONTROL_LINES entries; once it is
        // full, the cached list is returned with no lookup.
        if (m_controlLineFunctions.size() < NUM_CONTROL_LINES)
        {
            try
            {
                ConfigurationRdfModelReadOnly rdf = ConfigServiceFinder.get(m_instrumentId).getRdf();
                // Addresses this instrument's control-line table, whose parts of the control-line
                // type are the individual lines.
                NmxField table = MultiField.get(m_instrumentId, PredefinedTokens.RESOURCE_DIGITIZER_SENSOR_CTRLLINE,
                        PredefinedTokens.SUFFIX_TABLE);
                Collection<NmxField> controlLines = rdf.getPartsOfType(table,
                        PredefinedTokens.NMX_TYPE_SENSOR_CONTROLLINE);

                for (NmxField ctrlLineUri : controlLines)
                {
                    NmxField index = rdf.getTypeIndex(ctrlLineUri);
                    // The type index of each line becomes its line number, and the line's value
                    // becomes the function it serves.
                    ControlLine controlLine = new ControlLine(((NmxNumber) index).intValue(), rdf.getValue(ctrlLineUri));
                    m_controlLineFunctions.add(controlLine);
                }
            }
            catch (Exception e)
            {
                // Any failure is logged and whatever the list held up to that point is returned,
                // so callers see no exception.
                Log.warning(this, 3, "Could not get control lines", e);
            }
        }
        return m_controlLineFunctions;
    }

    void resetAllCachedMembers()
    {
        // Clears all three caches together so that control-line hits in m_valueMap never outlive
        // the list they came from.
        m_cache.clear();
        m_valueMap.clear();
        m_controlLineFunctions.clear();
    }

    Collection<ResourceValueObserver> getSensorObservers()
    {
        // Returns the live collection, so callers add and remove observers on it directly.
        return m_sensorObservers;
    }

    /**
     * Immutable class that holds a control line function and its line number.
     * 
     */
    public static final class ControlLine
    {
        /**
         * The function token this line serves, compared by equals in is.
         */
        private final NmxField m_value;

        /**
         * Taken from the line's type index in the configuration table.
         */
        private final int m_lineNumber;

        ControlLine(int lineNumber, NmxField value)
        {
            m_lineNumber = lineNumber;
            m_value = value;
        }

        public int getLineNumber()
        {
            return m_lineNumber;
        }

        boolean is(NmxField value)
        {
            return value.equals(m_value);
        }
    }

    /**
     * Each config lifecycle event that can change values clears the caches; the internalized-apply
     * hooks leave them intact.
     */
    private class ConfigObserver implements ConfigEventListener
    {

        public void configApplyEvent()
        {
            resetAllCachedMembers();
        }

        public void configCommitEvent()
        {
            resetAllCachedMembers();
        }

        public void configReadyEvent()
        {
            resetAllCachedMembers();
        }

        public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
        {
            // Nothing to do
        }

        public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
        {
            // Nothing to do
        }
    }
}
