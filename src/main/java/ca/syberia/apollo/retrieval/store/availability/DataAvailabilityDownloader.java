/*
 * Downloads, over the network, which time ranges a target instrument holds for a list of channels.
 * makeUrl builds an availability query that asks for BRDF time ranges for the channels, and the
 * inherited download fetches it. processAvailabilityTriples then maps each channel to the ranges
 * listed under its band. Results are kept in a channel-keyed map that later lookups through
 * getDataAvailability reuse, and the optional start and end bounds are kept between calls.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.store.AbstractNetworkApolloDownloader;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.util.DateFormats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAvailabilityDownloader extends AbstractNetworkApolloDownloader
{
    private List<NmxField> m_channels;
    private long m_start = 0l;
    private long m_end = 0l;

    /**
     * Cache of the last download, cleared and refilled on each processing pass.
     */
    private final Map<NmxField, LongRangeList<TimeRange>> m_dataAvailability = new HashMap <NmxField, LongRangeList<TimeRange>> ();

    public DataAvailabilityDownloader(NetworkInstrument networkInstrument, List<NmxField> chanUris) throws ValidationException {
        setTargetInstrument(networkInstrument);
        setChannels(chanUris);
    }

    public Map<NmxField, LongRangeList<TimeRange>> downloadDataAvailability() throws MultipleValuesException {
        final RdfModel triples = download();
        processAvailabilityTriples(triples);
        // The map is copied so callers cannot add or remove entries in the cache, though the range
        // lists inside it are the same objects.
        return new HashMap<NmxField, LongRangeList<TimeRange>>(m_dataAvailability);
    }
    
    protected String makeUrl(){
    	// With no channels, no URL is built and an empty string is returned.
    	if(getChannels().size() == 0) return "";
        String str = "http://" + getIpAddress() + "/retrieval/availability/?"; 
        
        str += "returnFormat=BRDF";

        // bands
        str+= "&bandIndex=";
        boolean notFirst = false;
        for (NmxField chanUri : getChannels()) {
            if (notFirst) {
                str += ",";
            }
            str += chanUri.toString();
            notFirst = true;
        }
        if (str.trim().endsWith(",")) {
            str = str.substring(0, str.length() - 2);
        }
        
        //return just the time ranges, not packets
        str += "&returnType=timeRange";

        //times
        if (getStart() > 0) {
            // A bound is only added when it is positive; zero, the default, leaves the query open
            // at that end.
            final String start = getFormattedTime(getStart());
            str += "&startTime=" + start;
        }
        if (getEnd() > 0) {
            final String end = getFormattedTime(getEnd());
            str += "&endTime=" + end;
        }
        return str;
    }

    // time is in nanoseconds, the formatter takes milliseconds
    private String getFormattedTime(long time) {
        // For example, 1,500,000,000 ns becomes 1500 ms before formatting.
        return DateFormats.getISO8601NoZone().format(time / 1000000L);
    }


    @SuppressWarnings("unchecked")
    private void processAvailabilityTriples(RdfModel triples) throws MultipleValuesException {
        m_dataAvailability.clear();
        final NmxRdfModel bundle = RdfModelFactory.loadNmxRdfModel(triples);
        
        // Each channel gets the ranges of its band, so two channels on one band receive the same
        // ranges.
        for(NmxField channel : getChannels()){
            final BandId bandId = DataAvailabilityHelper.getBandForChannel(channel);
            final Collection<NmxField> ranges = bundle.getParts(bandId.toField());
            
            for (NmxField range : ranges) {
                // Range bounds are read from the raw triples and cast to NmxNumber; the start is
                // inclusive and the end exclusive.
                final NmxNumber start = (NmxNumber)triples.getObjectWithSubjectPredicate(range, PredefinedTokens.NMX_TERMS_START_INCLUSIVE);
                final NmxNumber end = (NmxNumber)triples.getObjectWithSubjectPredicate(range, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE);

                LongRangeList<TimeRange> rangeList = getRangeListForChannel(channel);
                final TimeRange timeRange = new InclusiveExclusiveTimeRange(start.longValue(), end.longValue());
                rangeList.add(timeRange);
            }
        }
    }

    private LongRangeList<TimeRange> getRangeListForChannel(NmxField channel) {
        LongRangeList<TimeRange> list = m_dataAvailability.get(channel);
        if (list == null) {
            list = new LongRangeList<TimeRange>();
            m_dataAvailability.put(channel, list);
        }
        return list;
    }

    public Map<NmxField, LongRangeList<TimeRange>> downloadDataAvailability(long start, long end) throws MultipleValuesException {
        // The bounds stay set, so later no-argument downloads reuse them.
        setStart(start);
        setEnd(end);
        return downloadDataAvailability();
    }

    public LongRangeList<TimeRange> getDataAvailability(NmxField channel) throws MultipleValuesException
    {
        // A cached list is returned as is. Otherwise a full download refreshes the cache, and a
        // new list built from the channel's entry is returned.
        if ((m_dataAvailability != null) && m_dataAvailability.containsKey(channel)) {
            return m_dataAvailability.get(channel);
        }
        // return a copy
        downloadDataAvailability();

        return new LongRangeList<TimeRange>(m_dataAvailability.get(channel));
    }

  private void setStart(long start) {
    m_start = start;
  }

  public long getStart() {
    return m_start;
  }

  private void setEnd(long end) {
    m_end = end;
  }

  public long getEnd() {
    return m_end;
  }

  private void setChannels(List<NmxField> chanUris) {
    // A null list becomes an empty one, so makeUrl returns an empty string rather than failing.
    if (chanUris == null) m_channels = new ArrayList<NmxField>();
    else m_channels = chanUris;
  }

  private List<NmxField> getChannels() {
    return m_channels;
  }
}
