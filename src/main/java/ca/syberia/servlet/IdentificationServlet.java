/*
 * Serves and updates a unit's identification text over HTTP. The stored data comes from the
 * IdentificationManager singleton, and version details come from the manager and from
 * ApolloVersion. A GET chooses what to show from the end of the request URI: id paths get unit and
 * firmware headers prepended, firmware paths get only the firmware header, and id/download paths
 * are answered as a file attachment instead of a page. Writable URIs are rendered as an editable
 * HTML form that posts back to the same URL; other URIs are shown read-only. A POST checks the
 * Turtle text, stores it through the manager and then replays doGet, so the client sees the stored
 * result.
 */
package ca.syberia.servlet;

import ca.syberia.apollo.ApolloVersion;
import ca.syberia.apollo.IdentificationManager;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IdentificationServlet extends HttpServlet
{
    
    /********************************************************************
     * Fields:
     *******************************************************************/
    private IdentificationManager m_idMgr = IdentificationManager.instance();
    
    /********************************************************************
     * Methods:
     *******************************************************************/
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String idInfo = null;

        // A past expiry date plus both no-cache headers keep browsers and proxies from showing
        // stale identification data after a POST has changed it.
        resp.setDateHeader("expires", 0 );
        resp.setHeader("pragma","no-cache");
        resp.setHeader("cache-control", "no-store,no-cache");
        
        String requestUri = req.getRequestURI();
        try {
            if(m_idMgr != null) {
                String prependedInfo = new String();
                // Matching is by suffix of the whole URI, so the bare form and the trailing-slash
                // form of each path reach the same branch.
                if(requestUri.endsWith("id") ||
                   requestUri.endsWith("id/") ||
                   requestUri.endsWith("id/download") ||
                   requestUri.endsWith("id/download/") )
                    {
                        prependedInfo = getTaurusUnitInfo() + getPpcFirmwareInfo();
                    }
                else if(requestUri.endsWith("firmware") ||
                        requestUri.endsWith("firmware/") )
                    {
                        prependedInfo = getPpcFirmwareInfo();
                    }
                String requestUriForManager = requestUri;
                if(requestUri.endsWith("id/download") ||
                   requestUri.endsWith("id/download/") )
                    {
                        // The manager is asked for the resource without its download suffix, so
                        // ".../id/download" becomes ".../id/" and a download returns the same data
                        // as the page view.
                        requestUriForManager =
                            requestUri.substring( 0, 
                                             requestUri.indexOf("download") );
                    }
                // When m_idMgr is null this line is skipped and idInfo stays null, which leads to
                // the failure page below.
                idInfo = prependedInfo + m_idMgr.get( requestUriForManager );
            }
        }
        catch(IOException e) {
            displayFailure(resp, e.getMessage());
            return;
        }
     
        // See if we got a reasonable response
        if(idInfo != null) {
            resp.setContentType("text/html");
            // The download case is checked before getWriter is called, because saveDataToFile
            // writes through getOutputStream and a response allows only one of the two.
            if(requestUri.endsWith("id/download") ||
               requestUri.endsWith("id/download/"))
                { 
                    // the user wants a file to be saved to disk
                    saveDataToFile(resp, idInfo);
                    return;
                }
            PrintWriter out  = resp.getWriter();
            if(m_idMgr.isUriWritable(requestUri)) {
               displayDataToForm( out, idInfo, req.getRequestURL().toString() );
            } 
            else {
               displayDataToBrowser( out, idInfo );
            }
        }
        else {
            displayFailure(resp, "Couldn't get the requested info.");
            return;
        }
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        String postData;
        // Only an exact "application/turtle" content type is read as a raw body. Any other type,
        // including one with a charset suffix, falls back to the "data" form field that
        // displayDataToForm's textarea submits.
        if( "application/turtle".equals(req.getContentType()) )
            {
                InputStream inStream = req.getInputStream();
                int contentLength = req.getContentLength(); 
                // With an unknown length (-1), readAll reads the whole stream at once and the loop
                // below is skipped, because 0 < -1 is false. With a known length, the array is
                // filled piece by piece until it is full or read reports end of stream.
                byte[] dataBytes = contentLength < 0 ? readAll(inStream) : new byte[contentLength];
                int bytesRead = 0;
                while( bytesRead < contentLength )
                    {
                        int count = inStream.read(dataBytes, bytesRead, contentLength - bytesRead);
                        if( count < 0 )
                            {
                                break;
                            }
                        bytesRead += count;
                        try
                            {
                                Thread.sleep(10);
                            }
                        catch ( InterruptedException ie )
                            {
                            }
                    }
                // Bytes are decoded with the platform default charset. If the stream ended early,
                // the unfilled tail of the array stays as zero bytes.
                postData = new String(dataBytes);
            }
        else
            {
                postData = req.getParameter("data");
            }
        if( postData == null || !m_idMgr.isValidTurtle( postData ) )
            {
                displayFailure(resp, "Invalid Turtle format");
                return;
            }
        String errMsg = null;
        if(m_idMgr != null)
            {
                // put returns null on success, or a message saying why the data was refused.
                errMsg = m_idMgr.put( req.getRequestURI(), postData );
            }
        if( errMsg != null )
            {
                displayFailure(resp, errMsg);
            }
        else
            {
                // After a successful store, the same request is handled as a GET, so the reply
                // shows the newly stored data in the same form or page.
                doGet(req, resp);
            }
    }

    /**
     * Gathers a stream of unknown length in 4096-byte chunks until read returns -1.
     */
    private byte[] readAll( InputStream inStream )
        throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while( (count = inStream.read(chunk)) != -1 )
            {
                buffer.write(chunk, 0, count);
            }
        return buffer.toByteArray();
    }

    /**
     * Writes through getOutputStream, so it works only before getWriter has been called on the
     * same response. Every caller here reaches it before any writer is obtained.
     */
    private void displayFailure(HttpServletResponse resp, String errMsg)
        throws IOException
    {
        ServletOutputStream out = resp.getOutputStream();
        out.println("<html>");
        out.println("<head><title></title></head><body><br><p><b>");
        out.println(errMsg);
        out.println("</br></p><br></body></html>");
    }

    /**
     * For example, with no stored serial number the name is "Taurus0000_" followed by the
     * formatted current time and ".id".
     */
    private String getDefaultFileName()
    {
        String start = DateFormats.getFileName().format(new Date(System.currentTimeMillis()) );
        String serialNum = IdentificationManager.instance().getTaurusSerialNumber();
        if(serialNum == null || serialNum.equals(""))
            {
                serialNum = new String("0000");
            }
        return ( "Taurus" + serialNum + "_" + start + ".id" );
    }
    
    private void saveDataToFile(HttpServletResponse resp, String idInfo)
    {
        try
            {
                OutputStream stream = resp.getOutputStream();
                if(stream == null)
                    {
                        Log.error(this, 2, "Output stream for HTTP Response is null.");
                        return;
                    }
                resp.setContentType("application/octet-stream");
                // The attachment disposition makes a browser offer the body as a download under
                // the generated name rather than display it.
                resp.setHeader("content-disposition", "attachment; filename=" + getDefaultFileName());
                // The text is encoded with the platform default charset, the same one doPost uses
                // to decode raw bodies.
                byte[] bytes = idInfo.getBytes();
                stream.write(bytes, 0, bytes.length);
                try
                    {
                        stream.flush();
                        stream.close();
                    }
                catch (IOException e)
                    {
                        Log.error(this, 3, "Closing file stream", e);
                    }
            }
        catch(Exception e)
            {
                // Any failure while writing is logged, and the status is set to 500 with a
                // plain-text type. Nothing more is written to the body.
                Log.error(this, 5, "IdentificationServlet.doGet critical error: ", e);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.setContentType("text/plain");
            }
    }
    
    private void displayDataToBrowser( PrintWriter out,
                                       String idInfo )
    {
        out.println("<HTML><HEAD><TITLE>");
        out.println("Identification information");
        out.println("</TITLE></HEAD><BODY>");
        // Only "<" is escaped, which is enough to keep the identification text from being read as
        // markup inside the pre block.
        out.println("<pre>"+stringReplace( idInfo, "<", "&lt;" )+"</pre>");
        out.println("</BODY></HTML>");
        out.close();
    }
    
    private void displayDataToForm( PrintWriter out,
                                    String idInfo,
                                    String requestURL )
    {
        out.println("<HTML><HEAD><TITLE>");
        out.println("Identification information");
        out.println("</TITLE></HEAD><BODY>");
        // The action URL is escaped for all four HTML-special characters. "&" is replaced first,
        // so the entities added by the later passes are not escaped again.
        out.println("<FORM NAME = \"Submit\" METHOD =\"POST\" ACTION=\"" +
                     stringReplace( stringReplace( stringReplace( stringReplace(
                         requestURL, "&", "&amp;" ), "\"", "&quot;" ), "<", "&lt;" ), ">", "&gt;" ) +
                     "\">");
        out.println("<TEXTAREA NAME=\"data\"; ROWS=30 COLS=80 WRAP=\"hard\">");
        // "&" is replaced before "<", so "a<b" becomes "a&lt;b". In the other order it would
        // become "a&amp;lt;b", and the textarea would show the entity text instead of "<".
        out.println(stringReplace( stringReplace( idInfo, "&", "&amp;" ), "<", "&lt;" ));
        out.println("</TEXTAREA><br>");
        out.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Post\" />");
        out.println("<INPUT TYPE=\"RESET\" VALUE=\"Reset\" />");
        out.println("</FORM ></BODY></HTML>");
        out.close();
    }
    
    /**
     * Replaces each non-overlapping occurrence from left to right, copying the text between
     * matches. For example, ("a<b<c", "<", "&lt;") gives "a&lt;b&lt;c". Every caller here passes a
     * one-character literal as subString.
     */
    private String stringReplace( String aString, 
                                  String subString,
                                  String newString )
    {
        StringBuffer result = new StringBuffer();
        int startingPosition=0;
        int subStringLength = subString.length();
        int subStringPosition=aString.indexOf( subString );
        while ( subStringPosition != -1 )
            {
                result.append( aString.substring( startingPosition, subStringPosition ) );
                result.append( newString );
                startingPosition = subStringPosition + subStringLength;
                subStringPosition = aString.indexOf( subString, startingPosition );
            }
        result.append( aString.substring(startingPosition) );
        return result.toString();
    }

    /**
     * Each line appears only when the manager returns a value for it. The dashed separator is
     * always added, so the block is never empty.
     */
    private String getTaurusUnitInfo()
    {
        StringBuffer unitInfo = new StringBuffer();
        String serialNum = m_idMgr.getTaurusSerialNumber();
        String unitVer = m_idMgr.getTaurusUnitVersion();
        
        if(serialNum != null) {
            unitInfo.append("Serial Number:  "+serialNum+"\n");
        }
        if(unitVer != null) {
            unitInfo.append("Unit Version:   "+unitVer+"\n");
        }
        unitInfo.append("-------------------------------------\n");
        
        return unitInfo.toString();
    }
    
    /**
     * Follows the same pattern as getTaurusUnitInfo, listing the product, U-Boot, root filesystem,
     * kernel and Taurus versions in that order. In an id view this block comes after the unit
     * block; in a firmware view it stands alone.
     */
    private String getPpcFirmwareInfo()
    {
        String ubootVer = m_idMgr.getUbootVersion();
        String rootfsVer = m_idMgr.getRootfsVersion();
        String kernelVer = m_idMgr.getKernelVersion();
        String taurusVer = ApolloVersion.getVersion();
        String productVer = ApolloVersion.getTaurusProductVersion();
        
        StringBuffer ppcFirmware = new StringBuffer();
        
        if(productVer != null) {
            ppcFirmware.append( "Taurus Product Version: "
                                + productVer + "\n");
        }
        if(ubootVer != null) {
            ppcFirmware.append("U-Boot Version: "+ubootVer+"\n");
        }
        if(rootfsVer != null) {  
            ppcFirmware.append("Rootfs Version: "+rootfsVer+"\n");
        }
        if(kernelVer != null) {
            ppcFirmware.append("Kernel Version: "+kernelVer+"\n");
        }
        if(taurusVer != null) {
            ppcFirmware.append("Taurus Version: "+taurusVer+"\n");
        }
        ppcFirmware.append("-------------------------------------\n");
        return ppcFirmware.toString();
    }
    
}
