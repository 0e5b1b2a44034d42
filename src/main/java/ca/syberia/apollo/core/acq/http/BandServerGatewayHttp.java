/*
 * Fetches packets from a band server over HTTP, passes each received data block to the acquisition
 * manager, and reports the server's oldest packet time. requestPackets builds a query URL from the
 * request's band and its time and sequence bounds, then issues a GET. When the response is OK, it
 * wraps the body in an NpDataBlock and records how many packets processDataBlock reports.
 * Connection and unknown-host failures are logged and return null, and the HTTP client is ended in
 * every case. getOldestPacketTime queries the server only while the stored time still holds its
 * initial value, and it keeps the stored time whenever the server reports an older one. Equality
 * and hashing go by the gateway URL.
 */
package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.HttpGateway;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataBlockProcessResponse;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.net.NetUtils;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.rdf.RdfModel;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.Url;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.HttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * Gateway for acquisition over HTTP connections
 * 
 * Not thread safe.
 */
public class BandServerGatewayHttp
    extends HttpGateway
    implements BandServerGateway
{
    // relative URLs and query parameters for requests to the band server
    private static final String OLDEST_PACKET_TIME_RELATIVE_URL = "status/oldestPacketTime";
    private static final String DATA_REQUEST_URL = "data";
    private static final String DATA_REQUEST_BAND_NAME = "BandName";
    private static final String DATA_REQUEST_BAND_NAME_STRING = "BandNameString";
    private static final String DATA_REQUEST_START_TIME_PARAM = "StartTime";
    private static final String DATA_REQUEST_END_TIME_PARAM = "EndTime";
    private static final String DATA_REQUEST_START_SEQNO_PARAM = "StartSeqNo";
    private static final String DATA_REQUEST_END_SEQNO_PARAM = "EndSeqNo";

    /**
     * Receives every data block read by requestPackets, together with the band server it came
     * from.
     */
    private final DataAcquisition m_acquisitionManager;

    // initial oldest packet time in nanoseconds (2004-10-12 UTC); refreshed from the server while unchanged
    private long m_oldestPacketTime = 1097539200000000000L;

    private final BandServer m_bandServer;

    /**
     * The parameter shadows the field of the same name. The base URL passed to HttpGateway is the
     * band server's IP address with its port.
     */
    public BandServerGatewayHttp(DataAcquisition acqManager, BandServer m_bandServer)
    {
        super(m_bandServer.getIpAddressWithPort());
        this.m_bandServer = m_bandServer;
        m_acquisitionManager = acqManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.acq.BandServerGateway#isInternal()
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    /**
     * @return <b>true</b> if the IP of the Gateway is on the NMX bus. 
     */
    @Override
    public boolean isOnNmxBus()
    {
        return NetUtils.isOnNmxBus(getUrl());
    }

    /*
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.acq.BandServerGateway#requestPackets(ca.syberia.apollo
     * .core.acq.DataRequest, ca.syberia.util.progress.ProgressMonitor)
     */
    @Override
    public DataResponse requestPackets(DataRequest request,
                                       ProgressMonitor monitor) throws IOException
    {
        String url = getDataRequestUrl(request, getUrl());

        HttpClient client = null;
        try
        {
            if (Log.isVerbose())
                Log.verbose(this, 14, "Data request: "+url.toString());

            client = getDataRequestHttpClient(url);
            // The response carries the status and content length read before the body is
            // processed; a packet count is added only for an OK response.
            DataResponse response = new DataResponse(client.getResponseCode(), client.getContentLength());
            
            if (Log.isVerbose())
                Log.verbose(this, 15, "Data response: "+response.getResponseCode()+ " length: "+response.getContentLength());

            if (response.isOk())
            {
                // The whole received buffer is handed over as one block, with the band server and
                // the caller's monitor.
                DataBlockProcessResponse dataBlockresponse =
                        getAcquisitionManager().processDataBlock
                                (
                                new NpDataBlock(client.getDataBufferReceived().getBuffer()), 
                                m_bandServer, 
                                monitor
                                );
                response.setNumPackets(dataBlockresponse.getNumPackets());
            }

            return response;
        }
        catch (ConnectException e)
        {
            Log.error(this, 16, "Could not connect to "+url.toString());
            // Only these two failures become a null result; any other IOException propagates to
            // the caller once the finally block has run.
            return null;
        }
        catch (UnknownHostException e)
        {
            Log.error(this, 17, "Unknown host: "+url.toString());
            return null;
        }
        finally
        {
            // client stays null if building or sending the request threw. A failure to end the
            // client is only logged, so it never replaces the result or the exception already in
            // flight.
            if (client != null)
            {
                try
                {
                    client.end();
                }
                catch (IOException e)
                {
                    Log.error(this, 18, "Unable to clean up HttpClient", e);
                }
            }
        }
    } // requestPackets()

    private String getDataRequestUrl(DataRequest request, String bandServer)
    {
        // Without a band name, the URL is just the data path with no query string.
        if (request.getBandId().getBandName() == null)
        {
            return Url.makeAbsoluteHttp(bandServer) + DATA_REQUEST_URL;
        }
        else
        {

            BandId bandId = request.getBandId();
            // The band name is sent both as its number and as its string.
            StringBuilder query = new StringBuilder("?"+DATA_REQUEST_BAND_NAME+'='+bandId.getBandName().getNumber());
            query.append('&'+DATA_REQUEST_BAND_NAME_STRING+'='+bandId.getBandName().getString());
            // A start time below zero is left out of the query.
            if (request.getStartTime() > -1)
            {
                 query.append('&'+DATA_REQUEST_START_TIME_PARAM+'='+request.getStartTime());
            }
            // The end time is sent only when it is strictly after the start time. For example,
            // start 100 and end 100 send StartTime alone.
            if (request.getEndTime() > request.getStartTime())
            {
                query.append('&'+DATA_REQUEST_END_TIME_PARAM+'='+request.getEndTime());
            }
            if (request.getStartSeqNo() > -1)
            {
               query.append('&'+DATA_REQUEST_START_SEQNO_PARAM+'='+request.getStartSeqNo());
            }
            // Unlike the times, equal sequence numbers include the end. For example, start 5 and
            // end 5 send both StartSeqNo=5 and EndSeqNo=5.
            if (request.getEndSeqNo() >= request.getStartSeqNo())
            {
               query.append('&'+DATA_REQUEST_END_SEQNO_PARAM+'='+request.getEndSeqNo());
            }
            
            return Url.makeAbsoluteHttp(bandServer)+DATA_REQUEST_URL+query.toString(); 
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.acq.BandServerGateway#getOldestPacketTime()
     */
    @Override
    public long getOldestPacketTime()
    {
        // The server is queried only while the field still equals its initial value. After a newer
        // time is stored, later calls return it without a request, but each failed or rejected
        // refresh is tried again on the next call.
        if (m_oldestPacketTime == 1097539200000000000L)
            refreshOldestPacketTime();

        return m_oldestPacketTime;
    }

    private void refreshOldestPacketTime()
    {
        try
        {
            // The status path is resolved relative to this gateway's URL.
            RdfModel triples = getRdf(OLDEST_PACKET_TIME_RELATIVE_URL);
            if (triples == null || triples.isEmpty())
            {
                Log.warning(this, 26, "No triples for oldest packet time from " + getUrl());
                return;
            }

            long oldestPacketTime = parseOldestPacketTime(triples);
            // Times older than the stored one are logged and ignored, so the stored value never
            // moves backwards.
            if (oldestPacketTime < m_oldestPacketTime)
            {
                StringBuilder warning = new StringBuilder("Oldest packet time for ");
                warning.append(getBaseUrl());
                warning.append(':');
                warning.append(DateFormats.getISO8601NoZone().formatNanos(oldestPacketTime));
                warning.append('(');
                warning.append(oldestPacketTime);
                warning.append(")is too old. Using previous oldest time (");
                warning.append(DateFormats.getISO8601NoZone().formatNanos(m_oldestPacketTime));
                warning.append(')');
                Log.warning(this, 42, warning.toString());
            }
            else
            {
                if (Log.isDebug())
                    Log.debug(this, 77, "Oldest packet time for " + getUrl() + ':'+DateFormats.getISO8601NoZone().formatNanos(oldestPacketTime));

                // A time equal to the stored value is also stored here, which leaves the field
                // unchanged.
                m_oldestPacketTime = oldestPacketTime;
            }
        }
        catch (Exception e)
        {
            // On any failure the stored time is kept, and the next getOldestPacketTime call tries
            // again.
            Log.warning(this, 25, "Could not get oldest packet time from " + getUrl(), e);
        }
    } // refreshOldestPacketTime()

    private long parseOldestPacketTime(RdfModel triples)
    {
        NmxField object = triples.getValue(PredefinedTokens.RESOURCE_ARM_OLDEST_PACKET_TIME);
        if (object == null)
        {
            Log.warning(this, 24, "Could not get oldest packet time from " + getUrl());
            // Returning the stored value makes the caller keep it unchanged.
            return m_oldestPacketTime;
        }

        // A time field gives nanoseconds directly. Any other field is cast to NmxNumber; if that
        // cast fails, refreshOldestPacketTime's catch logs it.
        if (object.isTime())
            return ((NmxTime) object).getNanoseconds();
        else
            return ((NmxNumber) object).longValue();

    }

    private HttpClient getDataRequestHttpClient(String url) throws IOException
    {
        HttpClient client = new HttpClient(url.toString());
        // get() sends the request here, so the returned client already holds the response code and
        // body.
        client.setRequestHeader("Content-Length", "0");
        client.get();
        return client;
    }

    /**
     * @return the acquisitionManager
     */
    private DataAcquisition getAcquisitionManager()
    {
        return m_acquisitionManager;
    }


    @Override
    public int hashCode()
    {
        // Hashes the URL, matching equals.
        return getUrl().hashCode();
    }


    /* 
     * Two gateways are equal if their URLs are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BandServerGatewayHttp)
        {
            BandServerGatewayHttp that = (BandServerGatewayHttp)obj;
            return getUrl().equals(that.getUrl());
        }
        return false;
    }


    @Override
    public String toString()
    {
        // Shows the band server rather than the URL.
        return m_bandServer.toString();
    }
}
