/*
 * Answers GET requests with Turtle text, choosing one of three handlers by the start of the path
 * info. Paths beginning with /stats go to sendRms, which writes rms, mean, minimum and maximum
 * subjects for each channel from DataStatisticsManager. Paths beginning with /query go to
 * processQuery, which writes one status value from StatusManager. Any other path goes to
 * processUri, which writes the stored metadata triples for that path. The Turtle handlers write
 * the prefix block through writePrefixes before any writeSubject call, because the subjects use
 * those prefixes.
 */
package ca.syberia.servlet;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.SohDataValue;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.servlet.waveform.DataStatistics;
import ca.syberia.servlet.waveform.DataStatisticsManager;
import ca.syberia.servlet.waveform.DataStatisticsResults;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**************************************************************************
 * DataServlet serves metadata, status queries and waveform statistics
 * as Turtle text.
 *************************************************************************/
public class DataServlet extends HttpServlet
{
    /** The plain text media type for setContentType. */
    private static final String MEDIA_TYPE_PLAIN_TEXT = "text/plain";

    /** These are the Uri's that describe the data types. */
    private static final String UNITS_COUNTS = "http://nmx.ca/05/units/counts";
    /**
     * Type IRIs written as rdf:type, one for each of the four statistics that sendRms writes per
     * channel.
     */
    private static final String TYPE_RMS = "http://nmx.ca/05/types/rms";
    private static final String TYPE_MEAN = "http://nmx.ca/05/types/mean";
    private static final String TYPE_MINIMUM = "http://nmx.ca/05/types/minimum";
    private static final String TYPE_MAXIMUM = "http://nmx.ca/05/types/maximum";

    /** Value Statistic Parameters */
    private static final String PARAM_CHANNEL = "channel";
    /**
     * Query parameter names read by processQuery; instance is optional and type and subType are
     * both required.
     */
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_SUB_TYPE = "subType";
    private static final String PARAM_INSTANCE = "instance";

    /** Time Window parameter. */
    private static final String PARAM_TIME_WINDOW = "timeWindow";
    /** Default Time Window. */
    private static final int DEFAULT_TIME_WINDOW = 60;

    /**********************************************************************
     * Process a get request.
     *********************************************************************/
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        // Path info is the part of the URL after the servlet's mapping, so it can be null when the
        // request names only the mapping itself.
        String pathInfo = request.getPathInfo();

        if(Log.isDebug())
            {
                // Only built when debug logging is on, so the string is not concatenated on every
                // request.
                Log.debug(this, 0, "DataServlet: " + pathInfo);
            }

