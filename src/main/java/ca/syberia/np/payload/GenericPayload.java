package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic container for holding data. This may be used for creation of new
 * payload types or for holding unknown payloads, without having to redefine
 * an entire interface.
 */
public class GenericPayload
	extends Payload
{
	/**
	 * Raw body bytes; null until loaded or set.
	 */
	private byte[] m_data;
	/**
	 * Read lazily from the byte array by getType while unset.
	 */
	private Token m_type;
	
	/**
	 * constructs an object from a DataInput stream.
	 */
	public GenericPayload(NPHeader header, DataInput stream)
	    throws UnknownObjectTypeException, IOException
	{
		super(header, stream);
	}
    
    /**
     * Construct a payload from a byte array. Offset specifies the offset 
     * relative to the start of the buffer, of the payload. 
     * 
     * @param npheader header of the payload
     * @param guts byte array.
     * @param offsetToPayload offset of the payload in the array
     */
	public GenericPayload(NPHeader npheader,
                   ByteArray   guts,
                   int         offsetToPayload)
    {
		super(npheader, guts, offsetToPayload);
    }
	
	public GenericPayload(NPHeader header, byte[] buffer)
		throws UnknownObjectTypeException, IOException
	{
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}
	
	public GenericPayload(NPHeader header, String dataSourceId)
	{
		super(header, dataSourceId);
	}

	public GenericPayload(NPHeader header, Token dataSource)
	{
		super(header, dataSource);
	}
	
	/**
	 * Generic bodies are opaque, so this always returns a new empty list.
	 */
	public List getTriples()
	{
		return new ArrayList(0);
	}
	
	/**
	 * read the contents of this payload from a DataInput stream.
	 */
	public void loadBody(DataInput stream, int bodySize)
		throws IOException
	{
		// A negative size is rejected before any buffer is allocated.
		if(bodySize < 0)
		{
			throw new IOException("Invalid body size: " + bodySize);
		}
		
		// we only want storage as big as our content
		int chunkSize = Math.min(bodySize, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		
		/// read in the contents
		int remaining = bodySize;
		while(remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			// readFully throws EOFException if the stream ends before n bytes.
			stream.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		m_data = out.toByteArray();
	}

	public void writeBody(DataOutput stream)
		throws IOException
	{
		if(m_data != null)
		{
			stream.write(m_data);
		}
	}
	
	/**
	 * returns the internal storage of this object as a byte[].
	 */
	public byte[] getData()
	{
		// load the data if we need to
		if(m_data == null && hasByteArray())
		{
			try
			{
				// Any load failure, checked or not, is rethrown as an unchecked NPException.
				load();
			}
			catch(Exception e)
			{ throw new NPException("Could not load generic data!", e); }
		}
		
		return m_data;
	}
	
	public void setData(byte[] data)
	{
		// Stores the caller's array itself; later changes to it show through.
		m_data = data;
	}
	
	public int sizeBody()
	{
		if(m_data == null)
		{
			// Missing data counts as an empty body.
			return 0;
		}
		return m_data.length;
	}
	
	public long getEndTime()
	{
		return getTime();
	}

	public Token getType()
	{
		if(m_type == null && hasByteArray())
		{
			setType(readType());
		}
		
		return m_type;
	}
	
	public void setType(Token t)
	{
		m_type = t;
	}
	
	/**
	 * returns true if the given object is exactly equal to this
	 * object.
	 */
	public boolean equals(Object obj)
	{
		// The type check runs before super.equals.
		if(!(obj instanceof GenericPayload))
		{
			return false;
		}
        
        if(!super.equals(obj))
        {
            return false;
        }

		GenericPayload pay = (GenericPayload)obj;
		
	    // Each getData call may load the data. Null on only one side is unequal, and null on both
	    // is equal.
	    if(pay.getData() == null && this.getData() != null)
	    {
	    	return false;
	    }

    	if(pay.getData() != null && this.getData() == null)
    	{
    		return false;
    	}

    	if(pay.getData() == null && this.getData() == null)
    	{
    		return true;
    	}

		if(pay.getData().length != this.getData().length)
		{
			return false;
		}

		byte[] payData = pay.getData();
		byte[] myData = this.getData();

		for(int i=0; i<myData.length; i++)
		{
			if(myData[i] != payData[i])
			{
				return false;
			}
		}

		return true;
	}
}
