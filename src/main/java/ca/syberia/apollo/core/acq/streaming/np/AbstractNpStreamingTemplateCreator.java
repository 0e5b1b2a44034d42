/*
 * Builds a streaming service's configuration template by registering stream-type flags, a channel
 * filter, a destination address and port, retransmission ordering settings, and throttle and
 * short-term-complete groups. The base class calls addMoreResources with a factory and asks for
 * the name and enable resources, and all three go through getResourceUri. Since every URI here
 * comes from that hook, one set of tokens can map to a different URI set in each subclass. Four
 * more hooks supply the address and port defaults and validators, and each is read as its resource
 * is built.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.configuration.ChannelPathListValidator;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteResourceOwner;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottleResourceOwner;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceTemplateCreator;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.validate.IntegerRangeValidator;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * Builds the configuration template for an NP streaming service. Subclasses choose the URI of each
 * resource, the default IP address and port, and the validators for both.
 */
public abstract class AbstractNpStreamingTemplateCreator extends AbstractTemplatedServiceTemplateCreator<ResourceOwnerFactoryApollo>
{
    /**
     * Being static, this one field is the default of every filter made by createChannelFilter,
     * including filters that other creators build with it.
     */
    public static final NmxField DEFAULT_STREAMING_CHANNEL_LIST = NmxFieldFactory.loadLiteral("*");

    /**
     * createChannelFilter sets this label on each filter it returns.
     */
    public static final NmxField LABEL_STREAMING_CHANNEL_LIST = NmxFieldFactory.loadLiteral( "Channel list");

    /**
     * createChannelFilter sets this as the comment on each filter it returns, together with the
     * label above.
     */
    public static final NmxField SEEDLINKCLIENT_CHANNEL_PATHLIST_COMMENT = NmxFieldFactory.loadLiteral(
            "Specify SCNL channels to stream; wildcards accepted." );

    /**
     * The arguments are handed straight to the base creator, and nothing else is set up here.
     */
    protected AbstractNpStreamingTemplateCreator( String description, NmxField creatorUri, NmxField creatorType )
    {
        super( description, creatorUri, creatorType );
    }

    /**
     * Every resource added here is named through this method, so the subclass sets the URI of each
     * one.
     */
    protected abstract NmxField getResourceUri( NmxField resourceName );

    /**
     * This becomes the IP address resource's default. It is not checked here against
     * getIpAddressValidator, so the subclass must keep the two consistent.
     */
    protected abstract NmxField getDefaultIpAddress();

    /**
     * The result is passed to the IpAddressResource constructor rather than set afterwards with
     * setValidator.
     */
    protected abstract IpAddressValidator getIpAddressValidator();

    /**
     * This is set as the port resource's default after the resource is built with
     * getPortValidator, so it should lie inside that validator's range.
     */
    protected abstract NmxField getDefaultPort();

    protected abstract IntegerRangeValidator getPortValidator();

    /**
     * Resources are registered in the order of these calls. Only the last two, the throttle and
     * short-term-complete groups, need the factory, and the rest are plain configurable resources.
     */
    @Override
    protected void addMoreResources( ResourceOwnerFactoryApollo factory )
    {
        addStreamTimeSeries();
        addStreamSubSampledTimeSeries();
        addStreamSohEnvironmental();
        addStreamSohSystem();
        addStreamTriggers();
        addStreamAlerts();
        addStreamRaw();
        addChannelFilter();
        addIpAddress();
        addPort();
        addReTxStrategy();
        addReTxRecentDataThreshold();
        addThrottle( factory );
        addShortTermComplete( factory );
    }

