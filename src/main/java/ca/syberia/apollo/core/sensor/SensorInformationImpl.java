/*
 * Computes and caches the overall sensitivity of one instrument's sensor-and-digitizer chain, and
 * reports its units and power state. The digitizer factor is a hardware gain, looked up from the
 * current input range, times the current software gain; both are read through DataGuruFinder. The
 * sensor factor comes from SensorResourceHelper. getSystemSensitivity multiplies the two factors
 * and scales the result by 1e6, and getSystemSensitivityUnits builds a "cnt/..." string from the
 * sensor's units. Results stay in volatile fields until clear() resets them, which ConfigObserver
 * does on apply, commit and ready events once init() has registered it.
 */
package ca.syberia.apollo.core.sensor;

import ca.syberia.apollo.core.channeldata.ChannelInfo;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.ui.FieldFormatter;
import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SensorInformationImpl implements SensorInformation
{
    // clears cached values whenever the configuration changes
    private class ConfigObserver implements ConfigEventListener
    {
        @Override
        public void configApplyEvent()
        {
            clear();
        }

        @Override
        public void configCommitEvent()
        {
            clear();
        }

        @Override
        public void configReadyEvent()
        {
            clear();
        }

        /**
         * Both internalized-apply hooks are empty, so only the apply, commit and ready events
         * reset the caches.
         */
        @Override
        public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
        {
            // nothing
        }

        @Override
        public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source)
        {
            // nothing
        }
    }

    // ---------- constants

    private static final String VOLTS_PER = "V/";

    private static final String INVALID_INPUT_RANGE = "Invalid input range: ";

    /**
     * Keys are input-range values and values are hardware gains. For example, 16 maps to 1.0 and 2
     * maps to 8.0; a range that is not in the map makes the digitizer sensitivity impossible to
     * compute.
     */
    private static final Map<NmxNumber, Double> INPUT_RANGE_TO_HW_GAIN_MAP = new HashMap<NmxNumber, Double>();
    static
    {
        INPUT_RANGE_TO_HW_GAIN_MAP.put(NmxNumber.get(40L), 0.4); // +/- 40
        INPUT_RANGE_TO_HW_GAIN_MAP.put(NmxNumber.get(16L), 1.0); // +/- 16
        INPUT_RANGE_TO_HW_GAIN_MAP.put(NmxNumber.get(8L), 2.0); // +/- 8
        INPUT_RANGE_TO_HW_GAIN_MAP.put(NmxNumber.get(4L), 4.0); // +/- 4
        INPUT_RANGE_TO_HW_GAIN_MAP.put(NmxNumber.get(2L), 8.0); // +/- 2
    }

    private static final String DIGITIZER_UNITS_NUMERATOR = "cnt";

    /**
     * Factor applied to the product of digitizer and sensor sensitivity in getSystemSensitivity.
     */
    private static final double VOLTS_TO_MICROVOLTS = 1e6;

    private static final String UNKNOWN = "?";

    private static final double DEFAULT_SENSITITIVY = 0.0;

    private static final FieldFormatter FIELD_FORMATTER = new FieldFormatter();

    // --------- instance fields

    private final InstrumentId m_instrumentId;

    /**
     * The cache fields are volatile so a clear() from another thread is seen by readers. A null
     * value, or UNKNOWN for the units, means the value has not been computed yet.
     */
    private volatile Double m_digitizerSensitivity;

    private volatile Double m_systemSensitivity;

    private volatile String m_systemSensitivityUnits = UNKNOWN;

    /**
     * Set after registerConfigObservers has added the listener, and checked by init so that a
     * repeated call does not add a second listener.
     */
    private volatile boolean m_registeredAsObserver = false;

    // ------- constructors

    public SensorInformationImpl(InstrumentId id)
    {
        m_instrumentId = id;
    }

    @Override
    public SensorInformation init()
    {
        // Until this runs no listener exists, so configuration changes do not reset the caches and
        // only refresh() does.
        if (!isRegisteredAsObserver())
        {
            registerConfigObservers();
        }
        return this;
    }

    /**
     * @return digitizer sensitivity
     */
    private Double getDigitizerSensitivity()
    {
        // Computes only while the cache is empty. If the input range is missing or not in the map,
        // or the software gain is missing, it logs an error and leaves the cache null, so the next
        // call tries again. Example: a range of 8 gives a hardware gain of 2.0, and a software
        // gain of 3 then yields 6.0.
        if (m_digitizerSensitivity == null)
        {
            NmxField inputRange = getDigitizerInputRange();
            Double hardwareGain = INPUT_RANGE_TO_HW_GAIN_MAP.get(inputRange);
            if (hardwareGain == null)
            {
                Log.error(this, 0, INVALID_INPUT_RANGE + (inputRange == null ? "null" : inputRange.getString()));
            }
            else
            {
                NmxField softwareGain = getSoftwareGain();
                if (softwareGain == null)
                {
                    Log.error(this, 1, "Missing software gain");
                }
                else
                {
                    // put them together and set digitizer sensitivity
                    m_digitizerSensitivity = hardwareGain * softwareGain.getNumber();
                }
            }
        }
        // Returns null when the value could not be worked out.
        return m_digitizerSensitivity;
    }

    @Override
    public String getSystemSensitivityString(int precision)
    {

        Double systemSensitivity = getSystemSensitivity();
        if (systemSensitivity != null)
        {
            // Formatting is done by the shared FieldFormatter at the requested precision.
            return FIELD_FORMATTER.formatValueForPrecision(systemSensitivity, precision);
        }
        else
        {
            //TODO L10N
            return "N/A";
        }
    }

    @Override
    public Double getSystemSensitivity()
    {
        // Both factors must be known before anything is cached. For example, a digitizer factor of
        // 6.0 times a sensor factor of 1.5 times 1e6 gives 9,000,000. If either factor is null,
        // nothing is cached, 0.0 is returned and the computation is tried again on the next call.
        if (m_systemSensitivity == null)
        {
            Double digitizerSensitivity = getDigitizerSensitivity();
            Double sensorSensitivity = getSensorSensitivity();
            if (digitizerSensitivity != null && sensorSensitivity != null)
            {
                m_systemSensitivity = digitizerSensitivity * sensorSensitivity * VOLTS_TO_MICROVOLTS;
            }
        }
        return m_systemSensitivity == null ? DEFAULT_SENSITITIVY : m_systemSensitivity;
    }

    @Override
    public String getSystemSensitivityUnits()
    {
        // The cache is tested by identity against the UNKNOWN constant, which clear() restores.
        // The three predefined unit tokens map to fixed dimensions; any other unit falls back to
        // its HTML label with "V/" removed, so a label "V/m" gives "cnt/m".
        if (m_systemSensitivityUnits == UNKNOWN)
        {
            String dimension = null;
            NmxField sensorUnit = getSensorResourceHelper().getSensorSensitivityUnits();
            if (sensorUnit.equals(PredefinedTokens.NMX_UNIT_VOLTS_PER_METRE_PER_SECOND))
            {
                dimension = "(m/s)";
            }
            else if (sensorUnit.equals(PredefinedTokens.NMX_UNIT_VOLTS_PER_METRE_PER_SECOND_SQUARED))
            {
                dimension = "(m/s&sup2;)";
            }
            else if (sensorUnit.equals(PredefinedTokens.NMX_UNIT_VOLTS_PER_STANDARD_GRAVITY))
            {
                dimension = "g";
            }
            else
            {
                String units = getSensorSensitivityUnitsLabel();
                if (units.contains(VOLTS_PER))
                {
                    dimension = units.replace(VOLTS_PER, "");
                }
                else
                {
                    dimension = UNKNOWN;
                }
            }
            // If no dimension was found the field stays UNKNOWN, so "?" is returned and the lookup
            // runs again on the next call.
            if (dimension != UNKNOWN)
            {
                m_systemSensitivityUnits = DIGITIZER_UNITS_NUMERATOR + "/" + dimension;
            }
        }
        return m_systemSensitivityUnits == null ? "" : m_systemSensitivityUnits;
    }

    // ------- instance methods

    // forget cached sensitivities so they are recomputed
    public void refresh()
    {
        clear();
    }

    private NmxField getSoftwareGain()
    {
        return getCurrentValue(PredefinedTokens.NMX_TYPE_DIGITIZER_FRONTEND, PredefinedTokens.NMX_TYPE_SOFTWAREGAIN);
    }

    private NmxField getDigitizerInputRange()
    {
        return getCurrentValue(PredefinedTokens.NMX_TYPE_DIGITIZER_FRONTEND, PredefinedTokens.NMX_TYPE_DIGITIZER_FRONTEND_INPUTRANGE);
    }

    /**
     * Returns null when the data source has no current info for this parent type and type; the
     * sensitivity code treats that as a missing input.
     */
    private NmxField getCurrentValue(NmxField parentType, NmxField type)
    {
        NmxField retval = null;
        ChannelInfo channelInfo = getCurrentInfo(parentType, type);
        if (channelInfo == null)
        {
            retval = null;
        }
        else
        {
            retval = channelInfo.getValue();
        }
        return retval;
    }

    private ChannelInfo getCurrentInfo(NmxField parentType, NmxField type)
    {
        return DataGuruFinder.get().getCurrentValue(m_instrumentId, parentType, type);
    }

    /**
     * Package-private reset used by refresh and by the config observer; it does not remove the
     * listener.
     */
    void clear()
    {
        m_digitizerSensitivity = null;
        m_systemSensitivity = null;
        m_systemSensitivityUnits = UNKNOWN;
    }

    private Double getSensorSensitivity()
    {
        NmxField field = SensorResourceHelper.get(m_instrumentId).getSensorSensitivity();
        // The sensitivity field must be an NmxNumber, because any other field type throws
        // ClassCastException at this cast.
        return field == null ? null : ((NmxNumber) field).doubleValue();
    }

    /**
     * True only for acceleration units, meaning volts per metre per second squared or volts per
     * standard gravity; a null unit gives false.
     */
    public boolean isAccelerometer()
    {
        boolean retval = false;
        NmxField sensitivityUnits = getSensorSensitivityUnits();
        if (sensitivityUnits != null)
        {
            retval = sensitivityUnits.equals(PredefinedTokens.NMX_UNIT_VOLTS_PER_METRE_PER_SECOND_SQUARED)
                    || sensitivityUnits.equals(PredefinedTokens.NMX_UNIT_VOLTS_PER_STANDARD_GRAVITY);
        }
        return retval;
    }

    public NmxField getSensorSensitivityUnits()
    {
        return SensorResourceHelper.get(m_instrumentId).getSensorSensitivityUnits();
    }

    private String getSensorSensitivityUnitsLabel()
    {
        // Provides the fallback text from which getSystemSensitivityUnits strips "V/".
        return LabelManager.instance().getHtmlLabel(getSensorSensitivityUnits(), null);
    }

    private boolean isRegisteredAsObserver()
    {
        return m_registeredAsObserver;
    }

    private void registerConfigObservers()
    {
        // A new listener is added on every call, so the flag check in init is the only thing that
        // prevents duplicates.
        ConfigServiceFinder.get().addConfigEventListener(new ConfigObserver());
        m_registeredAsObserver = true;
    }

    private SensorResourceHelper getSensorResourceHelper()
    {
        return SensorResourceHelper.get(m_instrumentId);
    }

    @Override
    public boolean isPowerOn()
    {
        boolean retval = false;
        // Power is reported as on only when sensor status info exists and its severity equals the
        // OK term; if there is no status info the result is false.
        ChannelInfo value = getCurrentInfo(PredefinedTokens.NMX_TYPE_SENSOR, PredefinedTokens.NMX_TYPE_SENSOR_STATUS);
        if (value != null)
        {
            NmxField severity = value.getSeverity();
            retval = severity.equals(PredefinedTokens.NMX_TERMS_SEVERITY_OK);
        }
        return retval;
    }

}
