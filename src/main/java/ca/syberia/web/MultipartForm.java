package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Parses the request once, during construction, into form parameters and at most one uploaded
 * file. Limits must come through the constructor, because the public setters have no effect after
 * parsing.
 */
public class MultipartForm  {
    
    private String m_stringContent;
    private FileItem m_contentItem;
    private byte[] m_content;
    private Map m_parameterMap; // Map<String, String> or Map<String, String[]>
    private Long m_maxSize = null;
    private Integer m_memoryMax = null;
    private String m_temperatoryRepos = null;
    
    public MultipartForm(HttpServletRequest request) 
    throws FileUploadException {
        // Passing -1 for both sizes and a null repository leaves the upload library's own defaults
        // in place.
        this(request, -1, -1, null);
    }

    public MultipartForm(HttpServletRequest request, long maxSize) 
    throws FileUploadException {
        this(request, maxSize, -1, null);
    }
    
    public MultipartForm(HttpServletRequest request, long maxSize, int memorySize, String tempRepostory) 
    throws FileUploadException {
        // Limits are stored before process runs, because process reads them.
        setSizeMax(maxSize);
        setMemoryMax(memorySize);
        setTempRepos(tempRepostory);
        process(request);
    }
    
    private void setTempRepos(String tempRepostory) {
        m_temperatoryRepos = tempRepostory;
    }
    
    private String getTempRepos() {
        return m_temperatoryRepos;
    }
    
    public void setMemoryMax(int memorySize) {
        // Zero or negative leaves the library's in-memory threshold unchanged.
        if (memorySize > 0) {
            m_memoryMax = new Integer(memorySize);
        }
    }
    
    /** Determines if the request is properly formatted as multi-part form data for file upload. 
     * @param request A request from an HTML form which might require file upload.
     * @return True if this is a properly formatted for for file upload, False if not.
     * */
    public static boolean isMultipartForm(HttpServletRequest request) {
        return FileUploadBase.isMultipartContent(request);
    }
    
    /** Gets the uploaded file as a String, decoded as ISO-8859-1.
     * It is up to the caller to interpret the String. It is unsuitable for true binary documents. 
     * @return The uploaded document as a String.
     * @throws FileUploadException The file could not be decoded as a String.
     * @see #getFileContentAsBytes()
     * */
    public String getStringContent() 
    throws FileUploadException {
        if (m_stringContent == null) { 
            try {
                // ISO-8859-1 maps each byte to one char, so every byte value survives. Java always
                // supports this charset, so the catch is not expected to run.
                m_stringContent = new String(getFileContentAsBytes(), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw new FileUploadException("Cannot convert upload to string" + e);
            }
        }
        return m_stringContent;
    }
    
    /** Gets the InputStream for the file content.
     * @return A stream of the file as uploaded
     * @throws IOException  The file could not be returned as a stream
     * @throws FileUploadException The file could not be found.
     */
    public InputStream getFileContentAsStream()
    throws IOException, FileUploadException {
        return getContentItem().getInputStream();
    }
    
    
    /** Gets the bytes of a properly formatted file upload form.
     * @return A byte array of the file upload
     * @throws FileUploadException If the file could not be found.
     * */
    public byte[] getFileContentAsBytes()
    throws FileUploadException {
        if (m_content == null) {
            // Loads the whole file into memory on the first call. Later calls return the same
            // array.
            m_content = getContentItem().get();
        }
        return m_content;
    }
    
    private FileItem getContentItem()
    throws FileUploadException {
        // Happens when the request was not multipart or carried no file part.
        if (m_contentItem == null) {
            throw new FileUploadException("Could not find the upload File in the request");
        }
        return m_contentItem;
    }
    
    public Map getParameterMap() {
        return m_parameterMap;
    }
    
    public String getParameter(String name) {
        Object value = m_parameterMap.get(name);
        // A repeated field returns its first value, and an absent name returns null.
        if (value instanceof String[]) {
            return ((String[]) value)[0];
        } else {
            return (String) value;
        }
    }
    
    public String[] getParameterValues(String name) {
        Object result = m_parameterMap.get(name);
        if (result instanceof String[]) {
            return (String[]) result;
        } else {
            // An absent name gives a one-element array holding null, not null itself.
            return new String[] { (String) result };
        }
    }
    
    /** Sets the maximum allowable size of the incoming request.
     * @param maxSize Any value less than 0 is unlimited. Otherwise, the maximum size that can be handled in bytes.
     * */    
    public void setSizeMax(long maxSize) {
        if (maxSize < 0) {
            m_maxSize = null;
        } else {
            m_maxSize = new Long(maxSize);
        }
    }
    
    private void process(HttpServletRequest req) throws FileUploadException {
        final boolean isMultipart = isMultipartForm(req);
        // A request that is not multipart leaves this map empty and sets no file item.
        m_parameterMap = new HashMap();
        
        if (isMultipart) {
            DiskFileUpload upload = new DiskFileUpload();
            if (m_maxSize != null) {
                upload.setSizeMax(m_maxSize.longValue());
            }
            
            if (m_memoryMax != null) {
                upload.setSizeThreshold(m_memoryMax.intValue());
            }
            
            if (getTempRepos() != null) {
                upload.setRepositoryPath(getTempRepos());
            }
            
            // parse the request
            List items = upload.parseRequest(req);

            // form fields become parameters, the remaining item is the uploaded file
            Iterator itr = items.iterator();
            while(itr.hasNext()) {
              FileItem item = (FileItem) itr.next();
              if (item.isFormField()) {
                  mapItem(item);
              } else {
                  // If several file parts arrive, the last one wins.
                  m_contentItem = item;
              }
            } 
          } 
    }

    private void mapItem(FileItem item) {
        String fieldName = item.getFieldName();
        Object strings = m_parameterMap.get(fieldName);
        // A single value is stored as a String, and repeats as a String[] grown by one each time.
        // For a=1, a=2, a=3 the map holds "1", then ["1","2"], then ["1","2","3"].
        if (strings != null) {
            // This parameter has already been seen
            String[] newStrings;
            if (strings instanceof String) {
                // This is the second time it was seen.
                newStrings = new String[2];
                newStrings[0] = (String) strings;
            } else {
                // This is > the second time it was seen.
                newStrings = new String[((String[]) strings).length + 1];
                System.arraycopy(strings, 0, newStrings, 0, newStrings.length - 1);
            }
            newStrings[newStrings.length - 1] = item.getString();
            m_parameterMap.put(fieldName, newStrings);
        } else {
            m_parameterMap.put(fieldName, item.getString());   
        }
    }
}
