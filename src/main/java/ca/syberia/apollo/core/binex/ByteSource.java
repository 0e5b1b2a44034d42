package ca.syberia.apollo.core.binex;

import ca.syberia.util.ByteArray;

import java.io.IOException;

public interface ByteSource 
{
	/**
	 * Returns how many bytes were placed in receiveBuffer; ByteRetriever treats 0 as a failed
	 * read.
	 */
	public abstract int readBytes(ByteArray receiveBuffer) throws IOException;
	
	/**
	 * Cleans up any running threads and/or connections. 
	 * Will be called by the client app to tell this to shutdown.
	 */
	void end() throws Exception;
}
