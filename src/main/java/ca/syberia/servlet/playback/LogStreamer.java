/*
 * Turns each playback packet into one text log line written to the output stream. For every packet
 * the field values are cleared first. loadFromTriples then finds which triple subjects carry the
 * message, severity, error number, class name and thread, using each subject's metadata type, and
 * reads their rdf:value. writeEntry formats a timestamp, severity letter, padded thread name,
 * dot-padded source, bracketed error number and message, ending with CRLF. The resolved subject
 * tokens are kept across packets and are re-resolved only when the message is not found or when
 * init or startNextBand resets them. finish must run to flush the buffered writer.
 */
package ca.syberia.servlet.playback;

import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LogStreamer extends PlaybackStreamer
{
private static int THREAD_NAME_FIELD_WIDTH = 15;
private static int SOURCE_FIELD_WIDTH = 20;
private static final String CLOSE_BRACKET_DELIM = ") ";
private static final String OPEN_BRACKET_DELIM = "(";
private static final String STD_DELIM = " ";
private static final String DOT_DELIM = ".";
private static final String CR_DELIM = "\r\n";
private static final String NO_THREAD_NAME = "NoThread  ";
private static final String NO_SOURCE = "NoSource............";

/**
 * Maps severity value tokens to the one-letter code written in each line; a value not in the map
 * leaves the severity column blank.
 */
private static HashMap SEVERITY_VALUE_URIS;
static {
	SEVERITY_VALUE_URIS = new HashMap();
	SEVERITY_VALUE_URIS.put( PredefinedTokens.NMX_LOG_SEVERITY_DEBUG, "D");
	SEVERITY_VALUE_URIS.put( PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, "V");
	SEVERITY_VALUE_URIS.put( PredefinedTokens.NMX_LOG_SEVERITY_INFO, "I");
	SEVERITY_VALUE_URIS.put( PredefinedTokens.NMX_LOG_SEVERITY_WARNING, "W");
	SEVERITY_VALUE_URIS.put( PredefinedTokens.NMX_LOG_SEVERITY_ERROR, "E");
	SEVERITY_VALUE_URIS.put( PredefinedTokens.NMX_LOG_SEVERITY_FATAL, "F");
};

/**
 * Date strings keyed by the start of their second in millis; getTimeString reuses one when
 * present.
 */
private static HashMap m_timeStrings = new HashMap();	// <Long> -> <String>


// event fields
private String m_errorNumber;
/**
 * Subject tokens resolved for each field; unlike the field values, they survive between packets,
 * so later packets are read without a metadata lookup.
 */
private Object m_errorNumberResource = null;
private String m_message;
private Object m_messageResource = null;
/**
 * resetFields replaces this initial value before any packet is written, so it does not reach
 * output through processPacket.
 */
private String m_severity = "X";
private Object m_severityResource = null;
private String m_className;
private Object m_classNameResource = null;
private String m_thread;
private Object m_threadResource = null;
private long m_time;	// millis
/**
 * Created in setOutputStream; it stays null until a stream is set, and writeEntry treats that as a
 * reason to stop.
 */
private OutputStreamWriter m_writer;

public LogStreamer() {}
public LogStreamer( OutputStream out ) { setOutputStream( out );}

public void startNextBand(){
	super.startNextBand();
	// Clearing the resources forces the next packet to resolve its subject tokens again from
	// metadata.
	resetFields();
	resetResources();
}

public void setOutputStream( OutputStream out ) {
	super.setOutputStream( out );
	// The writer uses the platform default charset and buffers its output, so finish has to flush
	// it.
	m_writer = new OutputStreamWriter( getOutputStream() );
}

/**
 * Resets resource and field state
 */
public void init() {
	super.init();
	resetResources();
	resetFields();
}


public synchronized void processPacket( NPPacket pkt ) {
	// Only the values are cleared for each packet; the cached resource tokens are kept.
	resetFields();

	loadFromTriples( pkt );
	writeEntry( pkt );

	// Superclass handling runs after the line has been written.
	super.processPacket( pkt );
}

private void resetResources() {
	// resource tokens
	m_messageResource = null;
	m_classNameResource = null;
	m_severityResource = null;
	m_errorNumberResource = null;
	m_threadResource = null;
}

private void resetFields() {
	// field tokens
	m_errorNumber = null;
	m_message = null;
	m_severity = null;
	m_thread = null;
	m_className = null;
}

private boolean isNoneSet() {
	return m_severity == null
			&& m_thread == null 
			&& m_message == null 
			&& m_errorNumber == null 
			&& m_className == null;
}

private void setResources( Collection triples ){
	MetaManager meta = NPStore.instance().getMetaManager();
	// resolve resource tokens
	Map typeMap = new HashMap();
	for ( Iterator it = triples.iterator(); it.hasNext(); ) {
		Token type;
		NPTriple triple = (NPTriple)it.next();
		Token resource = triple.getNPSubject();
		// if type not already determined then get it from metadata
		type = (Token)typeMap.get( resource );
		if ( type == null ) {
			// a cached null means the type is unknown
			if ( typeMap.containsKey( resource ) ) continue;
			type = meta.getTypeOfResource( resource );
			typeMap.put( resource, type );
			if ( type == null ) {
				Log.warning( this, 1, "Metadata not available for resource: " +
						resource.toString() );
				continue;
			}
		}
		// Subjects of any other type are ignored; if two subjects share a type, the one met later
		// in iteration wins.
		if ( type.equals(
				PredefinedTokens.NMX_TYPE_LOG_CLASSNAME ) ) {
			m_classNameResource = resource;
		} else if ( type.equals(
				PredefinedTokens.NMX_TYPE_LOG_MESSAGE ) ) {
			m_messageResource = resource;
		} else if ( type.equals(
				PredefinedTokens.NMX_TYPE_LOG_THREAD ) ) {
			m_threadResource = resource;
		} else if ( type.equals(
				PredefinedTokens.NMX_TYPE_LOG_NUMBER ) ) {
			m_errorNumberResource = resource;
		} else if ( type.equals(
				PredefinedTokens.NMX_TYPE_LOG_SEVERITY ) ) {
			m_severityResource = resource;
		}
	}
}

private void loadFromTriples( NPPacket pkt ) {
	// packet time in millis
	m_time = pkt.getTime() / 1000000L;
	TriplesBundle triples = pkt.getTriples();
	Collection tripleColl = triples.getTriples();

	// emulate 1 event only
	if ( m_messageResource == null ) setResources( tripleColl );
	if ( m_messageResource != null ) {
		m_message = getValueAsString( triples, m_messageResource );
	}
	// if message not found try again
	if ( m_message == null ) {
		// The cached message subject did not yield a value in this packet, so subjects are
		// resolved from this packet's triples. Other cached subjects are replaced only where this
		// packet supplies the same type.
		setResources( tripleColl );
		if ( m_messageResource != null ) {
			m_message = getValueAsString( triples, m_messageResource );
		}
	}

	if ( m_errorNumberResource != null ) {
		m_errorNumber = getValueAsString( triples, m_errorNumberResource );
	}
	if ( m_severityResource != null ) {
		Object value = getValue( triples, m_severityResource );
		// The lookup uses the value token itself, not its string form.
		if ( value != null )
			m_severity = (String)SEVERITY_VALUE_URIS.get( value );
	}
	if ( m_classNameResource != null ) {
		m_className = getValueAsString( triples, m_classNameResource );
	}
	if ( m_threadResource != null ) {
		m_thread = getValueAsString( triples, m_threadResource );
	}
}


private void writeEntry( NPPacket pkt ){
	try {
		if ( m_writer == null ) {
			Log.warning( this, 2, "Problem writing output: no OutputStream" );
			setDone( true );
		} else if ( isNoneSet() ) {
			Log.debug( this, 3, "Problem writing output: no apparent log data in pkt: " + pkt.toString() );
		} else {
			StringBuffer buffer = new StringBuffer();

			// prepare timestamp format
			getTimeString( buffer );
			buffer.append( STD_DELIM );
			if ( m_severity != null ) buffer.append( m_severity );

			buffer.append( STD_DELIM );
			writeThreadName( buffer );

			buffer.append( STD_DELIM );
			writeSource( buffer ) ;

			buffer.append( OPEN_BRACKET_DELIM );
			if ( m_errorNumber != null ) buffer.append( m_errorNumber );

			buffer.append( CLOSE_BRACKET_DELIM );
			if ( m_message != null )
				buffer.append( m_message );
			buffer.append( CR_DELIM );
			m_writer.write( buffer.toString() );
		}
	} catch ( IOException ioex ) {
		Log.error( this, 4, "Request terminated" );
		// A write failure calls setDone(true), the same as a missing writer.
		setDone( true );
	}
}

private void getTimeString( StringBuffer buffer ) {
	long timeSec;
	// get time string for this 1 s resolution
	timeSec = (long)(1000.0 * Math.floor( m_time / 1000 ));
	long timeMSec = m_time - timeSec;
	String dateString =(String)m_timeStrings.get( Long.valueOf( timeSec ) );
	if ( dateString != null ) {
		// A cached string for this second is cut to its first 20 characters, and the millis are
		// appended zero-padded to 3 digits, so 7 becomes 007.
		String timeMSecStr = "" + timeMSec;
		while( timeMSecStr.length() < 3 ) timeMSecStr = "0" + timeMSecStr;
		buffer.append( dateString.substring( 0, 20 ) );
		buffer.append( timeMSecStr );
	} else {
		// Without a cached string, the full ISO 8601 form with millis is formatted for this time.
		dateString = DateFormats.getISO8601WithMillis().format( m_time );
		buffer.append( dateString );
	}
}

/**
 * Value of resource having rdf:value property
 * @param resource
 * @return object or null if not found
 */
private Object getValue( TriplesBundle triples, Object resource ){
	TriplesBundle values =
		triples.getWithSubjectPredicate( resource, PredefinedTokens.RDF_VALUE );
	// Only the first rdf:value triple of the subject is used.
	if ( values.size() > 0 ) {
		return ((NPTriple)values.iterator().next()).getRdfObject();
	}
	return null;
}

private String getValueAsString( TriplesBundle triples, Object resource ) {
	Object value = getValue( triples, resource );
	if ( value != null ) return value.toString();
	return null;
}

/**
 * Pad and add threadname
 * @param buffer
 */
private void writeThreadName( StringBuffer buffer ) {
	String threadNameString = (m_thread == null) ?
			NO_THREAD_NAME : m_thread.toString();
	// Pads with spaces up to 15 characters or cuts to 15, so this column is always 15 wide; for
	// example, main gets 11 trailing spaces.
	if ( threadNameString.length() < THREAD_NAME_FIELD_WIDTH ) {
		buffer.append( threadNameString );
		for ( int i=0; i<THREAD_NAME_FIELD_WIDTH - threadNameString.length(); i++ ){
			buffer.append( STD_DELIM );
		}
	} else {
		buffer.append( threadNameString.substring( 0, THREAD_NAME_FIELD_WIDTH ) );
	}
}

/**
 * Pad and add source
 * @param buffer
 */
private void writeSource( StringBuffer buffer ) {
	String sourceString = ( m_className == null ) ?
			NO_SOURCE : m_className.toString();
	// The source is never cut: shorter names are padded with dots to 20 characters, and longer
	// ones push the rest of the line to the right.
	buffer.append( sourceString );
	if ( sourceString.length() < SOURCE_FIELD_WIDTH ) {
		for ( int i=0; i<SOURCE_FIELD_WIDTH - sourceString.length(); i++ ){
			buffer.append( DOT_DELIM );
		}
	}
}

public void finish() {
	try {
		super.finish();
		// Flushing after the superclass finishes pushes the buffered text to the underlying
		// stream; a failure is only logged.
		m_writer.flush();
	} catch ( IOException ioex ) {
		Log.warning( this, 5, "Could not flush output stream", ioex );
	}
}

}
