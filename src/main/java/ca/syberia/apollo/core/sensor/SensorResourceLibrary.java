package ca.syberia.apollo.core.sensor;

import ca.syberia.apollo.core.configuration.ActiveChoiceConfigResource;
import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.RdfDefinedResourceOwner;
import ca.syberia.cfg.RdfGetter;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceInfoReadOnly;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.templates.AbstractLocalTemplateOwner;
import ca.syberia.cfg.templates.AbstractTemplate;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.SelectableResourceLibrary;
import ca.syberia.cfg.Template;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import static ca.syberia.field.PredefinedTokens.*;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfCache;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Defines the Sensor Library resource. This is a template library - users can define the sensors they use
 * in addition to the default sensors.
 * <p/>
 * The default sensor library entries are loaded from srdf files.  This resource blocks any requests to save these
 * entries so they remain fixed.
 * <p/>
 * This sensor library also has a set of validation rules.  These rules are all in one place.  It applies all the config
 * consistency checking rules just for consistency when one of these sensors change within the table.
 *
 */
public class SensorResourceLibrary
    extends AbstractResourceLibrary<ResourceOwnerFactory>
    implements SelectableResourceLibrary
{
    /**
     * The default sensor types.
     */
    public static final NmxField[] DEFAULT_SENSORS = new NmxField[] {
        NMX_SENSORLIBRARY_TRILLIUM40,
        NMX_SENSORLIBRARY_TRILLIUM120P,
        NMX_SENSORLIBRARY_TRILLIUM120PA,
        NMX_SENSORLIBRARY_TRILLIUM240,
        NMX_SENSORLIBRARY_TRILLIUMCOMPACT,
        NMX_SENSORLIBRARY_TITAN,
        NMX_SENSORLIBRARY_PASSIVE,
        NMX_SENSORLIBRARY_CMG3,
        NMX_SENSORLIBRARY_CMG40,
        NMX_SENSORLIBRARY_STS2,
    };

    /**
     * Used internally to find sensors by URI.
     */
    static final Set<NmxField> DEFAULT_SENSORS_SET = new HashSet<NmxField>(Arrays.asList(DEFAULT_SENSORS));

    /**
     * Loaded from classpath resources. Every instance shares these caches.
     */
    private static final RdfCache DEFAULT_SENSORS_RDF =
        new RdfCache(new String[] { "/ca/syberia/apollo/sensors/defaults.srdf" });
    private static final RdfCache SENSOR_TEMPLATE_RDF =
        new RdfCache(new String[] { "/ca/syberia/apollo/sensors/template.srdf" });

    /**
     * The same label is used for both the library and its table owner.
     */
    static final NmxField LABEL = NmxString.getLiteral("Sensor Library");


    public static SensorResourceLibrary create(ResourceOwnerFactory helper)
    {
        SensorResourceLibrary instance = new SensorResourceLibrary();
        instance.init(true, helper);
        return instance;
    }


    protected
    SensorResourceLibrary()
    {
        super(RESOURCE_SENSORLIBRARY, NMX_TYPE_SENSORLIBRARY, -1,
              new Label(LABEL));
    }


    /**
     * Only adds synchronization around the inherited call.
     */
    @Override
    public synchronized void
    addRdf(ConfigurationRdfModel rdf,
           NmxField              parentResourceUri)
    {
        super.addRdf(rdf, parentResourceUri);
    }


    @Override
    protected void
    addMyFreshRdf(ConfigurationRdfModel rdf)
    {
        // The library's own RDF goes first, then the default sensors and the entry template, both
        // read from cached classpath srdf resources.
        super.addMyFreshRdf(rdf);
        rdf.addTriples(getDefaultSensorsRdf());
        rdf.addTriples(getSensorTemplateRdf());
    }


    @Override
    public void
    addViewRdf(ConfigurationRdfModel rdf,
               ViewGuru              viewGuru,
               NmxField              defaultParentView)
    {
        super.addViewRdf(rdf, viewGuru, defaultParentView);
    }


    /**
     * This calls the inherited methods directly, so the default-sensor and template triples added
     * by addMyFreshRdf above are left out.
     */
    protected ResourceInfo
    getRdfWithoutDefaults()
    {
        ResourceInfo rdf = new ResourceInfo();
        // Adds only the library's own fresh RDF, then the RDF of its current resources.
        super.addMyFreshRdf(rdf);
        super.addResourcesFreshRdf(rdf, getResources());
        return rdf;
    }


    /**
     * Adds a new active sensor resource for the given Instrument ID.  This creates the resource and
     * assigns the required validator to it.
     *
     * @param instrument The instrument we're building active sensor configuration option for.
     * @param guru The view guru used to build the view RDF.
     * @param addRdf If true, will add the RDF to the ConfigService.
     */
    public static void
    addActiveSensor(InstrumentId instrument,
                    ViewGuru     guru,
                    boolean      addRdf)
    {
        ConfigResource resource =
            new ActiveChoiceConfigResource(instrument, RESOURCE_SENSORLIBRARY_ACTIVE,
                                           NMX_TYPE_ACTIVECHOICE, false);
        resource.setValidator(getActiveSensorValidator(MyInstrumentId.get()));
        resource.setLabel(NmxString.get(instrument.getLongString() + " Sensor", null, true));
        resource.setComment(NmxString.get("The active sensor configuration for " + instrument.getLongString(), null, true));
        
        // Only when addRdf is true is anything built into RDF and sent to the config service.
        if (addRdf)
        {
            ConfigurationRdfModel rdf = new ResourceInfo();
            NmxField parent = SensorResourceLibrary.getSensorLibrary();
            resource.addRdf(rdf, parent);

            // The active sensor's view is placed under this instrument's view of the local sensor
            // library.
            NmxField parentView =
                AbstractViewGuru.getViewUriForFullyQualified(instrument, parent);
            resource.addViewRdf(rdf, guru, parentView);

            // ResourceInfo is used as a read-only model here, so the cast is needed for the addRdf
            // overload.
            ConfigServiceFinder.get().addRdf((ConfigurationRdfModelReadOnly) rdf);
        }
    }


    public static void
    removeActiveSensor(InstrumentId instrument)
    {
        // Uses the same URI as getActiveSensor(instrument).
        NmxField activeSensor = MultiField.get(instrument, RESOURCE_SENSORLIBRARY_ACTIVE);
        ConfigServiceFinder.get().removeDocument(activeSensor);
    }


    /**
     * Returns the resource for my sensor library
     *
     * @return a non-null uri.
     */
    public static NmxField
    getSensorLibrary()
    {
        return MultiField.get(MyInstrumentId.get(), RESOURCE_SENSORLIBRARY);
    }


    /**
     * Returns the resource for the active sensor for the instrument.
     * 
     * @param instrument The instrument we want the active sensor for.
     *
     * @return the fields for the resource.  Will not be null.
     */
    public static NmxField
    getActiveSensor(InstrumentId instrument)
    {
        return MultiField.get(instrument, RESOURCE_SENSORLIBRARY_ACTIVE);
    }


    /**
     * Returns the validator for the active sensor resource.
     *
     * @param instrument Used to scope the URIs
     *
     * @return a non-null ValidValuesList
     */
    protected static ValidValuesList
    getActiveSensorValidator(InstrumentId instrument)
    {
        // The validator id is built from the active-sensor and validator tokens alone. The allowed
        // values come from the given instrument's sensor library table, sorted in forward ASCII
        // order.
        NmxField id = MultiField.get(new NmxField[] { RESOURCE_SENSORLIBRARY_ACTIVE, SUFFIX_VALIDATOR });
        ValidValuesList validator = new ValidValuesList
            (instrument,
             id,
             new NmxField[] { MultiField.get(instrument, RESOURCE_SENSORLIBRARY_TABLE) });
        validator.setSortOrder(ConfigSchema.SORTORDER_ASCII_FORWARD);
        return validator;
    }


    /** {@inheritDoc} */
    @Override
    protected AbstractTemplateOwner<ResourceOwnerFactory>
    createTemplateOwner(ResourceOwnerFactory helper)
    {
        // The template owner is initialised the same way create() initialises the library.
        SensorTemplateOwner newOne = new SensorTemplateOwner();
        newOne.init(true, helper);
        return newOne;
    }


    /**
     * Returns the default sensors RDF loaded from the SRDF file.
     *
     * @return The RDF describing the default sensors.
     */
    static NmxRdfModelReadOnly
    getDefaultSensorsRdf()
    {
        return DEFAULT_SENSORS_RDF.getRdf();
    }


    static NmxRdfModelReadOnly
    getSensorTemplateRdf()
    {
        return SENSOR_TEMPLATE_RDF.getRdf();
    }

    /**
     * The template owner for the sensor library table; also adds the default sensors.
     */
    class SensorTemplateOwner
        extends AbstractLocalTemplateOwner<ResourceOwnerFactory>
    {
        SensorTemplateOwner()
        {
            super(RESOURCE_SENSORLIBRARY_TABLE, new Label(LABEL));
        }


        @Override
        protected NmxField
        getTemplateModelUri()
        {
            return NMX_SENSORLIBRARY_ENTRY;
        }


        @Override
        protected Template
        createTemplate(NmxField ownerUri)
        {
            // Every template from this owner uses NMX_SENSORLIBRARY_ENTRY as its model and reports
            // NMX_TYPE_SENSOR as its base type.
            return new AbstractTemplate(getInstrumentId(), getTemplateModelUri(), ownerUri)
            {
                @Override
                public NmxField
                getBaseType()
                {
                    return NMX_TYPE_SENSOR;
                }
            };
        }


        @Override
        protected void
        addResources(ResourceOwnerFactory helper)
        {
            // A failure while adding defaults is logged and swallowed so that the consistency rule
            // below is still registered. Any groups added before the failure stay in place.
            try
            {
                addDefaultSensors(helper);
            }
            catch (Exception e)
            {
                Log.error(this, 50, "Could not add default sensors!", e);
            }

            // The rule goes to the global config service, while its change observer is attached to
            // this owner's config service.
            ConfigServiceFinder.getGlobal().addRule
                (new SensorConfigRules(getInstrumentId(), createIsChanged()));
        }


        private IsSensorsChanged
        createIsChanged()
        {
            IsSensorsChanged isChangedObserver = new IsSensorsChanged();
            // One observer watches both table edits (add, delete, new entry to use) and proposed
            // values under this owner's URI. Any of these makes the next rule pass run the checks.
            getConfigService().addTemplateOwnerObserver(getUri(), isChangedObserver, false);
            getConfigService().addProposeObserver(getUri(), isChangedObserver);
            return isChangedObserver;
        }


        /**
         * Adds the pre-defined resources as new resource groups.
         */
        private void
        addDefaultSensors(ResourceOwnerFactory helper)
        {
            Collection<NmxField> schemaResources = DEFAULT_SENSORS_RDF.getRdf().getSubjects();
            // Every subject in the defaults srdf is handed to the saver. Its save call returns
            // that same collection every time, whatever RDF it is given, and the class comment
            // calls these URIs blocked from saving.
            getConfigService().addConfigSaver(new BlockSavingConfigLoader(schemaResources));

            RdfGetter getter = new RdfGetter()
            {
                @Override
                public ResourceInfo getRdf()
                {
                    // Each call wraps the cached defaults RDF in a new read-only
                    // ResourceInfoReadOnly.
                    return new ResourceInfo(DEFAULT_SENSORS_RDF.getRdf());
                }
            };

            // The label lookup uses the same index, so a sensor's label comes from the srdf entry
            // for DEFAULT_SENSORS[i].
            for (int i = 0; i < DEFAULT_SENSORS.length; i++)
            {
                ResourceOwner resource = new DefaultSensorResourceOwner
                    (getter, DEFAULT_SENSORS[i], getLabelForDefaultSensor(i), helper);
                addResourceGroup(resource);
            }
        }

        private Label
        getLabelForDefaultSensor(int index)
        {
            Label label = DEFAULT_SENSORS_RDF.getRdf().getLabel(DEFAULT_SENSORS[index]);
            // A default sensor with no label in the srdf file still gets an entry, shown as
            // "Undefined Sensor".
            if (label == null)
            {
                label = new Label(NmxString.getLiteral("Undefined Sensor"), false);
            }
            
            return label;
        }


        /** {@inheritDoc} */
        @Override
        public void
        addViewRdf(ConfigurationRdfModel rdf,
                   ViewGuru              viewGuru,
                   NmxField              defaultParentView)
        {
            super.addViewRdf(rdf, viewGuru, defaultParentView);

            NmxField modelView =
                AbstractViewGuru.getViewUriForFullyQualified
                (getInstrumentId(), NMX_SENSORLIBRARY_ENTRY);

            // After the inherited view RDF, the entry model's view is registered as the template
            // for this owner's view and tied to the entry model, so table rows are shown through
            // that view.
            rdf.addTemplate(getViewUri(), modelView);
            rdf.setModelForView(modelView, NMX_SENSORLIBRARY_ENTRY);
        }
    } // end SensorTemplateOwner


    /**
     * These are the rules that make sure the sensor library is consistent.
     *
     */
    private static class SensorConfigRules
        extends AbstractConfigRule
    {
        private final IsSensorsChanged m_isChanged;


        /**
         * Creates this instance, but does not add the rule to the config server.
         *
         * @param instrument The instrument who owns the sensor library.
         * @param isChanged A simple observer that knows if any of the sensors have changed since the time
         * we were last called.
         */
        SensorConfigRules(InstrumentId instrument, IsSensorsChanged isChanged)
        {
            super(instrument);
            m_isChanged = isChanged;
        }


        /** {@inheritDoc} */
        @Override
        protected final boolean
        isConsistent() throws ValidationException
        {
            // Reading the flag clears it before any check runs, so the checks run once per batch
            // of observed changes, and a later call with no new change returns true without
            // checking again.
            if (m_isChanged.isChangedAndReset())
            {
                ConfigurationRdfModelReadOnly rdf = getConfigService().getRdf();
                NmxField library = rdf.getResource(NMX_TYPE_SENSORLIBRARY);
                try
                {
                    // The sensor entries are parts of the library's template-owner part, not of
                    // the library resource itself, so the URI is swapped before reading them. More
                    // than one template owner cannot be resolved and fails the whole check.
                    library = rdf.getPartOfType(library, NMX_TYPE_TEMPLATEOWNER);
                }
                catch (MultipleValuesException e)
                {
                    addMessage(new ConfigResponse
                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                library, rdf.getLabelString(library),
                                "The Sensor Library has multiple template owners"));
                    return false;
                }

                Collection<NmxField> sensors = rdf.getParts(library);
                // The default entries are fixed sensors loaded from the srdf file, so only
                // user-defined entries are checked. If the table holds only defaults, every check
                // is skipped.
                sensors.removeAll(DEFAULT_SENSORS_SET);
                if (!sensors.isEmpty())
                {
                    // The checks short-circuit, so the first failing check stops the rest. Each
                    // check also stops at its first bad sensor, so at most one error message is
                    // added per pass.
                    return
                        isAssertDeassertConsistent(rdf, sensors) &&
                        isControlLinesUnique(rdf, sensors) &&
                        isMassCentreThresholdsConsistent(rdf, sensors) &&
                        isCalibrationModeConsistent(rdf, sensors) &&
                        isNamesConsistent(rdf, sensors);
                }
            }
            return true;
        }


        /**
         * Checks that the assert and deassert values have a "hysteresis" built in - we can't let them both
         * have the same value.
         *
         * @param rdf The configuration RDF.
         * @param sensors The sensors in the library.
         *
         * @return True if they are different, false means something was added to messages.
         */
        private boolean
        isAssertDeassertConsistent(ConfigurationRdfModelReadOnly rdf, Collection<NmxField> sensors)
        {
            for (NmxField sensorResource : sensors)
            {
                try
                {
                    NmxField assertResource =
                        rdf.getPartOfType(sensorResource, NMX_TYPE_SENSOR_ASSERTVALUE);
                    NmxField deassertResource =
                        rdf.getPartOfType(sensorResource, NMX_TYPE_SENSOR_DEASSERTVALUE);

                    NmxField assertValue = getProposedOrCurrentValue(assertResource);
                    NmxField deassertValue = getProposedOrCurrentValue(deassertResource);

                    // A missing value on either side ends the check with its own error, so the
                    // equality test below never sees null.
                    if (assertValue == null || deassertValue == null)
                    {
                        addMessage(new ConfigResponse
                                   (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                    sensorResource, rdf.getLabelString(sensorResource),
                                    "Could not determine assert and deassert values"));
                        return false;
                    }
                    else
                    {
                        // Values are compared with NmxField equality, so any two equal levels are
                        // rejected.
                        if (assertValue.equals(deassertValue))
                        {
                            addMessage(new ConfigResponse
                                       (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                        sensorResource, rdf.getLabelString(sensorResource),
                                        "Assert and Deassert values cannot be the same: " +
                                        rdf.getLabelString(assertValue)));
                            return false;
                        }
                    }
                }
                catch (MultipleValuesException e)
                {
                    addMessage(new ConfigResponse
                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                sensorResource, rdf.getLabelString(sensorResource),
                                "Sensor has multiple values for assert/deassert levels"));
                    return false;
                }
            }
            return true;
        }


        /**
         * Checks the control line table to ensure that the functions are not repeated.  Each line can
         * be anything, but the functions cannot be repeated, except for the unused values.
         *
         * @param rdf The configuration RDF.
         * @param sensors The sensors in the library.
         *
         * @return True if they are unique, false means something was added to messages.
         */
        private boolean
        isControlLinesUnique(ConfigurationRdfModelReadOnly rdf, Collection<NmxField> sensors)
        {
            for (NmxField sensorResource : sensors)
            {
                try
                {
                    NmxField controlLinesResource =
                        rdf.getPartOfType(sensorResource, NMX_TYPE_CONTROLLINETABLE);
                    Collection<NmxField> controlLineResources =
                        rdf.getPartsOfType(controlLinesResource, NMX_TYPE_SENSOR_CONTROLLINE);
                    Set<NmxField> lineFns = new HashSet<NmxField>(controlLineResources.size());
                    
                    for (NmxField controlLineResource : controlLineResources)
                    {
                        NmxField line = getProposedOrCurrentValue(controlLineResource);
                        if (line == null)
                        {
                            addMessage(new ConfigResponse
                                       (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                        sensorResource, rdf.getLabelString(sensorResource),
                                        "Could not determine control line values"));
                            return false;
                        }
                        // Both unused values may repeat on any number of lines; only real
                        // functions must be unique. For example, lines set to UNUSEDASSERT, X,
                        // UNUSEDASSERT, X fail on the second X.
                        if (line.equals(NMX_SENSOR_CONTROLLINE_UNUSEDASSERT) ||
                            line.equals(NMX_SENSOR_CONTROLLINE_UNUSEDDEASSERT))
                        {
                            continue;
                        }
                        else
                        {
                            boolean added = lineFns.add(line);
                            if (!added)
                            {
                                // not unique.
                                addMessage(new ConfigResponse
                                           (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                            sensorResource, rdf.getLabelString(sensorResource),
                                            "Control Lines functions can only be assigned to one line: " +
                                            getLabel(line)));
                                return false;
                            }
                        }
                    }
                }
                catch (MultipleValuesException e)
                {
                    addMessage(new ConfigResponse
                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                sensorResource, rdf.getLabelString(sensorResource),
                                "Sensor has multiple values for Control Line Table"));
                    return false;
                }
            }
            return true;
        }


        /**
         * Ensures that the high threshold value is equal to or higher than the low value.
         *
         * @param rdf The configuration RDF.
         * @param sensors the collection of sensors.
         *
         * @return True if the thresholds are consistent, false means something was added to messages.
         */
        private boolean
        isMassCentreThresholdsConsistent(ConfigurationRdfModelReadOnly rdf, Collection<NmxField> sensors)
        {
            for (NmxField sensorResource : sensors)
            {
                try
                {
                    NmxField massResource = rdf.getPartOfType(sensorResource, NMX_TYPE_MASS);
                    NmxField highResource =
                        rdf.getPartOfType(massResource, NMX_TYPE_SENSOR_MASSPOSITIONHIGHTHRESHOLD);
                    NmxField highValue = getProposedOrCurrentValue(highResource);
                    NmxField lowResource =
                        rdf.getPartOfType(massResource, NMX_TYPE_SENSOR_MASSPOSITIONLOWTHRESHOLD);
                    NmxField lowValue = getProposedOrCurrentValue(lowResource);
                    
                    // Both values are cast to NmxNumber and compared as doubles. Equal thresholds
                    // pass; only high strictly below low fails. For example, high 2.0 and low 2.0
                    // passes, while high 1.5 and low 2.0 fails.
                    if (((NmxNumber)highValue).doubleValue() < ((NmxNumber)lowValue).doubleValue())
                    {
                        addMessage(new ConfigResponse
                                   (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                    sensorResource, rdf.getLabelString(sensorResource),
                                    "Mass Auto-Centre high threshold (" + highValue + ") " +
                                    "must be greater than or equal to low threshold (" + lowValue + ")"));
                        return false;
                    }
                }
                catch (MultipleValuesException e)
                {
                    addMessage(new ConfigResponse
                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                sensorResource, rdf.getLabelString(sensorResource),
                                "Sensor has multiple values for Calibration Mode"));
                    return false;
                }
            }
            return true;
        }


        /**
         * Ensures that if the calibration mode is set to use current, that the control lines
         * from index 4 on are set to unused.
         *
         * @param rdf The configuration RDF.
         * @param sensors The sensors in the library.
         *
         * @return True if consistent, false means something was added to messages.
         */
        private boolean
        isCalibrationModeConsistent(ConfigurationRdfModelReadOnly rdf, Collection<NmxField> sensors)
        {
            for (NmxField sensorResource : sensors)
            {
                try
                {
                    NmxField calModeResource = rdf.getPartOfType(sensorResource, NMX_TYPE_SENSOR_CALMODE);
                    NmxField calMode = getProposedOrCurrentValue(calModeResource);
                    if (calMode.equals(NMX_CALIBRATION_MODES_CURRENT))
                    {
                        Collection<NmxField> controlLines =
                            rdf.getDeepPartsOfType(sensorResource, NMX_TYPE_SENSOR_CONTROLLINE);
                        for (NmxField controlLine : controlLines)
                        {
                            // Only lines whose index is 4 or more are restricted in current
                            // calibration mode. Lines at lower indexes may hold any function.
                            if (rdf.getIndex(controlLine) >= 4)
                            {
                                NmxField function = getProposedOrCurrentValue(controlLine);
                                if (function == null)
                                {
                                    addMessage(new ConfigResponse
                                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                                sensorResource, rdf.getLabelString(sensorResource),
                                                "Could not determine assert and deassert values"));
                                    return false;
                                }
                                else
                                {
                                    if (!function.equals(NMX_SENSOR_CONTROLLINE_UNUSEDDEASSERT) &&
                                         !function.equals(NMX_SENSOR_CONTROLLINE_UNUSEDASSERT))
                                    {
                                        addMessage(new ConfigResponse
                                                   (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                                    sensorResource, rdf.getLabelString(sensorResource),
                                                    "Control Lines 4-6 cannot be used " +
                                                    "if using Current Calibration Mode"));
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (MultipleValuesException e)
                {
                    addMessage(new ConfigResponse
                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                sensorResource, rdf.getLabelString(sensorResource),
                                "Sensor has multiple values for Calibration Mode"));
                    return false;
                }
            }
            return true;
        }


        /**
         * Ensures that the sensor names are unique
         *
         * @param rdf The configuration RDF.
         * @param sensors The sensors in the library.
         *
         * @return true if all the names are unique
         */
        private boolean
        isNamesConsistent(ConfigurationRdfModelReadOnly rdf, Collection<NmxField> sensors)
        {
            Set<NmxField> nameFields = new HashSet<NmxField>(sensors.size());
            for (NmxField sensorResource : sensors)
            {
                try
                {
                    NmxField nameResource = rdf.getPartOfType(sensorResource, NMX_TYPE_NAME);
                    NmxField nameField = getProposedOrCurrentValue(nameResource);
                    // Set.add returns false on the second occurrence of a name. The error points
                    // at the name resource of that later entry. Default sensor names are not in
                    // the set, so a user entry may share a default's name.
                    boolean ok = nameFields.add(nameField);
                    if (!ok)
                    {
                        addMessage(new ConfigResponse
                                   (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                    nameResource, rdf.getLabelString(nameResource),
                                    "The Sensor Name: " + nameField + " is used for multiple entries"));
                        return false;
                    }
                }
                catch (MultipleValuesException e)
                {
                    addMessage(new ConfigResponse
                               (ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE,
                                sensorResource, rdf.getLabelString(sensorResource),
                                "Sensor has multiple names"));
                    return false;
                }
            }
            return true;
        }
    } // end SensorConfigRules


    /**
     * Detects if any sensors changed.
     *
     */
    @ThreadSafe
    private final static class IsSensorsChanged
        implements ProposeObserver, TemplateOwnerObserver
    {
        /**
         * Volatile so that flags set by notification callbacks, which take no lock, are seen by
         * the rule's thread.
         */
        private volatile boolean m_changed = false;


        IsSensorsChanged()
        {
        }

        /**
         * Returns whether a change was seen since the last call, and clears the flag.
         */
        public synchronized boolean
        isChangedAndReset()
        {
            boolean changed = m_changed;
            m_changed = false;
            return changed;
        }


        /** {@inheritDoc} */
        @Override
        public void
        valueProposed(RdfModelReadOnly proposal,
                      NmxField         resource,
                      NmxField         oldValue,
                      NmxField         newValue,
                      ConfigResponseList  responses)
        {
            m_changed = true;
        }

        /** {@inheritDoc} */
        @Override
        public void
        entryAdded(NmxField owner, NmxField entry)
        {
            m_changed = true;
        }


        /** {@inheritDoc} */
        @Override
        public void
        entryDeleted(NmxField owner, NmxField entry, RdfModelReadOnly rdf)
        {
            m_changed = true;
        }


        /** {@inheritDoc} */
        @Override
        public void
        newEntryToUse(NmxField owner, NmxField entry)
        {
            m_changed = true;
        }
    } // end IsSensorsChanged


    /**
     * Defines a single default sensor.
     *
     */
    private final static class DefaultSensorResourceOwner
        extends RdfDefinedResourceOwner<ResourceOwnerFactory>
    {
        DefaultSensorResourceOwner(RdfGetter       rdfGetter,
                                   NmxField         uri,
                                   Label           label,
                                   ResourceOwnerFactory helper)
        {
            super(rdfGetter, uri, label, helper);
        }

        /** {@inheritDoc} */
        @Override
        public void
        addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView)
        {
            // Only this owner's own view RDF is added, in place of the inherited addViewRdf.
            addMyViewRdf(rdf, viewGuru, defaultParentView);
        }
    } // end DefaultSensorResourceOwner


    /**
     * This implementation returns a collection of the URIs that are in the default
     * sensor library.  These are all blocked from being saved.
     *
     */
    private static final class BlockSavingConfigLoader
        implements ConfigValueSaver
    {
        private final Collection<NmxField> m_blockedResources;

        BlockSavingConfigLoader(Collection<NmxField> schemaResources)
        {
            m_blockedResources = schemaResources;
        }


        /** {@inheritDoc} */
        @Override
        public Map<NmxField, NmxField>
        loadData() throws IOException
        {
            // No stored values are ever loaded for the default sensors, so they always come from
            // the srdf file.
            return Collections.emptyMap();
        }


        /** {@inheritDoc} */
        @Override
        public Collection<NmxField>
        save(ConfigurationRdfModelReadOnly rdf, ConfigResponseList responses)
        {
            return m_blockedResources;
        }
    } // end BlockSavingConfigLoader
} // end SensorResourceLibrary
