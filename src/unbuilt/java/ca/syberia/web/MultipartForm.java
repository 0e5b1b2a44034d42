/*
 * Parses a multipart upload once, in the constructor, into a map of form fields and the text of an
 * uploaded file. A request that is not multipart leaves the map empty and no file, so
 * getFileContent then throws.
 */
package ca.syberia.web;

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
 * Utility for processing a multipart file upload request.
 *
 */
public class MultipartForm {

	private String m_fileContent;
	private Map m_parameterMap;

	public MultipartForm( HttpServletRequest request ) throws FileUploadException {
		process( request );
	}

	public String getFileContent() throws FileUploadException {
		// Null when the request was not multipart or held no file item.
		if (m_fileContent == null) {
			throw new FileUploadException("Could not find the upload File in the request");
		}
		return m_fileContent;
	}
	
	public String getParameter( String name ) {
		return(String) m_parameterMap.get( name );
	}
	
	private void process( HttpServletRequest req ) throws FileUploadException {
		boolean isMultipart = FileUploadBase.isMultipartContent( req );
        m_parameterMap = new HashMap();
        if ( isMultipart ) {
			DiskFileUpload upload = new DiskFileUpload();
			List items = upload.parseRequest( req );
			Iterator itr = items.iterator();
			while (itr.hasNext()) {
				FileItem item = (FileItem) itr.next();
				if ( item.isFormField() ) {
					// A repeated field name keeps only its last value; getParameter returns null
					// for names never sent.
					m_parameterMap.put( item.getFieldName(), item.getString() );
				} else {
					// With several file items, only the last one's content is kept.
					m_fileContent = item.getString();
				}
			}
		}
	}	
}
