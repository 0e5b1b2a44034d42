package ca.syberia.packet.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenDictionary;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A triple carried in the extension header block of a packet header or of a payload header. Its
 * fields are relative to the data source of the header it belongs to, which is its prefix, and the
 * header's token dictionary resolves its tokens when it is read or written.
 */
public class ExtensionHeader extends PrefixedTriple
{
	/**
	 * Not part of the encoded form; set when the extension header is added to a header.
	 */
	private NmxHeader m_header;

	/**
	 * An extension header for the given header, holding the fields of the given triple.
	 */
	public ExtensionHeader(NmxHeader header, Triple triple)
	{
		super(getDataSource(header), triple);
		m_header = header;
	}

	/**
	 * An extension header relative to the given data source, not yet attached to a header.
	 */
	public ExtensionHeader(InstrumentId dataSource, Triple triple)
	{
		super(dataSource, triple);
	}

	/**
	 * Reads one extension header of the given header from a stream.
	 */
	public ExtensionHeader(NmxHeader header, DataInput stream)
		throws IOException
	{
		super(getDataSource(header), stream, getTokens(header));
		m_header = header;
	}

	public NmxHeader getHeader()
	{
		return m_header;
	}

	/**
	 * Attaches this extension header to a header, whose data source becomes its prefix.
	 */
	public void setHeader(NmxHeader header)
	{
		m_header = header;
		NmxField dataSource = getDataSource(header);
		if (dataSource != null)
			setPrefix(dataSource);
	}

	/**
	 * The tokens are taken from the header at the time of writing, so a dictionary added to the
	 * packet after this extension header is used.
	 */
	public void write(DataOutput stream)
		throws IOException
	{
		setTokens(getTokens(m_header));
		super.write(stream);
	}

	private static InstrumentId getDataSource(NmxHeader header)
	{
		return header == null ? null : header.getDataSource();
	}

	private static TokenDictionary getTokens(NmxHeader header)
	{
		return header == null ? null : header.getTokens();
	}
}
