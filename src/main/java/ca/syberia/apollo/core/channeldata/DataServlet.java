/*
 * Serves the /data HTTP endpoint and sends each GET to one of three handlers by how its path
 * starts. /stats writes RMS, mean, minimum and maximum statistics per channel as Turtle that the
 * servlet builds itself. /query turns the parameters into a ResourceTypeDescription, asks the data
 * guru for a current-value bundle and writes it as Turtle. Any other path is read as a resource
 * URI, and its metadata triples are written as plain text. Failures are logged; a handler that
 * cannot open the writer stops without writing a body, and POST only returns a notice.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.channeldata.statistics.DataStatistics;
import ca.syberia.apollo.core.channeldata.statistics.DataStatisticsManager;
import ca.syberia.apollo.core.channeldata.statistics.DataStatisticsResults;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.NmxSchema;
import ca.syberia.meta.MetadataCache;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.RdfHttpClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataServlet extends HttpServlet
{
    /**
     * Shared log message for both catch branches of doGet.
     */
    private static final String DATA_SERVLET_DO_GET_CATCH_ALL = "DataServlet doGet catch-all.";
    public static final String BASE_URI = "/data";
    private static final String MEDIA_TYPE_PLAIN_TEXT = "text/plain";
    /**
     * Units and type URIs attached to the statistics that sendRms writes.
     */
    private static final String UNITS_COUNTS = "http://nmx.ca/05/units/counts";
    private static final String TYPE_RMS = "http://nmx.ca/05/types/rms";
    private static final String TYPE_MEAN = "http://nmx.ca/05/types/mean";
    private static final String TYPE_MINIMUM = "http://nmx.ca/05/types/minimum";
    private static final String TYPE_MAXIMUM = "http://nmx.ca/05/types/maximum";
    /**
     * Repeatable parameter naming the channels to report; when it is absent, every band id in the
     * default store is reported.
     */
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_PARENT_TYPE = "parentType";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_PARENT_TYPE_INDEX = "parentIndex";
    private static final String PARAM_TYPE_INDEX = "index";
    private static final String PARAM_INSTRUMENTID = "instrumentId";

    /**
     * Old form: "type" gives the parent type and "subType" the type
     */
    private static final String DEPRECATED_PARAM_SUBTYPE = "subType";

    /**
     * Old form of "parentIndex", used together with "subType"
     */
    private static final String DEPRECATED_PARAM_INSTANCE = "instance";
    /**
     * Statistics window passed to DataStatisticsManager; a missing or non-numeric value falls back
     * to DEFAULT_TIME_WINDOW.
     */
    private static final String PARAM_TIME_WINDOW = "timeWindow";
    private static final int DEFAULT_TIME_WINDOW = 60;

    /**
     * Dispatches on a path prefix, so /statsXYZ also goes to sendRms. A request with no extra path
     * gets only a warning and an empty response.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            String pathInfo = request.getPathInfo();
            if ( Log.isDebug() )
                Log.debug( this, 0, "DataServlet: " + pathInfo + "?" + request.getQueryString() );
    
            if ( pathInfo == null )
            {
                Log.warning( this, 0, "DataServlet ignoring bad request" );
            }
            else if ( pathInfo.startsWith( "/stats" ) )
            {
                sendRms( request, response );
            }
            else if ( pathInfo.startsWith( "/query" ) )
            {
                processQuery( request, response );
            }
            else
            {
                processUri( request, response );
            }
        }
        catch ( RuntimeException re )
        {
            // Runtime exceptions are logged and rethrown so the container handles them; any other
            // Throwable is logged here and turned into an HTTP 500.
            Log.warning( this, 0, DATA_SERVLET_DO_GET_CATCH_ALL, re );
            throw re;
        }
        catch ( Throwable t )
        {
            Log.warning( this, 0, DATA_SERVLET_DO_GET_CATCH_ALL, t );
            
            // If sending the 500 itself fails with an IOException, that failure is only logged.
            try {
                response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            } catch ( IOException ioe ) {
                Log.error( this, 0, "DataServlet is unable to respond with HTTP 500!", ioe );
            }
        }
    }

    /**
     * Treats the path, minus one leading slash, as a resource URI and writes each metadata triple
     * with that subject through its toString as plain text. For example, the path /abc/x loads
     * resource abc/x and reads the metadata of instrument abc when abc parses as an instrument id.
     */
    private void processUri( HttpServletRequest request, HttpServletResponse response )
    {
        String pathInfo = request.getPathInfo();
        
        if (pathInfo.startsWith("/")) {
        	pathInfo = pathInfo.substring(1);
        }
            
        // The content type is set before getWriter so that the encoding it implies applies to the
        // writer.
        response.setContentType( MEDIA_TYPE_PLAIN_TEXT );
        PrintWriter writer = null;
        try {
			writer = response.getWriter();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
                
        NmxField resourceUri = NmxFieldFactory.loadResource( pathInfo );
        
        // The cache is chosen by the text before the first slash of the path.
        MetadataCache mgr = getMetaCacheFor( pathInfo );
        
        RdfModelReadOnly meta = mgr.getRdfModel();
        RdfModelReadOnly data = meta.getWithSubject( resourceUri );
        writeData( writer, data );
        
        writer.close();

    }

    /**
     * Returns the instrument's own metadata cache when the data-source prefix parses to an
     * instrument id, and the global cache when parsing gives null.
     */
    private MetadataCache getMetaCacheFor( String pathInfo )
    {
        String dataSource = extractDataSource( pathInfo );
        
        InstrumentId instrumentId = NmxInstrumentId.parseId( dataSource );
        
        return instrumentId == null?  MetadataFinder.getGlobal() : MetadataFinder.getGlobal().getInstrumentMetadata( instrumentId );
    }

    private void writeData( PrintWriter writer, RdfModelReadOnly bundle )
    {
        List<Triple> list = new ArrayList<Triple>( bundle.getTriples() );
        
        for ( Triple triple : list )
        {
            writer.write( triple.toString() );
        }
        
    }

    /**
     * Answers with Turtle. A 400 comes from getResourceTypeDescription when the type parameters
     * are missing, a 404 when the data guru returns no bundle, and a Turtle comment line when an
     * index is not an integer. The finally block closes the writer on every path through the inner
     * block.
     */
    private void processQuery( HttpServletRequest request, HttpServletResponse response )
    {
        try {
			response.setContentType( RdfHttpClient.TYPE_TURTLE );
			PrintWriter writer = response.getWriter();
			
	        try {
	            RdfModel sohData = null;

	            // A null result means the 400 error has already been sent, so nothing more is
	            // written.
	            ResourceTypeDescription description = getResourceTypeDescription( request, response );
	                
                if(description == null) {
                    return;
                }else {
                    sohData = getCurrentValueBundle( description );
                }
	            
	            if ( sohData != null )
	            {
	                TurtleWriter tw = new TurtleWriter();
	                String turtle = tw.getTurtle( sohData );
	                writer.write( turtle );
	            }
	            else
	            {
	                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
	            }
	        }
	        catch ( NumberFormatException e )
	        {
	            // Integer.parseInt in ResourceTypeDescription raises this for a non-numeric
	            // parentIndex or index. The status stays at its default, and the message goes into
	            // the body as a Turtle comment.
	            Log.warning( this, 0, "/data/query error: ", e );
	            writer.println( "# Index number is not in the correct format " + e.getMessage() );
	        }
	        finally
	        {
	            writer.close();
	        }
		} catch (IOException e) {
			// An IOException from getWriter, or from sendError in getResourceTypeDescription, is
			// only logged.
			Log.warning( this, 0, "/data/query error: ", e );
		}
    }
    
    /**
     * Reads the new parameter form first. If parentType or type is missing, it falls back to the
     * old form, where type names the parent type, subType the type and instance the parent index.
     * For example, ?type=A&subType=B&instance=2 gives parentType A, type B and parentIndex 2. The
     * index parameter is read the same way in both forms. If neither form is complete, it sends
     * 400 and returns null.
     */
    private ResourceTypeDescription getResourceTypeDescription( HttpServletRequest request, HttpServletResponse response )
        throws IOException
    {
        String parentType = request.getParameter( PARAM_PARENT_TYPE );
        String type = request.getParameter( PARAM_TYPE );
        String parentIndexString = request.getParameter( PARAM_PARENT_TYPE_INDEX );
        String indexString = request.getParameter( PARAM_TYPE_INDEX );
        String instrumentIdString = request.getParameter( PARAM_INSTRUMENTID );
                        
        if ( parentType == null || type == null )
        {
            // Any parentType given in the new form is discarded here, so parentType without type
            // is always rejected.
            parentType = type;
            type = request.getParameter( DEPRECATED_PARAM_SUBTYPE );
            parentIndexString = request.getParameter( DEPRECATED_PARAM_INSTANCE );
            if ( parentType == null || type == null )
            {
                response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Must specify type and parentType" );
                return null;
            }
        }
        
        ResourceTypeDescription description = new ResourceTypeDescription( instrumentIdString, parentType,
                parentIndexString, type, indexString );
        
        return description;
    }

    /**
     * Passes the description's fields to the data guru unchanged, with -1 for any index that was
     * not given.
     */
    private RdfModel getCurrentValueBundle( ResourceTypeDescription description )
    {
        ChannelDataGuru dataGuru = getServiceLocator().getDataGuru();
        
        RdfModel sohData = 
            dataGuru.getCurrentValueBundle( 
                    description.getInstrumentId(),
                    description.getParentType(),
                    description.getParentIndex(),
                    description.getType(), 
                    description.getIndex() );
        return sohData;
    }

    private ApolloServiceLocator getServiceLocator()
    {
        return ApolloServiceLocator.getServiceLocator();
    }

    /**
     * Writes the prefixes once. Then, for each channel, it writes either four Turtle subjects
     * (rms, mean, minimum, maximum) sharing one update time, or a comment line when that channel's
     * statistics are not ready.
     */
    private void sendRms( HttpServletRequest request, HttpServletResponse response )
    {
        try {
			response.setContentType( MEDIA_TYPE_PLAIN_TEXT );
			PrintWriter writer = response.getWriter();
			String[] channels = request.getParameterValues( PARAM_CHANNEL );
			String timeWindowStr = request.getParameter( PARAM_TIME_WINDOW );
			int timeWindow = getTimeWindow( timeWindowStr );
			
			// Without channel parameters, reports every band id known to the default store, in the
			// collection's iteration order.
			if ( channels == null )
			{
			    Collection <BandId> bandIds = DefaultStoreFinder.get().getBandIds();
			    channels = new String[bandIds.size()];
			    int i = 0;
			    for ( BandId bandId : bandIds )
			    {
			        channels[i++] = bandId.toString(); 
			    }
			}
			
			writePrefixes( writer );
			
			for (String channel : channels) {
			    // The statistics object is fetched for this channel and window;
			    // updateFromTimeSeries is then called with the same key before isReady is checked.
			    DataStatistics stats = DataStatisticsManager.instance().get( channel, timeWindow );
			    
			    DataStatisticsManager.instance().updateFromTimeSeries( channel, timeWindow );

			    if ( stats.isReady() )
			    {
			        String dataSource = extractDataSource(channel);
			        // The name is the text after the first slash. For channel abc/xyz the data
			        // source is abc and the name is xyz. A channel with no slash keeps its whole
			        // text as the name, because indexOf gives -1 and adding one gives zero.
			        String name = channel.substring(channel.indexOf("/") + 1);

			        DataStatisticsResults results = stats.getResults();
			        
			        // RMS and mean are divided by 100 before formatting, so an RMS of 1234 is
			        // shown as 12.34; minimum and maximum are written unscaled. N/A is the
			        // fallback text passed to the formatter.
			        writeSubject(writer, "/stats/rms/" + name, 
			                DisplayFormatter.format( 1f * results.getRms() / 100.0f, 2, "N/A"),
			                dataSource, stats.getTimeInMillis(), UNITS_COUNTS, TYPE_RMS );
			        writeSubject(writer, "/stats/mean/" + name, 
			                DisplayFormatter.format( 1f * results.getMean() / 100.0f, "N/A"), 
			                dataSource, stats.getTimeInMillis(), UNITS_COUNTS, TYPE_MEAN );
			        writeSubject(writer, "/stats/minimum/" + name, 
			                DisplayFormatter.format( results.getMin(), 2, "N/A"), 
			                dataSource, stats.getTimeInMillis(), UNITS_COUNTS, TYPE_MINIMUM );
			        writeSubject(writer, "/stats/maximum/" + name, 
			                DisplayFormatter.format( results.getMax(), 2, "N/A"), 
			                dataSource, stats.getTimeInMillis(), UNITS_COUNTS, TYPE_MAXIMUM );
			    }
			    else
			    {
			        writer.println( "# no stats available for channel " + channel );
			    }
			}
			writer.close();
		} catch (IOException e) {
			Log.warning( this, 0, "/data/stats error: ", e );
		}
    }

    /**
     * Returns the text before the first slash, or an empty string when there is no slash; for
     * ab/cd/ef it returns ab.
     */
    private String extractDataSource(String channel)
    {
        int indexOf = channel.indexOf("/");
        if (indexOf != -1) {
            return channel.substring(0, indexOf);
        }
        
        return "";
    }

    /**
     * Uses 60 when the parameter is absent or not an integer, so 30 gives 30 and 3x gives 60. Zero
     * and negative values are passed on unchanged.
     */
    private int getTimeWindow( String timeWindowStr )
    {
        if ( timeWindowStr == null )
        {
            return DEFAULT_TIME_WINDOW;
        }
        
        try {
            return Integer.parseInt( timeWindowStr );
        } catch ( NumberFormatException e ) {
            return DEFAULT_TIME_WINDOW;
        }
    }

    /**
     * Declares the rdf and terms prefixes that writeSubject's short predicates depend on, so it
     * must run before any subject is written.
     */
    private void writePrefixes( PrintWriter writer )
    {
        writer.println( "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ." );
        writer.println( "@prefix terms: <http://nmx.ca/04/terms/> ." );
        writer.println();
        
    }

    /**
     * Writes one Turtle subject: a URI built from a fixed base, the data source and the path name,
     * followed by value, type, optional units and update time. Each of these ends in a semicolon,
     * and a lone period closes the subject. The units line is skipped only when units is empty.
     */
    private void writeSubject(PrintWriter writer, String name, String value, String dataSource, long updateTime,
            String units, String type) {
        writer.println("<http://example.org/" + dataSource + name + ">");
        writer.println("  rdf:value \"" + value + "\" ;");
        writer.println("  rdf:type <" + type + "> ;");
        if (!units.equals("")) {
            writer.println("  <" + NmxSchema.TERMS_UNITS + "> <" + units + "> ;");
        }
        
        // The update time is formatted with DateFormats' ISO 8601 format that carries no zone.
        writer.println("  terms:updateTime \""
                + DateFormats.getISO8601NoZone().format(updateTime)
                + "\" ;");
        writer.println("  .");
    }

    /**
     * POST is not supported: the response carries a plain-text notice with the default status, and
     * the attempt is logged.
     */
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response )
    {
        try {
			response.setContentType( MEDIA_TYPE_PLAIN_TEXT );
			PrintWriter writer = response.getWriter();
			writer.println( "POST not implemented." );
			writer.close();

			Log.warning( this, 0, "Cannot POST to DataServlet" );
		} catch (IOException e) {
			Log.warning( this, 0, "Cannot POST to DataServlet", e );
		}
    }

}