        // A null path gets no content type and no body, only a warning.
        if(pathInfo == null)
            {
                if(Log.isWarning())
                    {
                        Log.warning(this, 0,
                                "DataServlet ignoring bad request: " +
                                        pathInfo);
                    }
            }
        else if(pathInfo.startsWith("/stats"))
            {
                // Tested by prefix, so a path such as /statsAll also comes here, and /stats is
                // tried before /query.
                sendRms(request, response);
            }
        else if(pathInfo.startsWith("/query"))
            {
                processQuery(request, response);
            }
        else
            {
                // Any path that is neither stats nor query is treated as a metadata subject.
                processUri(request, response);
            }
    }

    /**********************************************************************
     * Use a URI to look up data.
     *********************************************************************/
    private void processUri(HttpServletRequest request,
            HttpServletResponse response)
    {
        String pathInfo = request.getPathInfo();

        // The content type is set before getWriter, because the servlet API ignores a type set
        // after the writer has been obtained.
        response.setContentType(MEDIA_TYPE_PLAIN_TEXT);
        PrintWriter writer = null;
        try
            {
                writer = response.getWriter();
            }
        catch(IOException e)
            {
                // On failure the response is left empty and nothing is logged through Log.
                e.printStackTrace();
                return;
            }

        MetaManager mgr = NPStore.instance().getMetaManager();

        TriplesBundle meta = mgr.getMetadata();

        // The path info itself is passed as the subject, so a request for /x looks up triples
        // filed under /x; no match gives an empty bundle and an empty body.
        TriplesBundle data = meta.getWithSubject(pathInfo);

        writeData(writer, data);

        return;
    }

    /**********************************************************************
     * Write the data for the browser.
     *********************************************************************/
    private void writeData(PrintWriter writer, TriplesBundle bundle)
    {
        // The triples are copied into a new list before iterating, so the loop does not walk the
        // bundle's own collection.
        ArrayList  list = new ArrayList(bundle.getTriples());

        for (Iterator iter = list.iterator(); iter.hasNext();)
            {
                Triple triple = (Triple) iter.next();
                
                // write adds no line break, so any separation between triples comes from
                // Triple.toString.
                writer.write(triple.toString());
            }
    }

    /**********************************************************************
     * Special query.
     *********************************************************************/
    private void processQuery(HttpServletRequest request,
            HttpServletResponse response)
    {
        try
            {
                response.setContentType(MEDIA_TYPE_PLAIN_TEXT);
                PrintWriter writer = response.getWriter();

                // Parameters are read before the writer is used, so a failed lookup leaves an
                // empty text/plain body.
                String type = request.getParameter(PARAM_TYPE);
                String instanceStr = request.getParameter(PARAM_INSTANCE);
                String subType = request.getParameter(PARAM_SUB_TYPE);

                // -1 is the value passed to the status lookup when no instance is given.
                int instance = -1;

                if (instanceStr != null)
                    {
                        // Parsed before the null checks, so a non-numeric instance is logged as
                        // bad even when type or subType is missing.
                        instance = Integer.parseInt(instanceStr);
                    }

                if((type == null) || (subType == null))
                    {
                        // A missing type or subType ends the request with an empty body and no
                        // prefixes.
                        return;
                    }

                LookupToken typeToken = new LookupToken(type);
                LookupToken subTypeToken = new LookupToken(subType);

                // Both tokens have setTokens(null) applied before they are used in the lookup.
                typeToken.setTokens(null);
                subTypeToken.setTokens(null);

                StatusManager statusManager = StatusManager.instance(
                        MissionControl.instance().getArmUri());

                // No matching value gives null, which also leaves the body empty.
                SohDataValue sohData = statusManager.getSohDataValue(
                        subTypeToken, -1, typeToken, instance, true);

                if(sohData != null)
                    {
                        // An empty units string tells writeSubject to omit the units line.
                        String unitsString = new String("");
                        if (sohData.getUnits() != null)
                            {
                                unitsString = sohData.getUnits().toString();
                            }
                        // Prefixes are written only once a value exists, so an empty result has no
                        // prefix block either.
                        writePrefixes(writer);
                        // An empty data source makes the subject just the base IRI followed by the
                        // channel text.
                        writeSubject(writer,
                                sohData.getChannel().toString(),
                                sohData.getValue().toString(),
                                "",
                                sohData.getLastUpdateTimeInMillis(),
                                unitsString, 
                                subTypeToken.toString());
                    }

            }
        catch(IOException e)
            {
                // Any IO failure is logged and whatever was already written stays in the response.
                Log.warning(this, 0, "/data/query error: ", e);
            }
        catch(NumberFormatException e)
            {
                Log.warning(this, 0, "/data/query bad instance: ", e);
            }

        return;
    }

    /**********************************************************************
     * Send RMS value.
     *********************************************************************/
    private void sendRms(HttpServletRequest request,
            HttpServletResponse response)
    {
        try
            {
                // The writer is taken once and shared by every channel written in the loop.
                response.setContentType(MEDIA_TYPE_PLAIN_TEXT);
                PrintWriter writer = response.getWriter();

                // Resolved before the channels because each statistics lookup below is keyed by
                // channel and window.
                int timeWindow = getTimeWindow(request);

                // The channel parameter may repeat, giving one entry per value; when it is absent
                // every band in the store is reported.
                String[] channels = request.getParameterValues(PARAM_CHANNEL);
                if(channels == null)
                    {
                        // get them all
                        channels = (String[])
                            NPStore.instance().getBands().toArray(new String[0]);
                    }

                // Written once, ahead of the loop, so all channels share one prefix block even if
                // none has statistics.
                writePrefixes(writer);

                for(int i = 0; i < channels.length; i++)
                    {
                        // The statistics object is taken before updateFromTimeSeries runs, and
                        // isReady is only checked after the update.
                        DataStatistics stats =
                            DataStatisticsManager.instance().get(channels[i],
                                    timeWindow); 
                        DataStatisticsManager.instance().updateFromTimeSeries(
                                channels[i], timeWindow);
                        if(stats.isReady())
                            {
                                // Splits at the first slash: a channel of dev1/HHZ gives data
                                // source dev1 and name HHZ. A channel must contain a slash,
                                // because indexOf gives -1 otherwise and substring(0, -1) throws
                                // StringIndexOutOfBoundsException, which this method does not
                                // catch.
                                String dataSource = channels[i].substring(0,
                                        channels[i].indexOf("/"));
                                String name = channels[i].substring(
                                        channels[i].indexOf("/") + 1);

                                DataStatisticsResults results = stats.getResults();

                                // The rms is scaled by 1f times the value over 100, so 1234 is
                                // written as 12.34. With dev1/HHZ the subject is the base IRI
                                // followed by dev1/stats/rms/HHZ.
                                writeSubject(
                                        writer,
                                        "/stats/rms/" + name,
                                        DisplayFormatter.format((1f * results.getRms()/100), 2, "N/A"),
                                        dataSource, stats.getTimeInMillis(),
                                        UNITS_COUNTS, TYPE_RMS);

                                // The mean is divided by 100 like the rms but is formatted without
                                // the 2 argument the other three statistics pass.
                                writeSubject(
                                        writer,
                                        "/stats/mean/" + name,
                                        DisplayFormatter.format((1f * results.getMean())/100, "N/A"),
                                        dataSource, stats.getTimeInMillis(),
                                        UNITS_COUNTS, TYPE_MEAN);

                                // Minimum and maximum are written as they come, with no division
                                // by 100.
                                writeSubject(
                                        writer,
                                        "/stats/minimum/" + name,
                                        DisplayFormatter.format(results.getMin(), 2, "N/A"),
                                        dataSource, stats.getTimeInMillis(),
                                        UNITS_COUNTS, TYPE_MINIMUM);

                                writeSubject(
                                        writer,
                                        "/stats/maximum/" + name,
                                        DisplayFormatter.format(results.getMax(), 2, "N/A"),
                                        dataSource, stats.getTimeInMillis(),
                                        UNITS_COUNTS, TYPE_MAXIMUM);
                            }
                        else
                            {
                                // A channel without ready statistics gets a line starting with #,
                                // which Turtle reads as a comment, so the rest of the document
                                // still parses.
                                writer
                                    .println("# no stats available for channel "
                                            + channels[i]);
                            }
                    }
            }
        catch(IOException e)
            {
                Log.warning(this, 0, "/data/stats error: ", e);
            }
    }

    /**********************************************************************
     * Get the time window, if it exists, or return the default, otherwise.
     *********************************************************************/
    private int getTimeWindow(HttpServletRequest request)
    {
        // Read as a plain integer with no range check, so 0 or a negative value is passed on as
        // given.
        String parameter = request.getParameter(PARAM_TIME_WINDOW);

        if(parameter == null)
            {
                // Missing parameter gives 60.
                return DEFAULT_TIME_WINDOW;
            }

        try
            {
                return Integer.parseInt(parameter);
            }
        catch(NumberFormatException e)
            {
                // A value that is not an integer, such as 1.5 or abc, also falls back to 60 rather
                // than failing the request.
                return DEFAULT_TIME_WINDOW;
            }
    }

    /**********************************************************************
     * Write TTL prefixes.
     *********************************************************************/
    private void writePrefixes(PrintWriter writer)
    {
        // The rdf and terms prefixes declared here are the ones writeSubject uses for rdf:value,
        // rdf:type and terms:updateTime.
        writer.println("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
                + " .");
        writer.println("@prefix terms: <http://nmx.ca/04/terms/>" + " .");

        // A blank line separates the prefix block from the first subject.
        writer.println();
    }

    /**********************************************************************
     * Writes a subject or URL to the response.
     *********************************************************************/
    private void writeSubject(PrintWriter writer, String name, String value,
            String dataSource, long updateTime, String units, String type)
    {
        // The subject IRI is the fixed base, then dataSource, then name, joined with nothing
        // between them, so name must begin with its own slash.
        writer.println("<http://nmx.ca/" + dataSource + name + ">");
        writer.println("  rdf:value \"" + value + "\" ;");
        // Each predicate line ends with a semicolon, and the lone period at the end closes the
        // subject; Turtle accepts a semicolon just before the period.
        writer.println("  rdf:type <" + type + "> ;");
        // Compared by equals, so units must not be null; processQuery passes an empty string when
        // it has no units.
        if (!units.equals(""))
            {
                writer.println("  <http://nmx.ca/05/terms/units> <"
                    + units + "> ;");
            }
        // The update time in milliseconds is written as an ISO 8601 string without a zone.
        writer.println("  terms:updateTime \""
                + DateFormats.getISO8601NoZone().format(updateTime)
                + "\" ;");
        writer.println("  .");
    }

    /**********************************************************************
     * Process a post request.
     *********************************************************************/
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response)
    {
        try
            {
                // POST is answered with a text message and a warning log; this code sets no error
                // status.
                response.setContentType(MEDIA_TYPE_PLAIN_TEXT);
                PrintWriter writer = response.getWriter();

                writer.println("POST not implemented.");

                Log.warning(this, 0, "Cannot POST to DataServlet");
            }
        catch(IOException e)
            {
                Log.warning(this, 0, "Cannot POST to DataServlet", e);
            }

        return;
    }
}
