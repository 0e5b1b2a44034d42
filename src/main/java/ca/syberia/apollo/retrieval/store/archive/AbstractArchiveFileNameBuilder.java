package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.util.StringHelper;

/**
 * Abstract class that builds the prefix and extension for the archive file name.
 * There is no extension in the prefix string
 * 
 *
 */

public abstract class AbstractArchiveFileNameBuilder implements ArchiveFileNameBuilder
{
	private final String m_extension;

	/**
	 * @param extension file extension
	 */
	
	protected AbstractArchiveFileNameBuilder(String extension)
	{
		m_extension = extension;
	}

	/**
	 * Add network, station, location to the file name
	 * @param networkName name of the network
	 * @param stationName name of the station
	 * @param locationName name of the location
	 * @return network.station or network.station.location if locationName is not blank
	 */
	
	protected final StringBuilder getNetworkStationLocation(String networkName, String stationName, String locationName)
	{
		// The name always starts "network.station". With network "NN", station "STA" and location
		// "00" the result is "NN.STA.00".
		StringBuilder filename = new StringBuilder(networkName+ '.' + stationName);
		
		// A blank location adds no segment, so the name never ends in a trailing dot.
		if ( !StringHelper.isBlank(locationName))
			filename.append('.' + locationName);		
		
		// A new builder is returned on each call, so callers may append to it.
		return filename;
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.apollo.retrieval.store.archive.ArchiveFileNameBuilder#getExtension()
	 */
	@Override
	public final String getExtension()
	{
		return m_extension;
	}
	
}
