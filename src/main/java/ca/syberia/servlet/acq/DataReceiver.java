/*
 * Front door for acquisition uploads. POST requests are routed by content type to the servlet at
 * /acq/nmxp/ or /acq/np/. GET requests, and POSTs whose URL contains SUMMARY, are forwarded under
 * the /acq/np path. Every forward goes through gotoServlet, which tries the request's dispatcher
 * and then the servlet context's. doPost flushes the response in every case.
 */
package ca.syberia.servlet.acq;

import ca.syberia.util.Log;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataReceiver extends HttpServlet {

    public static int packetsReceived = 0;

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {

        // The URL is upper-cased before the search, so "summary" matches in any case.
        if (req.getRequestURL().toString().toUpperCase().indexOf("SUMMARY") > 0) {
            doGet( req, resp );
            return;
        }

        String newContentType = req.getContentType();

        try {

            // Content types must match exactly; a type carrying a parameter such as ";
            // charset=..." falls through to the unknown case and gets 415.
            if (newContentType.equals("application/dns.ca.nmx.nmxp")) {
                gotoServlet( "/acq/nmxp/", req, resp );
            } else if (newContentType.equals("application/dns.ca.nmx.np") || newContentType.equals("application/dns.ca.nmx.brdf") ||
            		newContentType.equals("application/dns.ca.nmx.meta") || newContentType.equals("application/dns.ca.nmx.data") ) {
            	
                gotoServlet( "/acq/np/", req, resp );
            } else {
                Log.report( this, 5, 1, "Unknown Content Type: '" + newContentType + "'" );
                resp.setStatus(415);
            }

        } catch (Exception ex) {

            // Any exception from dispatching, or from the handler the request was forwarded to,
            // ends here as a 500.
            resp.setStatus(500);
            Log.report( this, 3, 4, "Error processing POST request: " + ex );
            ex.printStackTrace();

        } finally {

            Log.report( this, 3, 0, "Completed processing income from " + req.getRemoteHost() );
            
            try {
                // Flushing commits whatever status was set above, even when no body was written.
                resp.flushBuffer();
            } catch (IOException e) {
                Log.report( this, 3, 0, "Error flushing response buffer to " +
                        req.getRemoteHost() + ":" + e );
            }

        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            
            String remoteHost = req.getRemoteHost();
            Log.report( this, 5, 0, " GET Request from: " + remoteHost + " for " + req.getRequestURI() +
                    ((req.getQueryString() == null) ? "" : "?" + req.getQueryString()));
            String pathInfo = req.getPathInfo();
            // A path info of "/summary" forwards to "/acq/np/summary"; no path info at all goes to
            // "/acq/np/".
            if( pathInfo == null || pathInfo.equals("") )
                gotoServlet( "/acq/np/", req, resp );
            else 
                gotoServlet( "/acq/np" + pathInfo, req, resp );
            
        } catch( ServletException e ) {
            Log.report( this, 3, 0, "Error forwarding GET request from: " + req.getRemoteHost() );
        } catch( IOException e ) {
            Log.report( this, 3, 0, "Error sending GET response to: " + req.getRemoteHost() );
        }
    }
    
    private void gotoServlet( String address, HttpServletRequest req, HttpServletResponse resp ) 
    	throws ServletException, IOException {
    	RequestDispatcher dispatch = req.getRequestDispatcher( address );

        // When the request gives no dispatcher for the address, the servlet context is asked
        // instead.
        if( dispatch == null ) {
            Log.report( this, 5, 0, "HttpServletRequest could not find RequestDispatcher." );
            String servletContextPath = address;
            if( !address.startsWith( "/" ) )
                servletContextPath = req.getContextPath() + "/" + address;
            dispatch = this.getServletContext().getRequestDispatcher( servletContextPath );
            // If neither dispatcher is found, nothing is forwarded and only a log entry remains.
            if( dispatch == null )
                Log.report( this, 5, 0, "ServletContext could not find RequestDispatcher." );
            else 
            	dispatch.forward( req, resp ); 
        } else {
        	dispatch.forward( req, resp );
        }
    	
    }

}
