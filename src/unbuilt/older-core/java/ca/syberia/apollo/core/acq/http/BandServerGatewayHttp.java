/*
 * Fetches packet data and the oldest available packet time from one band server over HTTP, and
 * passes received data blocks to the acquisition manager for processing. requestPackets turns a
 * DataRequest into a query URL, issues a GET through getHttpClient, and on an OK response hands
 * the received buffer to processDataBlock, then records the packet count on the response.
 * refreshOldestPacketTime reads binary RDF from a status path through the inherited getBinaryRDF
 * and parses it with parseOldestPacketTime. The stored oldest time acts as a floor that refreshes
 * can only raise. The base URL is fixed at construction from the given address.
 */
package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.AbstractHttpGateway;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataBlockProcessResponse;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.HttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

public class BandServerGatewayHttp extends AbstractHttpGateway implements BandServerGateway
{
    private static final String OLDEST_PACKET_TIME_RELATIVE_URL = "status/oldestPacketTime";
    private static final String DATA_REQUEST_URI = "data";
    private static final String DATA_REQUEST_BAND_NAME = "BandName";
    private static final String DATA_REQUEST_BAND_NAME_STRING = "BandNameString";
    private static final String DATA_REQUEST_START_TIME_PARAM = "StartTime";
    private static final String DATA_REQUEST_END_TIME_PARAM = "EndTime";
    private static final String DATA_REQUEST_START_SEQNO_PARAM = "StartSeqNo";
    private static final String DATA_REQUEST_END_SEQNO_PARAM = "EndSeqNo";

    private final String m_ipAddress;
    private final String m_baseUrl;
    private final DataAcquisition m_acquisitionManager;

    /**
     * No earlier data than this is returned from the RDM
     */
    private long m_oldestPacketTime = 1097539200000000000L;

    public BandServerGatewayHttp(final DataAcquisition acqManager, final String ipAddress)
    {
        m_ipAddress = ipAddress;
        m_acquisitionManager = acqManager;
        StringBuffer sb = new StringBuffer("http://");
        sb.append(m_ipAddress);
        sb.append('/');

        m_baseUrl = sb.toString();
    }

    public String getBaseUrl()
    {
        return m_baseUrl;
    }

    /**
     * Returns null when the host cannot be connected to or resolved; other IOExceptions from the
     * HTTP call reach the caller.
     */
    public DataResponse requestPackets(DataRequest request, ProgressMonitor monitor) throws IOException
    {
        URL url = getDataRequestUrl(request, getIpAddress());
        HttpClient client;
        DataBlockProcessResponse dataBlockresponse;
        try
        {
            if (Log.isVerbose())
            {
                Log.verbose(this, 14, "Data request: " + url.toString());
            }
            client = getHttpClient(url);
            // A non-OK response is still returned, with its code and length but no packet count
            // set.
            DataResponse response = new DataResponse(client.getResponseCode(), client.getContentLength());
            if (Log.isVerbose())
            {
                Log.verbose(this,
                    15,
                    "Data response: " + response.getResponseCode() + " length: " +
                    response.getContentLength());
            }

            // process the packets
            if (response.isOk())
            {
                // The band server passed on is built from the URL host alone, so any port in the
                // request URL is dropped.
                dataBlockresponse =
                    getAcquisitionManager().processDataBlock(
                        new NpDataBlock(client.getDataBufferReceived().getBuffer()),
                        new HttpBandServer(url.getHost()),
                        monitor);
                response.setNumPackets(dataBlockresponse.getNumPackets());
            }
            return response;
        }
        catch (ConnectException e)
        {
            if (Log.isError())
            {
                Log.error(this, 16, "Could not connect to " + url.toString());
            }
        }
        catch (UnknownHostException e)
        {
            if (Log.isError())
            {
                Log.error(this, 17, "Unknown host: " + url.toString());
            }
        }
        return null;
    }

