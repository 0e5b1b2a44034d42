/*
 * Exposes streaming-destination settings as configurable resources placed under the communications
 * display group: two IP address and port pairs, a throughput cap, and two boolean flags that turn
 * time-series and SOH packet streaming on or off. One instance is created through createInstance.
 * The base class drives it through addResources, accept and initialize. After each accept or
 * initialize, fixRunningModeStreamingConflict turns off and locks any enabled flag while
 * MissionControl reports buffered mode. As a StatusServlet running-mode observer, the class makes
 * both flags changeable again when communication mode is entered. Values are stored as strings,
 * which the getters parse.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.apollo.MissionControl;
import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.servlet.StatusServlet;
import ca.syberia.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer only to receive running-mode tokens, which the constructor registers for
 * through StatusServlet.
 */
public class StreamingDataResourceOwner
        extends ApolloResourceOwner
        implements Observer
{
    /**
     * Must be called exactly once. A second call logs an error and throws IllegalStateException,
     * and this class offers no way to clear the stored instance.
     */
    public static void createInstance()
    {
        if (StreamingDataResourceOwner.instance() == null) {
            instance = new StreamingDataResourceOwner(DATA_STREAMING_LABEL);
        }
        else {
            Log.error(
                "StreamingDataResourceOwner",
                1,
                "Can not create a second instance of StreamingDataResourceOwner");

            throw new IllegalStateException(
                "Can not create a second instance of StreamingDataResourceOwner");
        }
    }
    public static StreamingDataResourceOwner instance()
    {
        return instance;
    }

    /**
     * Registration happens here, so running-mode notifications can only arrive once an instance
     * exists.
     */
    private StreamingDataResourceOwner(String label)
    {
        super(new Resource(getUri()), label);

        StatusServlet.addRunningModeChangeObserver(this);
    }

    private static String getUri()
    {
        return "/streamingData";
    }

    /**
     * The display group is attached first, then the resources are registered through
     * addConfigurableResource in this order.
     */
    protected void addResources()
    {
        addDisplayGroup();
        addStreamTimeSeries();
        addStreamSoh();
        addIpAddress();
        addPort();
        addIpAddress2();
        addPort2();
        addThroughput();
    }

    /**
     * Lazily created and cached, so every caller shares the same display-group Resource.
     */
    protected Resource getDisplayGroup()
    {
        if (m_displayGroup == null) {
            m_displayGroup = new Resource(m_displayGroupResourceUri,
                                          DATA_STREAMING_LABEL);
        }

        return m_displayGroup;
    }

    /**
     * Null means no root display group of its own. The group is nested under the communications
     * group by addDisplayGroup instead.
     */
    protected Resource getOwnerRootDisplayGroup()
    {
        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored string is not a decimal integer.
     */
    public int getPortNumber()
    {
        return Integer.parseInt(m_portNumber.getValue());
    }

    /**
     * Writes the flag directly, without applyResourceValueIfValid, so no ValidationException can
     * result.
     */
    public void setStreamTimeSeries (boolean isStreaming)
    {
        m_streamTimeSeries.setBooleanValue(isStreaming);

        // since the BooleanResource won't send an event on this,
        // update the change handlers manually
        this.resourceValueChanged(m_streamTimeSeries.getUri());
    }

    /**
     * Sets the port to be used when streaming data, as well as the SOH
     * If the port number is invalid, it will not be used, and a ValidationException
     * will be thrown.
     * @param portNumber the port number to use for this configuration
     * @see getPortNumber()
     */
    public void setPortNumber(int portNumber)
    throws ValidationException
    {
        // The int is turned into its decimal text, for example 32004 becomes "32004", and
        // validated as a string by the base class.
        applyResourceValueIfValid(m_portNumber,
                                  String.valueOf(portNumber));
    }

    public int getThroughput()
    {
        return Integer.parseInt(m_throughput.getValue());
    }

    public void setThroughput(int throughput)
            throws ValidationException
    {
        applyResourceValueIfValid(m_throughput,
                                  String.valueOf(throughput));
    }

    public String getIpAddress()
    {
        return m_ipAddress.getValue();
    }

    public String getIpAddress2()
    {
        return m_ipAddress2.getValue();
    }

    public int getPortNumber2()
    {
        return Integer.parseInt(m_portNumber2.getValue());
    }

    public void setIpAddress(String ipAddress)
            throws ValidationException
    {
        applyResourceValueIfValid(m_ipAddress,
                                  ipAddress);
    }

    public void setIpAddress2(String ipAddress)
            throws ValidationException
    {
        applyResourceValueIfValid(m_ipAddress2,
                                  ipAddress);
    }


    /**
     * True when either packet type is enabled, so a caller can test for any streaming with one
     * call.
     */
    public boolean isStreamingNPPackets()
    {
        return (isStreamingTimeSeries() || isStreamingSoh());
    }

    public boolean isStreamingTimeSeries()
    {
        // Boolean.valueOf(String) yields true only for "true" in any letter case; any other text,
        // including null, reads as false.
        return Boolean.valueOf(m_streamTimeSeries.getValue()).booleanValue();
    }

    public boolean isStreamingSoh()
    {
        return Boolean.valueOf(m_streamSoh.getValue()).booleanValue();
    }

    /**
     * If the new running mode is going to COMMUNICATION mode, then allow streaming again
     */
    private void runningModeChanged(Token newMode)
    {
        try {
            // Only entering communication mode acts here. Flags keep their current (possibly
            // false) values; they only become editable again, and change handlers are told of
            // each. Locking in buffered mode happens in fixRunningModeStreamingConflict, not here.
            if (PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION.equals(newMode))
            {
                m_streamTimeSeries.setisChangeable(true);

                this.resourceValueChanged(m_streamTimeSeries.getUri());

                m_streamSoh.setisChangeable(true);

                this.resourceValueChanged(m_streamSoh.getUri());
            }
        }
        catch (Exception e) {
            // The failure is logged with the mode and not rethrown, so the notifying observable is
            // not interrupted.
            Log.error(this,
                      192,
                      "Could not change packet streaming for new running mode " + newMode);
        }
    }

    /**
     * If the current running mode is BUFFERED, then change this resource owner's
     * enabled streaming resources to not writable and set their value to false
     */
    protected boolean fixRunningModeStreamingConflict()
    {
        boolean result = false;

        // The running mode must be non-null, because equals is called on it.
        if (MissionControl.instance().getRunningMode().equals(PredefinedTokens.NMX_STATUS_RUNNING_MODE_BUFFERED))
        {
            // Only flags currently true are turned off and locked, so the result is true only if
            // something actually changed. A flag already false keeps its changeable state, and
            // turning it on later is undone at the next accept.
            if (m_streamTimeSeries.getBooleanValue()) {
                setStreamingFalseAndDisable(m_streamTimeSeries);
                result = true;
            }

            if (m_streamSoh.getBooleanValue()) {
                setStreamingFalseAndDisable(m_streamSoh);
                result = true;
            }
        }

        return result;
    }

    private void setStreamingFalseAndDisable(BooleanResource enable)
    {
        // The value is cleared before locking. The manual notification is still needed because the
        // value change alone fires no handlers.
        enable.setFalse();
        enable.setisChangeable(false);

        // If you don't manually trigger this method, the EnableableResource
        // will not trigger all the event handlers
        this.resourceValueChanged(enable.getUri());
    }

    protected void accept(TurtleTriplesBundle rdf,
                          List                messages)
            throws Exception
    {
        // The base accept runs first, so the conflict check sees the values just received rather
        // than the old ones.
        super.accept(rdf, messages);

        if (this.fixRunningModeStreamingConflict()) {
            ConfigResponse response =
                    new ConfigResponse(ConfigResponse.WARNING,
                                       DATA_STREAMING_LABEL,
                                       "Streaming is disabled while in buffered mode");

            // Reported to the caller as a warning, not an error, so the accepted configuration
            // still stands with streaming forced off.
            messages.add(response);
        }
    }

    protected void initialize(TurtleTriplesBundle rdf)
            throws Exception
    {
        // Applies the same buffered-mode rule at startup, but logs a warning instead of returning
        // a message.
        super.initialize(rdf);

        if (this.fixRunningModeStreamingConflict()) {
            Log.warning(this,
                        111,
                        "Setting streaming to false during initialized " +
                        "because running in Buffered mode");
        }
    }

    private void addDisplayGroup()
    {
        // CommunicationsResourceOwner must already have been created, or instance() returns null
        // and this call fails.
        addChildDisplayGroup(CommunicationsResourceOwner.instance().getDisplayGroup(),
                             getDisplayGroup());
    }

    private void addIpAddress()
    {
        try {
            // The field is assigned before validation. If the default is rejected, the field stays
            // set but the resource is never registered, and only an error is logged.
            m_ipAddress = new IpAddressResource("/streamingData/ipAddress");
            m_ipAddress.setValueIfValid(DEFAULT_IP_ADDRESS);
            m_ipAddress.setLabel("IP Address");
            m_ipAddress.setComment("The ip address to send the packets to.");

            addConfigurableResource(m_ipAddress);
        } catch (ValidationException e)
        {
            Log.error(this, 193,
                      "Default value for ip address is not valid: " + DEFAULT_IP_ADDRESS);
        }
    }

    private void addPort()
    {
        try {
            m_portNumber = new Resource("/streamingData/portNumber");

            m_portNumber.setValueIfValid(DEFAULT_PORT_NUMBER);
            m_portNumber.setLabel("Port #");
            m_portNumber.setComment("The port number to send the packets to.");

            addConfigurableResource(m_portNumber);
        } catch (ValidationException e)
        {
            Log.error(this, 194,
                      "Default value for port number is not valid: " + DEFAULT_PORT_NUMBER);
        }
    }

    private void addIpAddress2()
    {
        try {
            m_ipAddress2 = new IpAddressResource("/streamingData/ipAddress2");
            // Defaults to loopback. The resource comment tells users that this value disables the
            // second destination, but nothing in this class checks for it.
            m_ipAddress2.setValueIfValid("127.0.0.1");
            m_ipAddress2.setLabel("Second IP Address");
            m_ipAddress2.setComment("Set to 127.0.0.1 to disable.  Port, Throughput, and Stream SOH are the same as the first address.");

            addConfigurableResource(m_ipAddress2);
        } catch (ValidationException e)
        {
            Log.error(this, 193,
                      "Default value for ip address is not valid: " + DEFAULT_IP_ADDRESS);
        }
    }

    private void addPort2()
    {
        try {
            m_portNumber2 = new Resource("/streamingData/portNumber2");

            m_portNumber2.setValueIfValid(DEFAULT_PORT_NUMBER);
            m_portNumber2.setLabel("Second Port #");
            m_portNumber2.setComment("The port number to send the packets to.");

            addConfigurableResource(m_portNumber2);
        } catch (ValidationException e)
        {
            Log.error(this, 194,
                      "Default value for port number is not valid: " + DEFAULT_PORT_NUMBER);
        }
    }


    private void addThroughput()
    {
        try {
            m_throughput = new Resource("/streamingData/throughput");

            // Defaults to "0", which the resource comment presents as unlimited. Units are bits
            // per second.
            m_throughput.setValueIfValid(DEFAULT_THROUGHPUT);
            m_throughput.setUnits("http://nmx.ca/05/units/bps");
            m_throughput.setLabel("Maximum Throughput");
            m_throughput.setComment("The maximum bits per second to send to " +
                                    "this destination (0 for unlimited)");

            addConfigurableResource(m_throughput);
        } catch (ValidationException e) {
            Log.error(this, 194,
                      "Default value for throughput is not valid: " + DEFAULT_THROUGHPUT);
        }
    }

    private void addStreamTimeSeries()
    {
        // No validation call here, so no try block is needed. Both streaming flags start false, so
        // nothing streams until a flag is enabled.
        m_streamTimeSeries = new BooleanResource("/streamingData/streamNPPackets");

        m_streamTimeSeries.setFalse();
        m_streamTimeSeries.setLabel(STREAM_TIME_SERIES_LABEL);
        m_streamTimeSeries.setComment("Stream Time Series Packets " +
                                      "to the given ip address and port number.");

        addConfigurableResource(m_streamTimeSeries);
    }

    private void addStreamSoh()
    {
        m_streamSoh = new BooleanResource("/streamingData/streamSoh");

        m_streamSoh.setFalse();
        m_streamSoh.setLabel(STREAM_SOH_LABEL);
        m_streamSoh.setComment("Stream SOH Packets to the given " +
                               "ip address and port number. " +
                               "Enabling this increases bandwidth usage.");

        addConfigurableResource(m_streamSoh);
    }

    /**
     * The cast happens outside runningModeChanged's try block, so a non-Token argument throws
     * ClassCastException to the notifier.
     */
    public void update(Observable observable, Object changedObject)
    {
        runningModeChanged((Token) changedObject);
    }

    /**
     * Used as the owner label, the display-group label and the source of the buffered-mode
     * warning.
     */
    private static final String DATA_STREAMING_LABEL  = "NP Data Streaming";

    private static final String DEFAULT_IP_ADDRESS    = "127.0.0.1";
    private IpAddressResource m_ipAddress;
    private IpAddressResource m_ipAddress2;

    /**
     * The default text for both port resources.
     */
    private static final String DEFAULT_PORT_NUMBER   = "32004";
    private Resource m_portNumber;
    private Resource m_portNumber2;

    private static final String DEFAULT_THROUGHPUT    = "0";
    private Resource m_throughput;

    private static final String STREAM_TIME_SERIES_LABEL = "Stream Time Series";
    private BooleanResource m_streamTimeSeries;

    private static final String STREAM_SOH_LABEL = "Stream SOH";
    private BooleanResource m_streamSoh;

    /**
     * URI of the lazily created display group returned by getDisplayGroup.
     */
    private static final String m_displayGroupResourceUri = "/display/default/StreamingDataGroup";
    private Resource m_displayGroup;

    /**
     * Null until createInstance runs.
     */
    private static StreamingDataResourceOwner instance;
}
