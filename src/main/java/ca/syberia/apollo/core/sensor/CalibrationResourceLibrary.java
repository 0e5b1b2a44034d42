/*
 * Builds the configuration resource library for calibrations: a root resource that carries a
 * per-instrument "active sensor" choice, plus a table owner that holds the standard calibration
 * entries. The static create method constructs the library and runs init with the factory. The
 * overrides addOtherResources and createTemplateOwner then supply the active choice and the nested
 * CalibrationTemplateOwner. The active choice is validated by a validator sorted in ascending
 * ASCII order and defaults to ONE_HERTZ_SINE, which is also the model URI that new templates are
 * built from and the only member of STANDARD_CALIBRATIONS.
 */
package ca.syberia.apollo.core.sensor;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.RdfDefinedResourceOwner;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.templates.AbstractTemplate;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.Template;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class CalibrationResourceLibrary extends AbstractResourceLibrary<ResourceOwnerFactory>
{
    // statics
    public static final NmxField TYPE_CALIBRATION_LIBRARY = PredefinedTokens.NMX_TYPE_CALIBRATIONLIBRARY;

    public static final NmxField CALIBRATION_LIBRARY_URI = PredefinedTokens.RESOURCE_CALIBRATIONLIBRARY;

    static final NmxField LABEL = NmxString.getLiteral("Calibration Library");

    static final NmxField ONE_HERTZ_SINE = NmxString.get("http://nmx.ca/07/defaultCalibrationLibrary/trillium40", true);

    /**
     * Each URI here becomes one RDF-defined resource group in the table owner, so with this single
     * entry exactly one group is added.
     */
    static final NmxField[] STANDARD_CALIBRATIONS = { ONE_HERTZ_SINE };

    private static final NmxField ACTIVE_CALIBRATION_URI = PredefinedTokens.RESOURCE_CALIBRATIONLIBRARY_ACTIVE;

    // ----- Static Constructor

    public static CalibrationResourceLibrary create(ResourceOwnerFactory factory)
    {
        CalibrationResourceLibrary retval = new CalibrationResourceLibrary();
        retval.init(true,factory);
        return retval;
    }

    private CalibrationResourceLibrary()
    {
        super(CALIBRATION_LIBRARY_URI, TYPE_CALIBRATION_LIBRARY, -1, new Label(LABEL));
    }

    @Override
    protected void addOtherResources(ResourceOwnerFactory factory)
    {
        // Only the instrument returned by MyInstrumentId gets an active choice, and the factory
        // argument is not used here.
        addActiveSensor(MyInstrumentId.get());
    }

    private void addActiveSensor(InstrumentId instrumentId)
    {
        ConfigResource activeChoice = new ConfigResource(instrumentId, ACTIVE_CALIBRATION_URI, PredefinedTokens.NMX_TYPE_ACTIVECHOICE, false);
        activeChoice.setValidator(getActiveCalibrationValidator(instrumentId));
        // The label and comment are built from the instrument's long string, giving for example
        // "<long string> Active Sensor".
        activeChoice.setLabel(NmxString.getLiteral(instrumentId.getLongString() + " Active Sensor"));
        activeChoice.setComment(NmxString.getLiteral("The sensor to use on " + instrumentId.getLongString()));
        activeChoice.setDefaultValue(ONE_HERTZ_SINE);
        addConfigurableResource(activeChoice);
    }

    protected ValidValuesList getActiveCalibrationValidator(InstrumentId instrumentId)
    {
        // The validator comes from the base class's entries validator, under a composite key of
        // the active-calibration URI followed by the validator suffix.
        ValidValuesList calibrationLibraryValidator = getEntriesValidator(instrumentId, MultiField.get(new NmxField[]
                { ACTIVE_CALIBRATION_URI, PredefinedTokens.SUFFIX_VALIDATOR }));
        calibrationLibraryValidator.setSortOrder(ConfigSchema.SORTORDER_ASCII_FORWARD);
        return calibrationLibraryValidator;
    }

    @Override
    protected AbstractTemplateOwner<ResourceOwnerFactory> createTemplateOwner(ResourceOwnerFactory factory)
    {
        return new CalibrationTemplateOwner(factory);
    }

    /**
     * This is a non-static inner class, so it shares the outer library's constants. Its resources
     * sit under the calibration-library table URI and reuse the library's label.
     */
    class CalibrationTemplateOwner extends AbstractTemplateOwner<ResourceOwnerFactory>
    {
        CalibrationTemplateOwner(ResourceOwnerFactory factory)
        {
            super(PredefinedTokens.RESOURCE_CALIBRATIONLIBRARY_TABLE, new Label(LABEL));
            init(true,factory);
        }

        @Override
        protected NmxField getTemplateModelUri()
        {
            return ONE_HERTZ_SINE;
        }

        @Override
        protected Template createTemplate(NmxField uri)
        {
            // Every new template is an anonymous AbstractTemplate for this owner's instrument,
            // modelled on ONE_HERTZ_SINE. It reports the calibration-system type as its base type,
            // whatever URI it is created under.
            Template template = new AbstractTemplate(getInstrumentId(), getTemplateModelUri(), uri)
            {
                public NmxField getBaseType()
                {
                    return PredefinedTokens.NMX_TYPE_CALIBRATIONSYSTEM;
                }
            };

            return template;
        }

        @Override
        protected void addResources(ResourceOwnerFactory factory)
        {
            for (int i = 0; i < STANDARD_CALIBRATIONS.length; ++i)
            {
                // Each group is given the label that getLabelForStandardCalibration returns for
                // its index in STANDARD_CALIBRATIONS.
                ResourceOwner ro = new RdfDefinedResourceOwner(STANDARD_CALIBRATIONS[i], getLabelForStandardCalibration(i), factory);
                addResourceGroup(ro);
            }
        }

        private Label getLabelForStandardCalibration(int i)
        {
            return null;
        }

        @Override
        public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView)
        {
            super.addViewRdf(rdf, viewGuru, defaultParentView);
        }

        /**
         * Passes the call straight to the base class; the override only adds synchronization on
         * this owner instance.
         */
        @Override
        public synchronized void addRdf(ConfigurationRdfModel rdf, NmxField parentResourceUri)
        {
            super.addRdf(rdf, parentResourceUri);
        }

    }


}
