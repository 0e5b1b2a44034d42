/*
 * Declares the synchronous RPC contract the server side implements for the output location page.
 * It covers reading the stored directory and specs, setters and validation that return a boolean
 * result, base directory creation, and computing a sample path from a config adapter.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializableException;

public interface OutputLocationService 
extends RemoteService 
{
	static final String relativeURL = "outputLocationService";
	
	boolean createBaseDirectory(String baseDir) throws SerializableException;
	
	boolean setDirectory(String baseDir) throws SerializableException;
	
	String getDirectory() throws SerializableException;
	
	String getSubDirectorySpec() throws SerializableException;

	boolean setSubDirectorySpec(String subDir, String filename) throws SerializableException;
	
	String getFileNameSpec() throws SerializableException;
	
	boolean validateDirectory(String directory) throws SerializableException;
	
	/**
	 * The page treats a null return as an invalid path and shows the raw box texts instead.
	 */
	String getSampleOutputPath(OverallConfigUiAdapter adp);
}
