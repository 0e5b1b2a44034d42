/*
 * Template for raw-data TCP receivers. On top of the shared address, port and timeout resources it
 * adds a raw data type, limited to BINEX data, and a channel index in the user range 2001 to 2099.
 * create builds the template and calls init with the factory. The shared resources are added first
 * because super.addMoreResources runs before the two extra ones.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class RawTcpReceiverTemplateCreator extends AbstractTcpReceiverTemplateCreator
{
    /**
     * User channel indexes run from 2001 through 2099, giving 99 values; the same bounds feed the
     * comment text and the range validator.
     */
    public static final int MIN_USER_CHANNEL_INDEX = 2001;
    private static final int MAX_USER_CHANNEL_INDEX = 2099;
    
    private static final NmxString CHANNEL_INDEX_LABEL = NmxString.getLiteral("Channel index");
    
    /**
     * Built from the two constants so the text stays in step with the validator bounds.
     */
    private static final NmxString CHANNEL_INDEX_COMMENT = NmxString.getLiteral("Channel index for the raw data, between " +
            MIN_USER_CHANNEL_INDEX + " and " + MAX_USER_CHANNEL_INDEX + " inclusive");

	
	private static final NmxString RAW_DATA_COMMENT = NmxString.getLiteral("Type type of raw data to expect");
	private static final NmxString RAW_TYPE_LABEL = NmxString.getLiteral("Raw data type");

	/**
	 * Identifier of this template, passed to the base constructor together with the TCP receiver
	 * type.
	 */
	public static final NmxField RESOURCE_TCP_RECEIVER = NmxFieldFactory.loadResource("tcpReceiver");	
	
	/**
	 * Default server port for new receivers, returned by getDefaultTcpReceiverServerPortNumber.
	 */
	protected static final NmxField DEFAULT_TCP_RECEIVER_PORT_NUMBER = NmxNumber.get(5018L);
	

    /**
     * New receivers start at the lowest user index, 2001; two indexed receivers both left at this
     * default would be reported by TcpReceiverConfigRule as already taken.
     */
    private static final NmxField DEFAULT_CHANNEL_INDEX = NmxNumber.get(MIN_USER_CHANNEL_INDEX);

    public static RawTcpReceiverTemplateCreator create(final ResourceOwnerFactory factory)
	{
		RawTcpReceiverTemplateCreator owner = new RawTcpReceiverTemplateCreator();

		owner.init(true, factory);

		return owner;
	}
	
	
	protected RawTcpReceiverTemplateCreator()
	{
		super("Raw data TCP Receiver", RESOURCE_TCP_RECEIVER, PredefinedTokens.NMX_TYPE_TCPRECEIVER);
	}
	
	
	protected NmxField getDefaultTcpReceiverServerPortNumber()
	{
		return DEFAULT_TCP_RECEIVER_PORT_NUMBER;	
	}
	
	protected NmxField getTcpReceiverIpaddressType()
	{
		return PredefinedTokens.NMX_TYPE_IPADDRESS;   
	}
	
	
	protected NmxField getTcpReceiverPortType()
	{
		return PredefinedTokens.NMX_TYPE_NETWORK_PORT;   
	}
	
	protected NmxField getResourceTcpReceiverServerIpAddress()
	{
		return PredefinedTokens.RESOURCE_TCPRECEIVER_SERVERIPADDRESS;
	}
	
	protected NmxField getResourceTcpReceiverServerPort()
	{
		return PredefinedTokens.RESOURCE_TCPRECEIVER_SERVERPORTNUMBER;
	}
	
	@Override
	protected NmxField getNameType()
	{
		return PredefinedTokens.NMX_TYPE_LABEL;
	}
	
	protected NmxField getResourceTcpReceiverSocketTimeout()
	{
		return PredefinedTokens.RESOURCE_TCPRECEIVER_SOCKETTIMEOUT;
	}

	protected NmxField getTcpReceiverSocketTimeoutType()
	{
		return PredefinedTokens.NMX_TYPE_TCPRECEIVERSOCKETTIMEOUT;
	}
	
	
	protected NmxField getResourceRawDataStreamingType()
	{
		return PredefinedTokens.NMX_TYPE_RAWDATA_TYPE;
	}
	
	protected NmxField getRawDataStreamingTypeType()
	{
		return PredefinedTokens.NMX_TYPE_RAWDATA_TYPE;
	}
	
	protected NmxField getLocationAndChannelPathType()
	{
		return PredefinedTokens.NMX_TYPE_RAWDATA_LOCATIONANDCHANNELPATH;
	}
	
	protected NmxField getResourceLocationAndChannelPath()
	{
		return PredefinedTokens.RESOURCE_RAWDATA_LOCATIONANDCHANNELPATH;
	}


	
	private NmxField getResourceChannelIndex()
	{
		return PredefinedTokens.RESOURCE_RAWDATA_CHANNELINDEX;
	}


	private NmxField getChannelIndexType()
	{
		return PredefinedTokens.NMX_TYPE_RAWDATA_CHANNELINDEX;
	}



	@Override
    protected void addMoreResources(ResourceOwnerFactory factory)
	{
		// Adds the shared address, port and timeout resources before the raw data type and channel
		// index.
		super.addMoreResources(factory);

		addRawDataType();
		addChannelIndex();
	}
	

	protected void addRawDataType()
	{
		// Only the BINEX data value is listed, and it is also the default set below, so the
		// default passes this validator.
		ValidValuesList validator = new ValidValuesList(MultiField.get(getResourceRawDataStreamingType(), PredefinedTokens.SUFFIX_VALIDATOR));
		validator.addValue(PredefinedTokens.NMX_BINEX_DATA);

		ConfigResource rawDataType = new ConfigResource(getResourceRawDataStreamingType(), getRawDataStreamingTypeType(), false, new Label(RAW_TYPE_LABEL));
		rawDataType.setComment(RAW_DATA_COMMENT);
		rawDataType.setValidator(validator);
		rawDataType.setDefaultValue(PredefinedTokens.NMX_BINEX_DATA);
		
		addConfigurableResource(rawDataType);
	}


	protected void addChannelIndex()
	{
	    // The channel index is labelled after construction, unlike the raw data type, which
	    // receives its label in the constructor.
	    ConfigResource channelIndex = new ConfigResource(getResourceChannelIndex(), getChannelIndexType(), true);
	    channelIndex.setLabel(CHANNEL_INDEX_LABEL);
	    channelIndex.setComment(CHANNEL_INDEX_COMMENT);
	    
	    //build range validator
	    NmxField validatorUri = MultiField.get(getResourceChannelIndex(), PredefinedTokens.SUFFIX_VALIDATOR);
	    // Given the same bounds as CHANNEL_INDEX_COMMENT, so a value such as 2100 falls outside
	    // the stated range.
	    RangeValidator validator = new RangeValidator(validatorUri, MIN_USER_CHANNEL_INDEX, MAX_USER_CHANNEL_INDEX);
	    
	    channelIndex.setValidator(validator);
	    channelIndex.setDefaultValue(DEFAULT_CHANNEL_INDEX);
	    
	    addConfigurableResource(channelIndex);
	}


}