    /**
     * Without a band name the URL is the base URL plus "data" and the bandServer argument is
     * ignored. With a band name the query is built from bandServer, which must not be empty
     * because its last character is read.
     */
    private URL getDataRequestUrl(final DataRequest request, final String bandServer)
    {
        URL url = null;
        try
        {
            if (request.getBandId().getBandName() == null)
            {
                // just send the base url
                url = new URL(new StringBuffer().append(getBaseUrl()).append(DATA_REQUEST_URI).toString());
            }
            else
            {
                BandId bandId = request.getBandId();
                StringBuffer query =
                    new StringBuffer(new StringBuffer().append("?" + DATA_REQUEST_BAND_NAME + "=").append(
                        bandId.getBandName().getNumber()).toString());
                query.append(new StringBuffer().append(
                    "&" + DATA_REQUEST_BAND_NAME_STRING + "=").append(bandId.getBandName().getString()).toString());
                // Each bound is optional. For example, start time -1 and end time 500 send only
                // EndTime=500, and start time 100 with end time 100 sends only StartTime=100,
                // because EndTime needs to be strictly greater.
                if (request.getStartTime() > -1)
                {
                    query.append(new StringBuffer().append(
                        "&" + DATA_REQUEST_START_TIME_PARAM + "=").append(request.getStartTime()).toString());
                }
                if (request.getEndTime() > request.getStartTime())
                {
                    query.append(new StringBuffer().append(
                        "&" + DATA_REQUEST_END_TIME_PARAM + "=").append(request.getEndTime()).toString());
                }
                if (request.getStartSeqNo() > -1)
                {
                    query.append(new StringBuffer().append(
                        "&" + DATA_REQUEST_START_SEQNO_PARAM + "=").append(request.getStartSeqNo()).toString());
                }
                // Unlike the time check, equal sequence numbers include the end. Start 10 and end
                // 10 send both StartSeqNo=10 and EndSeqNo=10, while start 10 and end 5 send only
                // StartSeqNo=10.
                if (request.getEndSeqNo() >= request.getStartSeqNo())
                {
                    query.append(new StringBuffer().append(
                        "&" + DATA_REQUEST_END_SEQNO_PARAM + "=").append(request.getEndSeqNo()).toString());
                }
                String newBandServer = bandServer;
                if (newBandServer.charAt(newBandServer.length() - 1) != '/')
                {
                    newBandServer = new StringBuffer().append(newBandServer).append('/').toString();
                }
                // Checking the original string gives the same result as checking newBandServer,
                // because appending '/' never changes how the string starts.
                if (!bandServer.startsWith("http://"))
                {
                    newBandServer = new StringBuffer().append("http://").append(newBandServer).toString();

                }
                url =
                    new URL(new StringBuffer().append(newBandServer).append(DATA_REQUEST_URI).append(
                        query.toString()).toString());
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        // Null when the built string is not a valid URL, since the exception is only printed.
        return url;
    }

    public String getIpAddress()
    {
        return m_ipAddress;
    }

    /**
     * @return Returns the oldestPacketTime.
     */
    public long getOldestPacketTime()
    {
        return m_oldestPacketTime;
    }

    /**
     * Gets the current oldest packet time on the RDM
     */
    public void refreshOldestPacketTime() throws Exception
    {
        TriplesBundle triples = getBinaryRDF(OLDEST_PACKET_TIME_RELATIVE_URL);
        if (triples == null)
        {
            throw new Exception("Could not get oldest packet time from " + getBaseUrl());
        }
        long oldestPacketTime = parseOldestPacketTime(triples);
        if (oldestPacketTime < m_oldestPacketTime)
        {
            if (Log.isWarning())
            {
                final StringBuffer warning = new StringBuffer("Oldest packet time: ");
                // Times are divided by 1,000,000 before they are formatted for the log, while the
                // full value is shown in parentheses.
                warning.append(DateFormats.getISO8601NoZone().format(oldestPacketTime / 1000000L));
                warning.append("(");
                warning.append(oldestPacketTime);
                warning.append(")");
                warning.append("is too old. Using previous oldest time (");
                warning.append(DateFormats.getISO8601NoZone().format(m_oldestPacketTime / 1000000L));
                warning.append(")");
                Log.warning(this, 42, warning.toString());
            }
        }
        else
        {
            if (Log.isDebug())
            {
                Log.debug(this,
                    77,
                    "Oldest packet time for " + getIpAddress() + " is: " +
                    DateFormats.getISO8601NoZone().format(oldestPacketTime / 1000000L));
            }
            m_oldestPacketTime = oldestPacketTime;
        }
    }

    /**
     * Expects exactly one triple with the oldest-packet-time subject, and its object must be an
     * NmxNumber. Any other count returns the stored time, which refreshOldestPacketTime then
     * accepts as unchanged. A failed cast or lookup is logged and rethrown.
     */
    private long parseOldestPacketTime(final TriplesBundle triples) throws Exception
    {
        try
        {
            TriplesBundle myTriples =
                triples.getWithSubject(PredefinedTokens.RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME);
            if (myTriples.size() != 1)
            {
                Log.warning(this, 24, "Problem parsing BinaryRDF in getting oldest packet time.");
                // keep the previous oldest time
                return m_oldestPacketTime;
            }
            Triple triple = (Triple)myTriples.iterator().next();
            NmxNumber oldestTime = (NmxNumber)triple.getObjectField();
            return oldestTime.longValue();
        }
        catch (Exception e)
        {
            Log.error(this, 25, "Problem parsing BinaryRDF object in getting oldest packet time", e);
            throw e;
        }
    }

    /**
     * The GET is issued here, before the client is returned, so callers read the response code,
     * length and buffer from an already completed request.
     */
    private HttpClient getHttpClient(final URL url) throws MalformedURLException, IOException, ProtocolException
    {
        HttpClient client = new HttpClient(url.toString());
        client.setRequestHeader("Content-Length", "0");
        client.get();
        return client;
    }

    private DataAcquisition getAcquisitionManager()
    {
        return m_acquisitionManager;
    }
}
