/*
 * Records the outcome of fetching a URL: the URL, status code and content length, all fixed at
 * construction, plus a packet count that starts at 0 and is set later through setNumPackets. isOk
 * accepts any 2xx code, while isGone matches only 410.
 */
package ca.syberia.apollo.acq;

import java.net.URL;

public class DataResponse 
{
    private final URL  m_url;
    private final int  m_responseCode;
    private final int  m_contentLength;
    private int m_numPackets;

    public DataResponse(URL url, int responseCode, int contentLength) {
        m_url = url ;
        m_responseCode = responseCode;
        m_contentLength = contentLength;
        m_numPackets = 0; 
    }
    
    public String getHost() {
        return m_url.getHost();
    }
    
    public int getNumPackets() {
        return m_numPackets;
    }

    public void setNumPackets(int numPackets) {
        m_numPackets = numPackets;
    }

    public int getResponseCode() {
        return m_responseCode;
    }

    public int getContentLength() {
        return m_contentLength;
    }
    
    public boolean isOk() {
        return (m_responseCode>=200 && m_responseCode<300);
    }
    
    public boolean isGone() {
        return (m_responseCode==410);
    }
}
