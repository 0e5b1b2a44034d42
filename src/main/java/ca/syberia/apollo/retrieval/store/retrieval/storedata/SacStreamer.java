/*
 * Writes the conversion description with SAC as the output format, keeping the inherited location
 * and output file name triples.
 */
package ca.syberia.apollo.retrieval.store.retrieval.storedata;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;

public class SacStreamer extends PositionStoreDataStreamer
{
	private final static NmxField FORMAT_SAC = PredefinedTokens.NMX_DATA_FORMAT_SAC; 
	
	public SacStreamer()
	{
		super(FORMAT_SAC);
	}

	public SacStreamer(GlobalMetadata globalMetadata)
	{
		super(FORMAT_SAC, globalMetadata);
	}
}
