/*
 * Holds the TDMA settings for the first serial port: frame length in milliseconds, slot start and
 * slot duration as percentages of the frame, and an enable flag. The class has a single instance.
 * When triples for this owner arrive, verify checks proposed-or-current values in a fixed order:
 * integer ranges, then the guard band, then the start-plus-duration sum. It clears proposed values
 * if any check fails. On commit the base class runs first, then the current values are written as
 * key=value lines to a configuration file, while write errors are only logged. Its display group
 * sits under the first serial port's group.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * This class represents the Apollo side of the TDMA model.
 * It provides the resources for the TDMA settings, verifies
 * proposed values and, when a commit is performed, writes
 * the values to the TDMA configuration file.
 */
public class TDMAResourceOwner
    extends ApolloResourceOwner
{
    // Strings - labels
    private static final String TDMA_LABEL =            "TDMA";
    private static final String FRAME_LENGTH_LABEL =    "Frame Length";
    private static final String SLOT_DURATION_LABEL =   "Slot Duration";
    private static final String SLOT_START_LABEL =      "Slot Start";
    private static final String ENABLE_LABEL =          "Enable TDMA";

    // URIs
    private static final String TDMA_URI = "/tdma";
    private static final String TDMA_FRAME_LENGTH_URI = "/tdma/frameLength";
    private static final String TDMA_SLOT_DURATION_URI = "/tdma/slotDuration";
    private static final String TDMA_SLOT_START_URI = "/tdma/slotStart";
    private static final String TDMA_ENABLE_URI = "/tdma/enable";

    // Units
    public static final  String UNITS_PERCENTAGE = "http://nmx.ca/06/units/percentage";

    /**
     * URI of the display group created lazily by getDisplayGroup.
     */
    private static final String DEFAULT_DISPLAY_GROUP =     "/display/default/tdmaDisplayGroup";

    // Default values
    /**
     * Frame length default value
     */
    private static final String DEFAULT_FRAME_LENGTH =      "4000";
    /**
     * Frame length lower value in ms
     */
    private static final int    MIN_FRAME_LENGTH =          1000;
    /**
     * Frame length higher value in ms
     */
    private static final int    MAX_FRAME_LENGTH =          10000;

    /**
     * Slot duration default percentage
     */
    private static final String DEFAULT_SLOT_DURATION =     "80";
    /**
     * Slot duration lower value in percentage
     */
    private static final int    MIN_SLOT_DURATION =         1;
    /**
     * Slot duration higher value in percentage
     */
    private static final int    MAX_SLOT_DURATION =         99;

    /**
     * Slot start default value in percentage
     */
    private static final String DEFAULT_SLOT_START =        "0";
    /**
     * Slot start lower value in percentage
     */
    private static final int    MIN_SLOT_START =            0;
    /**
     * Slot start higher value percentage
     */
    private static final int    MAX_SLOT_START =            99;

    /**
     * This is the default guard band in ms.
     */
    private static final int    DEFAULT_GUARD_BAND =        35;

    /**
     * With default values, commit writes "frame_length=4000", "slot_duration=80", "slot_start=0"
     * and "enable=0" on separate lines, using the tags below as keys.
     */
    private static final String FILENAME =                      "/etc/tdma_serial.conf";
    private static final String FILE_FRAME_LENGTH_TAG =         "frame_length";
    private static final String FILE_SLOT_DURATION_TAG =        "slot_duration";
    private static final String FILE_SLOT_START_TAG =           "slot_start";
    private static final String FILE_ENABLE_TAG =               "enable";
    /**
     * Command passed to Runtime.exec by restartTDMADriver.
     */
    private static final String RESTART_TDMA_DRIVER =           "/etc/init.d/tdma restart";

    /**
     * Singleton for this class
     */
    private static TDMAResourceOwner   m_instance;

    // Class members
    private Resource 	m_displayGroup;
    /**
     * Each resource field is assigned once by its add method through the private setter, before
     * the default value is validated.
     */
    private Resource    m_frameLength;
    private Resource    m_slotDuration;
    private Resource    m_slotStart;
    private BooleanResource     m_enable;

    /**
     * Method to create a single instance of this class
     */
   public static void createInstance()
    {
        // A second call, without removeInstance in between, logs an error and throws
        // IllegalStateException.
        if (TDMAResourceOwner.instance() == null) {
            m_instance = new TDMAResourceOwner();
        }
        else {
            Log.error(
                "TDMAConfiguration",
                1,
                "Can not create a second instance of TDMAResourceOwner");

            throw new IllegalStateException(
                "Can not create a second instance of TDMAResourceOwner");
        }
    }

    /**
     * Returns the only instance if exists, or null
     * if no instance has been created
     */
    public static TDMAResourceOwner instance()
    {
        return m_instance;
    }

    /**
     * Clears the singleton so that createInstance can succeed again. The old instance is not
     * otherwise detached.
     */
    protected static void removeInstance()
    {
        m_instance = null;
    }

    private TDMAResourceOwner()
    {
        // The base class receives the owner root Resource at TDMA_URI and the label "TDMA".
        super(new Resource(TDMA_URI), TDMA_LABEL);
    }

    /**
     * Provides the display group of this resource owner.
     */
    protected Resource getDisplayGroup()
    {
        // Lazily created and cached, so every caller gets the same display-group Resource.
        if (m_displayGroup == null) {
            m_displayGroup = new Resource(DEFAULT_DISPLAY_GROUP,
                                          TDMA_LABEL);
        }

        return m_displayGroup;
    }

    /**
     * no display hierarchy
     */
    protected Resource getOwnerRootDisplayGroup()
    {
        // Null means this owner has no root display group. addDisplayGroup nests its group under
        // the serial port's group instead.
        return null;
    }

    /**
     * Adds the TDMA resources of this owner.
     */
    protected void addResources()
    {
        // The display group is attached first, then the resources are registered in this order;
        // the enable flag comes before the numeric settings.
        addDisplayGroup();
        addEnable();
        addFrameLength();
        addSlotStart();
        addSlotDuration();
    }

    /**
     * Before  committing, it verifies model triples
     */
     protected void verify(TurtleTriplesBundle rdf, List messages)
          throws ValidationException
    {
        // The base verification runs first. TDMA checks run only when the bundle holds subjects
        // for this owner, so verifying other owners' triples skips them.
        super.verify(rdf, messages);

        try {
            if (getMyResources(rdf).getSubjects().size() != 0) {
                doVerify(messages);
            }
        } catch (ValidationException ve) {
            // Only a ValidationException triggers the clearing, so rejected proposals do not
            // linger and skew later getProposedOrCurrentValue calls. Any other exception
            // propagates with proposals intact.
            clearResourcesOfProposed();
            throw ve;
        }
    }

    /**
     * Clears the proposed values so that
     * getProposedOrCurrentValue returns the current value
     * instead of an obsolete proposed value
     */
    private void clearResourcesOfProposed()
    {
        // Requires addResources to have run; otherwise these getters return null.
        getFrameLengthResource().clearProposed();
        getSlotDurationResource().clearProposed();
        getSlotStartResource().clearProposed();
        getEnableResource().clearProposed();
    }

    // Encapsulate the verifications and checks in this
    protected void doVerify(List messages)
          throws ValidationException
    {
        // Range checks come first because they turn any non-integer into a ValidationException, so
        // the later checks can parse safely. With defaults 4000, 80 and 0, all three pass.
        checkRange(getFrameLengthResource(), MIN_FRAME_LENGTH, MAX_FRAME_LENGTH);
        checkRange(getSlotDurationResource(), MIN_SLOT_DURATION, MAX_SLOT_DURATION);
        checkRange(getSlotStartResource(), MIN_SLOT_START, MAX_SLOT_START);

        // (slot duration/100) * frame length - guard band > 0
        checkGuardBandVsFrameLength(getSlotDurationResource(), getFrameLengthResource(), messages);

        // With defaults, the sum is 0 + 80 = 80, inside [1, 100].
        checkSumValidation(getSlotStartResource(), getSlotDurationResource(), messages);

        // Reached only when every check passes, because each failure throws first.
        ConfigResponse infoMessage = new ConfigResponse(ConfigResponse.INFO,
                                                        ConfigResponse.VERIFY,
                                                        TDMA_LABEL,
                                                        "TDMA settings take effect\n" +
                                                        "after a commit " +
                                                        "followed by\n" +
                                                        "system restart." );

        messages.add(infoMessage);
    }

    /**
     * Checks if two resources' proposed values
     * will meet the given criteria
     * @param resourceStart
     * @param resourceDuration
     * @param messages
     * @throws ValidationException
     */
     protected void checkSumValidation( Resource resourceStart,
                                        Resource resourceDuration,
                                        List messages)
     throws ValidationException
    {
        // The sum rule applies only when the proposed or current enable value is "true". A
        // disabled configuration may keep an out-of-range combination.
        boolean enable = Boolean.valueOf(getEnableResource().getProposedOrCurrentValue()).booleanValue();

        if (enable) {

            int proposedStart = Integer.parseInt(resourceStart.getProposedOrCurrentValue());
            int proposedDuration = Integer.parseInt(resourceDuration.getProposedOrCurrentValue());

            // Example: start 30 and duration 80 give 110, which fails. This check adds an ERROR
            // message to messages and also throws, whereas checkRange only throws.
            if (proposedStart + proposedDuration > 100 || proposedStart + proposedDuration <=0)
            {
                ConfigResponse messageSlotStart =
                    new ConfigResponse(ConfigResponse.ERROR,
                                       ConfigResponse.VERIFY,
                                       TDMA_LABEL,
                                       "\nSum of Slot Start and Slot Duration" +
                                       "\nshould be within the range" +
                                       "\nof [1,100].");

                messages.add(messageSlotStart);

                throw new ValidationException("\nSum of Slot Start and Slot Duration" +
                                              "\nshould be within the range" +
                                              "\nof [1,100].");
            }
        }
    }

    /**
     * Checks whether Slot Duration in % multiplied by Frame Length
     * in ms is > 35ms; 35ms is the guard band
     * @param resourceDuration
     * @param frameLength
     * @param messages
     * @throws ValidationException
     */
    private void checkGuardBandVsFrameLength(Resource resourceDuration, Resource frameLength, List messages)
        throws ValidationException
    {
        // Integer arithmetic truncates the product. Frame 1000 with duration 3 gives 30 - 35 = -5
        // and fails; duration 4 gives 40 - 35 = 5 and passes. The largest product in range, 10000
        // * 99 = 990000, cannot overflow an int.
        int proposedDuration = Integer.parseInt(resourceDuration.getProposedOrCurrentValue());
        int guardBand = getGuardBandValue();
        int frame = Integer.parseInt(frameLength.getProposedOrCurrentValue());

        if ( (frame * proposedDuration / 100 - guardBand) <= 0 ) {

            ConfigResponse errorMessage =
                new ConfigResponse(ConfigResponse.ERROR,
                                   ConfigResponse.VERIFY,
                                   TDMA_LABEL,
                                   "\nMultipliation of frame length" +
                                   "\nand slot duration (in %)" +
                                   "\nshould be greater than " + guardBand + ".");

            messages.add(errorMessage);
            throw new ValidationException("\nMultipliation of frame length" +
                                          "\nand slot duration (in %)" +
                                          "\nshould be greater than " + guardBand + ".");
        }
    }

    /**
     * Checks whether resource value has been set
     * and whether it is in valid range
     * @param resource
     * @param min
     * @param max
     * @throws ValidationException
     */
    protected void checkRange(Resource resource, int min, int max )
    throws ValidationException
    {
        // Bounds are inclusive. For example, a frame length of 500 fails with "must be in the
        // range [ 1000 .. 10000 ]. It was set to: 500".
        try {
            String resourceReport = null;
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, which
            // the catch below reports as "not a valid integer".
            int proposedValue = Integer.parseInt(resource.getProposedOrCurrentValue());

            if (proposedValue < min || proposedValue > max) {
                resourceReport = "\n" +
                                 resource.getLabel() +
                                 " must be in the\nrange [ " +
                                 min +
                                 " .. " +
                                 max +
                                 " ]. It was set to: " +
                                 proposedValue;

                ConfigResponse errorMessage =
                    new ConfigResponse(ConfigResponse.ERROR,
                                       ConfigResponse.VERIFY,
                                       this.getOwnerLabel(),
                                       resourceReport);

                // The exception carries the ConfigResponse's text but, unlike the other checks,
                // adds nothing to messages. This ValidationException is not caught by the
                // NumberFormatException handler.
                throw new ValidationException(errorMessage.toString());
            }
        }
        catch(NumberFormatException e) {
            String message = "\nValue ' " +
                        resource.getProposedOrCurrentValue() +
                        " ' for " +
                        resource.getLabel() +
                        " not a\nvalid integer.";

            ConfigResponse errorMessage =
                new ConfigResponse(ConfigResponse.ERROR,
                                   ConfigResponse.VERIFY,
                                   this.getOwnerLabel(),
                                   message);

            throw new ValidationException(errorMessage.toString());
        }
    }

    /**
     * Performs model triples commit
     * @param messages
     * @throws CommitException
     */
    protected void commit (List messages)
      throws CommitException
    {
        // The base commit runs first, so the file receives the newly committed values. If it
        // throws CommitException, nothing is written.
        super.commit(messages);
        writeTDMAConfigurationToConfigFile();
    }

    private void restartTDMADriver() throws IOException
    {
        Runtime.getRuntime().exec(RESTART_TDMA_DRIVER);
    }

    protected int getEnabledIntRepresentation()
    {
        // "true" in any letter case maps to 1 and anything else to 0. A null value would fail on
        // equalsIgnoreCase.
        String enabled = getEnable();

        int value = 0;

        if (enabled.equalsIgnoreCase("true")) {
            value = 1;
        }

        return value;
    }

    private void writeTDMAConfigurationToConfigFile()
    {
        try {
            // FileWriter replaces any existing file contents rather than appending.
            FileWriter file = new FileWriter(FILENAME);
            try {
                file.write(FILE_FRAME_LENGTH_TAG + "=" +  getFrameLength() + "\n");
                file.write(FILE_SLOT_DURATION_TAG + "=" + getSlotDuration() + "\n");
                file.write(FILE_SLOT_START_TAG + "=" +    getSlotStart() + "\n");
                file.write(FILE_ENABLE_TAG + "=" +        getEnabledIntRepresentation() + "\n");

                file.flush();
            }
            finally {
                // Closed in finally so the file handle is released even if a write fails.
                file.close();
            }
        }
        catch (IOException e) {
            // Write failures are only logged, and only when error logging is on. The commit itself
            // still counts as successful.
            if (Log.isError()) {
                Log.error(this,
                          1,
                          "Problem writing tdma configuration to " + FILENAME+ ": " + e);
            }
        }
    }

    /**
     * Adds this display group under the display group
     * of the first serial port.
     */
    private void addDisplayGroup()
    {
        // SerialPortOneResourceOwner must already have been created, or instance() returns null
        // and this call fails.
        addChildDisplayGroup(SerialPortOneResourceOwner.instance().getDisplayGroup(), getDisplayGroup());
    }

    /**
     * Adds the frame length resource with its default value
     */
    private void addFrameLength()
    {
        try {

            // Assigned before validation. If the default is rejected, the field is still non-null,
            // but the resource is never registered.
            setFrameLength( new Resource(TDMA_FRAME_LENGTH_URI));
            getFrameLengthResource().setLabel(FRAME_LENGTH_LABEL);
            getFrameLengthResource ().setValueIfValid(DEFAULT_FRAME_LENGTH);
            getFrameLengthResource().setComment("TDMA frame length in ms, must be same \nvalue on all radios using same frequency.");
            getFrameLengthResource().setUnits("http://nmx.ca/05/units/milliseconds");

            addConfigurableResource(getFrameLengthResource());

        } catch (ValidationException e) {
                Log.error(this, 2,
                          "Default value for frame length is not valid: "+ DEFAULT_FRAME_LENGTH);
        }
    }

    /**
     * Adds the slot duration resource in percentage with its default value
     */
    private void addSlotDuration()
    {
        try {
            setSlotDuration(new Resource(TDMA_SLOT_DURATION_URI));

            getSlotDurationResource().setLabel(SLOT_DURATION_LABEL);
            getSlotDurationResource().setValueIfValid(DEFAULT_SLOT_DURATION);
            getSlotDurationResource().setComment("TDMA slot duration as a percentage of the entire frame.");
            getSlotDurationResource().setUnits(UNITS_PERCENTAGE);

            addConfigurableResource(getSlotDurationResource());

        } catch (ValidationException e) {
                Log.error(this, 2,
                          "Default value for slot duration is not valid: "+ DEFAULT_SLOT_DURATION);
        }
    }

    /**
     * Adds the slot start resource in percentage with its default value
     */
    private void addSlotStart()
    {
        try {
            setSlotStart(new Resource(TDMA_SLOT_START_URI));

            getSlotStartResource().setLabel(SLOT_START_LABEL);
            getSlotStartResource().setValueIfValid(DEFAULT_SLOT_START);
            getSlotStartResource().setComment("TDMA slot start position as a percentage of the entire frame.");
            getSlotStartResource().setUnits(UNITS_PERCENTAGE);

            addConfigurableResource(getSlotStartResource());

        } catch (ValidationException e) {
                Log.error(this, 2,
                          "Default value for slot start is not valid: "+ DEFAULT_SLOT_START);
        }
    }

    /**
     * Adds TDMA enable resource, disabled by default
     */
    private void addEnable()
    {
        // No value validation is called here, so no try block is needed. TDMA starts disabled.
        setEnable( new BooleanResource(TDMA_ENABLE_URI));
        getEnableResource().setLabel(ENABLE_LABEL);
        getEnableResource().setFalse();
        getEnableResource().setComment("Enable the TDMA on the serial port.");

        addConfigurableResource(getEnableResource());
    }

    /**
     * Returns the value decided by the user that determines
     * whether TDMA will be on or off
     */
    public boolean isTDMAEnabled()
    {
        // Reads the committed value, not a pending proposal.
        return getEnableResource().getBooleanValue();
    }

    /**
     * Returns the guard band value
     */
    public int getGuardBandValue()
    {
        // A fixed 35 ms, used as the lower bound in checkGuardBandVsFrameLength.
        return DEFAULT_GUARD_BAND;
    }

    public String getFrameLengthUri()
    {
        return getFrameLengthResource().getUri();
    }

    public String getFrameLength()
    {
        return getFrameLengthResource().getValue();
    }

    protected Resource getFrameLengthResource()
    {
        return m_frameLength;
    }

    private void setFrameLength(Resource frameLength)
    {
        m_frameLength = frameLength;
    }

    public String getSlotDurationUri()
    {
        return getSlotDurationResource().getUri();
    }

    /**
     * Gets the slot duration value in integer [1 .. 99]
     */
    public int getSlotDurationIntegerValue()
    {
        // new Integer(String) throws NumberFormatException if the value is not an integer. For
        // example, "80" gives 80.
        Integer slotDuration = new Integer(getSlotDuration());
        return slotDuration.intValue();
    }

    /**
     * Gets the slot duration value in percentage [0.01 .. 0.99]
     */
    public double getSlotDurationPercentage ()
    {
        // Dividing by 100.0 keeps the fraction. For example, 80 gives 0.8, whereas integer
        // division would give 0.
        return (getSlotDurationIntegerValue() / 100.0);
    }

    public String getSlotDuration()
    {
        return getSlotDurationResource().getValue();
    }

    protected Resource getSlotDurationResource()
    {
        return m_slotDuration;
    }

    private void setSlotDuration(Resource slotDuration)
    {
        m_slotDuration = slotDuration;
    }

    public String getSlotStartUri()
    {
        return getSlotStartResource().getUri();
    }

    public String getSlotStart()
    {
        return getSlotStartResource().getValue();
    }

    protected Resource getSlotStartResource()
    {
        return m_slotStart;
    }

    private void setSlotStart(Resource slotStart)
    {
        m_slotStart = slotStart;
    }

    public String getEnableUri()
    {
        return getEnableResource().getUri();
    }

    public String getEnable()
    {
        return getEnableResource().getValue();
    }

    protected BooleanResource getEnableResource()
    {
        return m_enable;
    }

    private void setEnable(BooleanResource enable)
    {
        m_enable = enable;
    }

    /**
     * Overloads the private setEnable(BooleanResource). This one changes the flag's value through
     * validation rather than replacing the resource.
     */
    public void setEnable(boolean aBoolean)
            throws ValidationException
    {
       applyResourceValueIfValid(getEnableResource(),
                                 String.valueOf(aBoolean));
    }

    public void setSlotStart(String aSlotStart)
            throws ValidationException
    {
       // String.valueOf leaves a non-null String unchanged, but passes null on as the text "null".
       applyResourceValueIfValid(getSlotStartResource(),
                                 String.valueOf(aSlotStart));
    }

    public void setFrameLength(String aFrameLength)
            throws ValidationException
    {
       applyResourceValueIfValid(getFrameLengthResource(),
                                 String.valueOf(aFrameLength));
    }

    public void setSlotDuration(String aSlotDuration)
            throws ValidationException
    {
       applyResourceValueIfValid(getSlotDurationResource(),
                                 String.valueOf(aSlotDuration));
    }
}