    /**
     * The name URI goes through the same subclass mapping as every other resource, and getNameType
     * gives it the label type.
     */
    @Override
    protected NmxField getNameResource()
    {
        return getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_NAME );
    }

    @Override
    protected NmxField getNameType()
    {
        return PredefinedTokens.NMX_TYPE_LABEL;
    }

    /**
     * The service-wide enable URI is separate from the seven per-stream flags added below.
     */
    @Override
    protected NmxField getEnableResource()
    {
        return getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE );
    }

    /**
     * Seismic time series is streamed by default.
     */
    private void addStreamTimeSeries()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_TIMESERIES_ENABLE,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_TIMESERIES, NmxBoolean.TRUE,
                    "Stream time series", "Stream times series (seismic) data, when enabled" );
    }

    /**
     * Of the seven stream flags, this is the only one whose default is FALSE, so subsampled data
     * stays off until enabled.
     */
    private void addStreamSubSampledTimeSeries()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_SUBSAMPLEDTIMESERIES_ENABLE,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SUBSAMPLEDTIMESERIES, NmxBoolean.FALSE,
                    "Stream subsampled time series",
                    "Stream subsampled times series (seismic) data, when enabled" );
    }

    /**
     * Its description lists voltages, temperature, external and sensor SOH, and timing.
     */
    private void addStreamSohEnvironmental()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE_SOH_ARM,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ARM, NmxBoolean.TRUE,
                    "Stream environmental SOH",
                    "Stream environmental SOH data, including voltages, temperature, external SOH, sensor SOH, and timing information, when enabled" );
    }

    private void addStreamSohSystem()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE_SOH_SYSTEM,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH_SYSTEM, NmxBoolean.TRUE,
                    "Stream system SOH", "Stream system SOH data, including Store and acquisition statistics, when enabled" );
    }

    /**
     * Its null comment gives the fallback text in addBoolean.
     */
    private void addStreamTriggers()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE_TRIGGERS,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_TRIGGERS, NmxBoolean.TRUE,
                    "Stream triggers", null );
    }

    /**
     * Its null comment makes addBoolean produce "Stream alerts, when enabled".
     */
    private void addStreamAlerts()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE_ALERTS,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_ALERTS, NmxBoolean.TRUE, "Stream alerts",
                    null );
    }

    private void addStreamRaw()
    {
        addBoolean( PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE_RAW,
                    PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_RAW, NmxBoolean.TRUE, "Stream raw data",
                    "Stream raw data from an external source, contained in NP packets" );
    }

    /**
     * A null comment falls back to the label plus ", when enabled". For example, "Stream triggers"
     * becomes "Stream triggers, when enabled".
     */
    private void addBoolean( NmxField resourceName, NmxField type, NmxBoolean defaultValue, String label,
                             String comment )
    {
        // Each call builds a new BooleanResource whose URI is mapped through getResourceUri. The
        // local name is reused for every flag, whatever its stream type.
        BooleanResource streamSohAll = new BooleanResource( getResourceUri( resourceName ), type, defaultValue );
        streamSohAll.setLabel( label );
        streamSohAll.setComment( comment == null ? label + ", when enabled" : comment );
        addConfigurableResource( streamSohAll );
    }

    private void addIpAddress()
    {
        // This is the only resource here whose validator goes into the constructor.
        IpAddressResource ipAddress = new IpAddressResource( getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_IPADDRESS ),
                                                             PredefinedTokens.NMX_TYPE_IPADDRESS,
                                                             getIpAddressValidator() );
        ipAddress.setLabel( NmxString.getLiteral( "IP Address" ) );
        ipAddress.setComment( NmxString.getLiteral( "The IP address to which the packets are to be sent." ) );
        // The default is set after the label and comment, before the resource is registered.
        ipAddress.setDefaultValue( getDefaultIpAddress() );
        addConfigurableResource( ipAddress );
    }

    private void addPort()
    {
        // The allowed port range and the default port both come from the subclass.
        ConfigResource portNumber = new ConfigResource( getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_PORTNUMBER ),
                                                        PredefinedTokens.NMX_TYPE_NETWORK_PORT,
                                                        getPortValidator(), true,
                                                        new Label( NmxString.getLiteral( "Port number" ) ),
                                                        NmxSchema.DATATYPE_INTEGER );
        // The port's label was passed to the constructor, so only the comment is set here.
        portNumber.setComment( NmxString.getLiteral( "The port number to send the packets to." ) );
        portNumber.setDefaultValue( getDefaultPort() );
        addConfigurableResource( portNumber );
    }

    private void addReTxStrategy()
    {
        // This is the only ConfigResource here built with false as its third argument. The port,
        // threshold and channel filter pass true.
        ConfigResource retxStrategy = new ConfigResource( getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_RETX_STRATEGY ),
                                                          PredefinedTokens.NMX_TYPE_STREAMINGDATA_RETX_STRATEGY,
                                                          false,
                                                          new Label( "ReTx strategy" ) );
        retxStrategy.setComment( "Determines what order ReTx requests will be processed" );
        // A new ValidValuesList is built for each call, so each template gets its own validator.
        retxStrategy.setValidator( getReTxStrategyValidator() );
        // This default is one of the two values getReTxStrategyValidator accepts. If the two drift
        // apart, the default no longer validates.
        retxStrategy.setDefaultValue( PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_ORDEREDSHORTERMCOMPLETE );
        addConfigurableResource( retxStrategy );
    }

    private void addReTxRecentDataThreshold()
    {
        // This threshold is registered right after the strategy and refines how the ordered
        // strategy behaves.
        ConfigResource shortTermCompleteThreshold = new ConfigResource(
                getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_RETX_SHORTTERMCOMPLETE_THRESHOLD ),
                PredefinedTokens.NMX_TYPE_STREAMINGDATA_RETX_SHORTTERMCOMPLETE_THRESHOLD,
                true,
                new Label( "ReTx recent data threshold" ) );
        // This only matters when the strategy is the ordered short-term-complete one.
        shortTermCompleteThreshold.setComment(
                "If \"Oldest Data First\" is selected, determines how recent a ReTx must be to be processed before oldest data requests. This is useful in conjuction with Short Term Complete at the receiver" );
        // The value is in minutes. The default of 5 must stay inside the validator's 0 to 1440
        // range.
        shortTermCompleteThreshold.setUnits( PredefinedTokens.NMX_UNIT_MINUTES );
        // A default of 5 minutes passes the 0 to 1440 range check set on the next line.
        shortTermCompleteThreshold.setDefaultValue( NmxNumber.get( 5L ) );
        shortTermCompleteThreshold.setValidator( getReTxRecentDataThresholdValidator() );
        addConfigurableResource( shortTermCompleteThreshold );
    }

    /**
     * A new validator is made for each call. Its identity joins the threshold resource token and
     * the validator suffix through MultiField.
     */
    private RangeValidator getReTxRecentDataThresholdValidator()
    {
        // 24 * 60 = 1440 minutes, so the threshold can be at most one day. Zero is allowed.
        RangeValidator validator = new RangeValidator( MultiField.get(
                PredefinedTokens.RESOURCE_STREAMINGDATA_RETX_SHORTTERMCOMPLETE_THRESHOLD, PredefinedTokens.SUFFIX_VALIDATOR ),
                                                       0, 24 * 60 );
        // Both bounds are inclusive as passed, 0 and 1440, the same values the threshold comment
        // relies on.
        return validator;
    }

    /**
     * Like the threshold validator, it is keyed on its resource token plus the validator suffix.
     */
    private ValidValuesList getReTxStrategyValidator()
    {
        // Only these two strategies are accepted. A new strategy token must be added here as well.
        ValidValuesList validator = new ValidValuesList( MultiField.get(
                PredefinedTokens.RESOURCE_STREAMINGDATA_RETX_STRATEGY, PredefinedTokens.SUFFIX_VALIDATOR ) );
        // This first value is also the default set in addReTxStrategy.
        validator.addValue( PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_ORDEREDSHORTERMCOMPLETE );
        // First-come-first-served is the other accepted choice.
        validator.addValue( PredefinedTokens.NMX_STREAMINGDATA_RETX_STRATEGY_FIRSTCOMEFIRSTSERVED );
        return validator;
    }

    /**
     * The parameter is the general ResourceOwnerFactory, and addMoreResources passes its Apollo
     * factory here.
     */
    private void addThrottle( ResourceOwnerFactory factory )
    {
        // The throttle group takes three URIs: the group itself, its enable flag and its maximum
        // bit rate.
        ThrottleResourceOwner throttleTemplateCreator = new ThrottleResourceOwner(
                getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE ),
                getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE_ENABLE ), getResourceUri(
                PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE_MAXBITRATE ) );
        // The owner is initialised with the factory before it is registered as a group.
        throttleTemplateCreator.init( factory );
        // Once registered as a group, the throttle's resources belong to the owner rather than to
        // this creator's configurable list.
        addResourceGroup( throttleTemplateCreator );
    }

    /**
     * The owner comes from a static create method that takes the factory directly, so it needs no
     * separate init call as the throttle does.
     */
    private void addShortTermComplete( ResourceOwnerFactory factory )
    {
        // The short-term-complete group is keyed on the streaming data resource URI rather than on
        // a token of its own.
        addResourceGroup( ShortTermCompleteResourceOwner.create(
                getResourceUri( PredefinedTokens.RESOURCE_STREAMINGDATA ), factory ) );
    }

    /**
     * Only the URI depends on the subclass. The validator, default, label and comment come from
     * the shared static builder.
     */
    private void addChannelFilter()
    {
        addConfigurableResource(
                createChannelFilter( getResourceUri( PredefinedTokens.RESOURCE_STREAMING_FILTERED_SCNLLIST ) ) );
    }

    /**
     * This is public and static so that other creators get the same filter, default, label and
     * comment. The default "*" is a wildcard that selects every channel.
     */
    public static ConfigResource createChannelFilter( NmxField resourceName )
    {
        // The caller supplies the URI as is, so other creators can place the filter under their
        // own resource name.
        ConfigResource resource = new ConfigResource( resourceName,
                                                      PredefinedTokens.NMX_TYPE_STREAMING_FILTERED_SCNLLIST, true );
        // The validator is keyed on the SCNL list validator token, and its accepted paths follow
        // the SCNL form named in the comment.
        resource.setValidator( new ChannelPathListValidator( PredefinedTokens.RESOURCE_VALIDATOR_SCNLLIST ) );
        resource.setDefaultValue( DEFAULT_STREAMING_CHANNEL_LIST );
        resource.setLabel( LABEL_STREAMING_CHANNEL_LIST );
        resource.setComment( SEEDLINKCLIENT_CHANNEL_PATHLIST_COMMENT );
        // The resource is returned without being registered, so the caller must add it, as
        // addChannelFilter does.
        return resource;
    }
}
