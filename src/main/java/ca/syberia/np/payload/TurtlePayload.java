package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

/**
 * A NP Payload that is comprised entirely of a set of RDF Triples. The
 * Turtle format is used to represent the information in the payload.
 */
public class TurtlePayload extends Payload implements RDFPayload {
    
    public static final Token TYPE_STRING = PredefinedTokens.TYPE_TURTLE;

    private static final int READ_CHUNK_SIZE = 8192;

	public TriplesBundle m_triples;
	public TurtleTriplesBundle m_turtle;
 	private String m_turtleString;

	/**
	 * Constructs an instance from header and payload information.
	 *  
	 * @param header the NP header
	 * @param stream the payload, <CODE>getType()</CODE> should
		return TYPE_STRING
	 * @throws UnknownObjectTypeException could not load payload
	 * @throws IOException   could not load payload
	 */
	public TurtlePayload(NPHeader header, DataInput stream) 
	    throws UnknownObjectTypeException, IOException {
		super(header, stream);
	}

	/**
	 * Constructs an instance from header and payload information.
	 *  
	 * @param header the NP header
	 * @param buffer the payload, <CODE>getType()</CODE> should
		return TYPE_STRING
	 * @throws UnknownObjectTypeException could not load payload
	 * @throws IOException   could not load payload
	 */
	public TurtlePayload(NPHeader header, byte[] buffer) 
	throws UnknownObjectTypeException, IOException {
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/**
	 * Constructs an instance from header information.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 */
	public TurtlePayload(NPHeader header, String name) {
		super(header, name);
	}


	/**
	 * Constructs an instance from header information.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 *      (in tokenized form)
	 */
	public TurtlePayload(NPHeader header, Token name) {
		super(header, name);
	}

	/**
	 * Constructs an instance from header information and the TTL.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 * @param turtle the turtle
	 * @throws TurtleException Error parsing the turtle doc
	 */
	public TurtlePayload(NPHeader header, String name, String turtle) throws TurtleException {
		super(header, name);
		m_turtle = new TurtleTriplesBundle(new StringReader(turtle));
		m_triples = TriplesBundle.load(m_turtle.getAllTriples());
	}

	/**
	 * Constructs an instance from header information and the TTL.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 *      (in tokenized form)
	 * @param turtle the turtle
	 * @throws TurtleException Error parsing the turtle doc
	 */
	public TurtlePayload(NPHeader header, Token name, String turtle) throws TurtleException {
		super(header, name);
		m_turtle = new TurtleTriplesBundle(new StringReader(turtle));
		m_triples = TriplesBundle.load(m_turtle.getAllTriples());
	}

	/**
	 * Constructs an instance from header information and the triples.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 * @param turtle the turtle
	 */
	public TurtlePayload(NPHeader header, String name, TriplesBundle turtle) {
		super(header, name);
		m_triples = turtle;
	}

	/**
	 * Constructs an instance from header information and the triples.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 * @param turtle the turtle
	 */
	public TurtlePayload(NPHeader header, String name, TurtleTriplesBundle turtle) {
		super(header, name);
		m_triples = TriplesBundle.load(turtle.getAllTriples());
	}

	/**
	 * Constructs an instance from header information and the triples.
	 *  
	 * @param header the NP header
	 * @param name the optional name of the object this pkt represents
	 *      (in tokenized form)
	 * @param turtle the turtle
	 */
	public TurtlePayload(NPHeader header, Token name, TriplesBundle turtle) {
		super(header, name);
		m_triples = turtle;
	}


	/**
	 * Constructs an instance from header and payload information.
	 *  
	 * @param header the NP header
	 * @param offsetToPayload the offset in <CODE>buffer</CODE> that at which
	 * 		the payload starts.
	 * @param buffer the payload and, possibly, subsequent packets. 
	 * 		 <CODE>getType()</CODE> should
		return TYPE_STRING
	 */
	public TurtlePayload(NPHeader header, ByteArray buffer, int offsetToPayload) {
		super(header, buffer, offsetToPayload);
	}


	/**
	 * @return The loaded TurtleTripleBundle
	 */
	public TurtleTriplesBundle getTurtle() {

	    TriplesBundle triples = getTriplesBundle();
	    if (m_turtle == null && triples != null) {
	        m_turtle = new TurtleTriplesBundle();
	        Iterator it = getTriples().iterator();
	        while(it.hasNext()) {
	            m_turtle.addTriple((Triple)it.next());
	        }
	    }
	    return m_turtle;
	}

	/**
	 * Set the turtle bundle.
	 * @param bundle The loaded TurtleTripleBundle
	 */
	public void setTurtle(TurtleTriplesBundle bundle) {
	    m_turtle = bundle;
	}
	
    /**
     * The triples of this series of values.
     * @return the triples
     * @throw NPException could not load turtle
     */
	public Collection getTriples(){
	    return getTriplesBundle().getTriples();
	}

    /**
     * The triples of this turtle, loaded from the payload bytes if needed.
     * @return The turtle
     * @throw NPException could not load turtle
     */
	public TriplesBundle getTriplesBundle(){

	    if (m_triples == null && hasByteArray()) {
	        try {
                load();
            } catch (Exception e) {
                throw new NPException("Could not load turtle!", e);
            }
	    }
	    return m_triples;
	}

    /**
     * Resets the triples.
     */
	public void setTriples(TriplesBundle triples) {
		m_triples = triples;
		m_turtle = null;
		m_turtleString = null;
		
		// Invalidate the payload byte array so that the 
		// values in the triples can be re-serialized
		resetByteArray();
	}
	
	public Token getType() {
	    return TYPE_STRING;
	}

	/**
	 * same as <CODE>getTime()</CODE>
	 */
	public long getEndTime() {
		return getTime();
	}

	public void writeBody(DataOutput stream) throws IOException {
        if (null == m_triples) {return;}
		byte[] buffer = getTurtleString().getBytes("UTF-8");
		stream.write(buffer);
	}

	public void loadBody(DataInput stream, int bodySize) throws IOException {
		if (bodySize < 0) {
		    throw new IOException("Invalid payload size: " + bodySize);
		}
		ByteArrayOutputStream body =
		    new ByteArrayOutputStream(Math.min(bodySize, READ_CHUNK_SIZE));
		byte[] chunk = new byte[Math.min(bodySize, READ_CHUNK_SIZE)];
		int remaining = bodySize;
		while (remaining > 0) {
		    int count = Math.min(remaining, chunk.length);
		    stream.readFully(chunk, 0, count);
		    body.write(chunk, 0, count);
		    remaining -= count;
		}
		
		try {
		    m_turtle = new TurtleTriplesBundle
                (new StringReader(body.toString("UTF-8")));
		    m_triples = TriplesBundle.load(m_turtle.getAllTriples());
		} catch (UnsupportedEncodingException e) {
		    // Should not get here
		}
	}

	public int sizeBody() {
        if (null == m_triples) {return 0;}
        try {
            return getTurtleString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return getTurtleString().length();
        }
	}
	
    public boolean equals(Object obj) {
        
        return super.equals(obj) &&
            isEquals(obj);
    }

    private boolean isEquals(Object obj)
    {
        if (obj == null) {return false;}
        if (!(obj instanceof TurtlePayload)) {return false;}
        TurtlePayload pay = (TurtlePayload)obj;
        
        TriplesBundle compBdl = pay.getTriplesBundle();
        TriplesBundle thisBdl = getTriplesBundle();

        if (compBdl == null || thisBdl == null) {
            
            if ((compBdl == null && thisBdl != null) ||
                (compBdl != null && thisBdl == null)) {
               
                if (thisBdl != null && compBdl != null) {
                    return getTurtle().equals(pay.getTurtle());
                }
                else if ((thisBdl != null && compBdl == null) ||
                        (thisBdl == null && compBdl != null)) {

                    return false;
                }
            }
        }
        else {
            return pay.getTriplesBundle().equals(getTriplesBundle());
        }
        return true;
    }

    private String getTurtleString() {
        if (null == m_turtleString) {
            m_turtleString = getTurtle().writeTriples();
        }
        return m_turtleString;
    }
}
