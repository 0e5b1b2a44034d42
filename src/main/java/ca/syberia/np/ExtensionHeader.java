package ca.syberia.np;

import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PrefixedNPTriple;
import ca.syberia.np.tokens.TokenDictionary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* This class has a reference to its NPHeader in addition to all the
* fields inherited from the PrefixedNPTriple class.
*/
public class ExtensionHeader extends PrefixedNPTriple {

	// not part of persistent state, must be set post-reconstruction
	private NPHeader m_header = null;
	
	/**
	* Create an ExtensionHeader instance with mandatory flag.
	*/	
	public ExtensionHeader(
		NPHeader header, String predicate, String subject, String object, boolean mandatory)
	{
		// This constructor takes predicate before subject, while NPTriple and the four-argument
		// constructor below take subject first.
		this(header, new NPTriple(subject, predicate, object, mandatory));
	}
	
	/**
	* <p>
	* This a convenience function to create an ExtensionHeader instance
	* and assign the mandatory field to <code>true</code>.
	* </p>
	*
	* @param header  An NPHeader instance
	* @param predicate  The predicate of a triple
	* @param subject  The subject of a triple
	* @param object  The object of a triple
	*/
	public ExtensionHeader(
		NPHeader header, String subject, String predicate, String object)
	{
		this(header, new NPTriple(subject, predicate, object, true));
	}

	public ExtensionHeader(NPHeader header, NPTriple t) {
		// header must be non-null here, because its data source is read before m_header is stored.
		super(header.getDataSource(), t);
		m_header = header;
	}

	/**
	* Instantiate a new ExtensionHeader instance from an input stream
	*
	* @param stream  A DataInput object
	*/
	public ExtensionHeader(NPHeader header, DataInput stream)
		throws IOException
	{
		super(header.getDataSource(), new NPTriple(stream));
		m_header = header;
	}

	/**
	* <p>
	* Instantiate a new ExtensionHeader instance from an input stream
	* with an associated token dictionary
	* </p>
	*
	* @param header  An NPHeader instance
	* @param stream An DataInput instance
	* @param tokens A token dictionary
	*/
	public ExtensionHeader(NPHeader header, DataInput stream, TokenDictionary tokens)
		throws IOException
	{
		super((header == null) ? null : header.getDataSource(), stream, tokens);
		m_header = header;
	}

	/**
	* <p>
	* Instantiate a new ExtensionHeader instance from an input stream
	* with an associated token dictionary
	* </p>
	*
	* @param stream  A DataInput object
	* @param tokens  A token dictionary
	*/
	public ExtensionHeader(DataInput stream, TokenDictionary tokens)
		throws IOException
	{
		this(null, stream, tokens);
	}

	

	/**
	 * Tokens are taken from the current header on every read, so a header set after reconstruction
	 * is used. With no header, the tokens are set to null.
	 */
	public void read(DataInput stream) throws IOException {
		setTokens( (m_header == null) ? null : m_header.getTokens() );
		super.read(stream);
	}

	public void write(DataOutput stream) throws IOException {
		// Write refreshes the tokens the same way, so it uses the dictionary of whatever header is
		// attached at that moment.
		setTokens( (m_header == null) ? null : m_header.getTokens() );
		super.write(stream);
	}
	
	public NPHeader getHeader() {
		return m_header;
	}
	
	public void setHeader(NPHeader header) {
		m_header = header;	
	}
	
	public boolean equals(Object obj) {
		// The headers must match by equals before the triple fields are compared. A null header
		// matches only another null header.
		return ((obj instanceof ExtensionHeader)
			&& (getHeader() == null
				? ((ExtensionHeader) obj).getHeader() == null
				: getHeader().equals(((ExtensionHeader) obj).getHeader()))
			&& (super.equals(obj)));
	}
}
