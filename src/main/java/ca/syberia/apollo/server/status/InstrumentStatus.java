/*
 * Holds the retrieval status of one instrument as a map from channel field to ChannelStatus, plus
 * an optional free-text message, and converts it to and from RDF triples in a MetaBundle. Each
 * per-channel mutator looks up or lazily creates the channel's ChannelStatus and hands the
 * time-range work to it. addTriples writes a typed resource with an instrument-id part, one
 * numbered part per channel and at most one message part. load reads the same layout back, finding
 * parts by type. accept visits the instrument first and then each of its channels, so visitors see
 * a parent before its children.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InstrumentStatus implements WriteToRdf, Visitable
{
	private InstrumentId m_instrumentId;
	/**
	 * Keyed by each ChannelStatus's own channel field, so there is one entry per channel. Because
	 * it is a field initializer, the map exists before the loading constructor's body calls load.
	 */
	private final Map<NmxField, ChannelStatus> m_channels = new HashMap<NmxField, ChannelStatus>();
	/**
	 * Optional: null means addMessageTriples writes no message part.
	 */
	private String m_message;
	
	protected static NmxField getType()
	{
		return NMX_TYPE_PROJECT_STATUS_INSTRUMENT;
	}
	
	public InstrumentStatus(InstrumentId instrumentId)
	{
		setInstrumentId(instrumentId);
	}

	/**
	 * If load throws, the RdfException leaves the constructor, so the caller never receives a
	 * partly loaded instance.
	 */
	public InstrumentStatus(NmxField resource, MetaBundle bundle) throws RdfException
	{
		load(resource, bundle);
	}

	public void initializeStatusInfo(NmxField channel, TimeRange timespan)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		channelStatus.initializeStatusInfo(timespan);
	}

	public void addFailureSubRange(NmxField channel, TimeRange timespan, TimeRange failedRange)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		channelStatus.addFailureSubRange(timespan, failedRange);
	}

	public void removeFailureSubRange(NmxField channel, TimeRange timespan, TimeRange failedRange)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		channelStatus.removeFailureSubRange(timespan, failedRange);
	}

	public void addNotAvailableSubRange(NmxField channel, TimeRange timespan, TimeRange notAvailableRange)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		channelStatus.addNotAvailableSubRange(timespan, notAvailableRange);
	}

	public void removeNotAvailableSubRange(NmxField channel, TimeRange timespan, TimeRange notAvailableRange)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		channelStatus.removeNotAvailableSubRange(timespan, notAvailableRange);
	}

	public int getRetrievalCount(NmxField channel, TimeRange timespan)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		return channelStatus.getRetrievalCount(timespan);
	}

	public int incrementRetrievalCount(NmxField channel, TimeRange timespan)
	{
		ChannelStatus channelStatus = getChannelStatus(channel);
		return channelStatus.incrementRetrievalCount(timespan);
	}

	/**
	 * Creates and stores an empty ChannelStatus on first use. Even read-only calls such as
	 * getRetrievalCount therefore add a channel entry, and that entry then shows up in addTriples
	 * output, accept traversal and equals.
	 */
	protected ChannelStatus getChannelStatus(NmxField channel)
	{
		ChannelStatus result = m_channels.get(channel);
		if (result == null)
		{
			result = new ChannelStatus(channel);
			addChannelStatus(result);
		}
		return result;
	}

	private void addChannelStatus(ChannelStatus channelStatus)
	{
		// A second ChannelStatus for the same channel replaces the first, so duplicate channel
		// parts in a bundle leave only the last one loaded.
		m_channels.put(channelStatus.getChannel(), channelStatus);
	}
	
	public InstrumentId getInstrumentId()
	{
		return m_instrumentId;
	}

	private void setInstrumentId(InstrumentId instrumentId)
	{
		m_instrumentId = instrumentId;
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the map. Its order follows
	 * HashMap iteration and is not fixed.
	 */
	public List<ChannelStatus> getChannelStatusList()
	{
		return new ArrayList<ChannelStatus>(m_channels.values());
	}
	
	/**
	 * Unlike getChannelStatusList, this returns the live map, so code that edits it changes this
	 * instance.
	 */
	protected Map<NmxField, ChannelStatus> getChannelStatusMap()
	{
		return m_channels;
	}

	// Writes the triples for this instrument status instance into the given bundle.
	// Instrument status is identified by the given resource identifier.
	public void addTriples(NmxField resource, MetaBundle bundle)
	{
		// The type is written first, and load checks this same type before reading any part.
		bundle.setType(resource, getType());
		addInstrumentIdTriples(resource, bundle);
		addChannelStatusTriples(resource, bundle);
		addMessageTriples(resource, bundle);
	}

	protected void addInstrumentIdTriples(NmxField resource, MetaBundle bundle)
	{
		NmxField part = MultiField.get(resource, RESOURCE_PROJECT_STATUS_INSTRUMENT_ID);
		bundle.addPart(resource, part);
		bundle.setType(part, NMX_TYPE_PROJECT_STATUS_INSTRUMENT_ID);
		bundle.addTriple(new Triple(part, PredefinedTokens.RDF_VALUE, getInstrumentId(), false));
	}

	protected void addChannelStatusTriples(NmxField resource, MetaBundle bundle)
	{
		// Channels are numbered from 1 in map iteration order, so a channel's index can differ
		// between writes. loadChannelStatusTriples collects channel parts by type, not by index.
		int i = 1;
		for (ChannelStatus channelStatus : getChannelStatusList())
		{
			NmxField channelResID = MultiField.get(resource, RESOURCE_PROJECT_STATUS_CHANNEL, IntegerField.get(i));
			bundle.addPart(resource, channelResID);
			channelStatus.addTriples(channelResID, bundle);
			++i;
		}
	}

	protected void addMessageTriples(NmxField resource, MetaBundle bundle)
	{
		// Writing nothing for a null message keeps to the limit of one message part that
		// loadMessageTriples enforces.
		if (m_message != null)
		{
			NmxField messageID = MultiField.get(resource, RESOURCE_PROJECT_STATUS_MESSAGE);
			bundle.addPart(resource, messageID);
			bundle.setType(messageID, NMX_TYPE_PROJECT_STATUS_MESSAGE);
			bundle.addTriple(new Triple(messageID, PredefinedTokens.RDF_VALUE, (new NmxString(m_message)), true));
		}
	}

	// Reconstructs an instrument status instance identified by the given resource
	// and stored in the given bundle.
	public void load(NmxField resource, MetaBundle bundle) throws RdfException
	{
		bundle.checkType(resource, getType());
		loadInstrumentIdTriples(resource, bundle);
		loadChannelStatusTriples(resource, bundle);
		loadMessageTriples(resource, bundle);
	}

	private void loadInstrumentIdTriples(NmxField resource, MetaBundle bundle) throws MultipleValuesException
	{
		// Expects a single instrument-id part. The cast matches the InstrumentId value that
		// addInstrumentIdTriples stores as the part's RDF value.
		NmxField resID = bundle.getSinglePartOfType(resource, NMX_TYPE_PROJECT_STATUS_INSTRUMENT_ID);
		setInstrumentId((InstrumentId) bundle.getValue(resID));
	}

	private void loadChannelStatusTriples(NmxField resource, MetaBundle bundle) throws RdfException
	{
		List<?> channelIDList = bundle.getPartsOfType(resource, NMX_TYPE_PROJECT_STATUS_CHANNEL);
		for (Object aChannelIDList : channelIDList)
		{
			NmxField channelResID = (NmxField) aChannelIDList;
			// ChannelStatus rebuilds itself from its own part, and the channel it reports becomes
			// the map key.
			ChannelStatus channelStatus = new ChannelStatus(channelResID, bundle);
			addChannelStatus(channelStatus);
		}
	}

	private void loadMessageTriples(NmxField resource, MetaBundle bundle) throws MultipleValuesException
	{
		List<?> messageIdList = bundle.getPartsOfType(resource, NMX_TYPE_PROJECT_STATUS_MESSAGE);
		// Zero parts leaves m_message unchanged, which is null for an instance built by the
		// loading constructor. More than one part throws.
		if (messageIdList.size() == 0)
		{
			// No message
			return;
		}
		else if (messageIdList.size() > 1)
		{
			throw new MultipleValuesException("Instrument status resource had " + messageIdList.size()
					+ " message parts");
		}
		NmxField messageId = (NmxField) messageIdList.get(0);
		m_message = ((NmxString) bundle.getValue(messageId)).getString();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
			return true;

		if (!(other instanceof InstrumentStatus))
			return false;

		InstrumentStatus that = (InstrumentStatus) other;
		// The message is not compared. The channel maps are compared entry by entry using
		// ChannelStatus.equals.
		return that.getInstrumentId().equals(this.getInstrumentId()) && that.getChannelStatusMap().equals(this.getChannelStatusMap());
	}
	
	@Override
	public String toString()
	{
		return "InstrumentStatus: " + getInstrumentId().toString(); 
	}

	public void setMessage(String message)
	{
		m_message = message;
	}
	
	public String getMessage()
	{
		return m_message;
	}
	
	public void accept(ProjectStatusVisitor visitor)
	{
		visitor.visit(this);
		// Channels follow HashMap iteration order.
		for (ChannelStatus cs : m_channels.values())
			cs.accept(visitor);
	}
}
