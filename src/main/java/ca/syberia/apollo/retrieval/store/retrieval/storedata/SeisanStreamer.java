/*
 * Writes the conversion description with SEISAN as the output format. It extends the base
 * directly, so it adds no location or file name triple.
 */
package ca.syberia.apollo.retrieval.store.retrieval.storedata;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;

public class SeisanStreamer extends AbstractStoreDataStreamer
{
	private final static NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_SEISAN;
	
	public SeisanStreamer()
	{
		this(null);
	}

	public SeisanStreamer(GlobalMetadata globalMetadata)
	{
		super(globalMetadata);
	}

	public NmxField getFormat()
	{
		return FORMAT;
	}
}
