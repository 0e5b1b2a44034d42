/*
 * LogEntry holds one log record (error number, message, severity, source class, thread name, time
 * in milliseconds) and converts it to and from RDF triples. An entry built from its fields
 * produces its triples lazily in getTriples and caches them; getPacket then wraps those triples in
 * an NPPacket. setTriples goes the other way, reading fields back from triples by looking up each
 * subject's type in the Metadata service. getUserString gives readable text with stack-trace
 * detail cut down, and isDuplicate matches entries by severity, error number, source and thread.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.log.StoreLogPacketSource;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class LogEntry extends Alert 
	{

	private int m_errNum;
	private String m_message;
	private int m_severity;
	private String m_source;
	private String m_threadName;
	private long m_time;
	/**
	 * Cache filled once by getTriples and never cleared, so fields changed later by setTriples do
	 * not show up in triples already built.
	 */
	private Collection m_triples;
	
	public LogEntry( int errNum, String message, int severity, String source, String threadName, long time )
		{
		m_errNum = errNum;
		m_message = message;
		m_severity = severity;
		m_source = source;
		m_threadName = threadName;
		m_time = time;
		}

	/**
	 * Only the time is set here; the other fields keep their defaults (0 or null) unless
	 * setTriples fills them in.
	 */
	public LogEntry( long timeInMillis, Collection triples )
		{
		super( timeInMillis, triples );
		m_time = timeInMillis;
		}
		
	public String toString()
		{
		return "LogEntry[Source: " + getSource() + ", Time: " + getTime() + ", Severity: " + getSeverity() +", ErrNum: " + getErrNum() + ", ThreadName: " + getThreadName() + ", Message: " + getMessage() + "]";
		}

	public NmxField getType()
		{
		return PredefinedTokens.NMX_ALERT_TYPE_ERROR;
		}
	
	public String getUserString()
		{
		// With a null message, writeLogAlert is handed null and turns it into "", so the result is
		// just the severity label, thread and source prefix.
		String message = getMessage();
		if ( message == null )
			message = writeLogAlert( getSeverity(), getSource(), getMessage(), getThreadName() );

		// The test is "> 0", so "EXCEPTION" at the very start of the message does not trigger
		// trimming.
		if ( message.indexOf( "EXCEPTION" ) > 0 )
			message = removeStackTrace( message );
		return message;
		}

	public Collection getTriples()
		{
		if ( m_triples == null )
			{
			m_triples = new ArrayList( 5 );
			m_triples.add( new Triple( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME, PredefinedTokens.RDF_VALUE,  NmxFieldFactory.load( m_source, true ), true ) ); 

			m_triples.add( new Triple( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE, PredefinedTokens.RDF_VALUE,  NmxFieldFactory.load( m_message, true ), true ) ); 
			
			m_triples.add( new Triple( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER, PredefinedTokens.RDF_VALUE,  NmxNumber.get( m_errNum ), true ) );
			
			// m_severity is used directly as an array index, so it must lie within
			// SEVERITY_VALUE_URIS or this throws ArrayIndexOutOfBoundsException.
			m_triples.add( new Triple( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY, PredefinedTokens.RDF_VALUE, StoreLogPacketSource.SEVERITY_VALUE_URIS[m_severity], false ) );
			
			// The thread triple is added only for a non-empty name, so the list holds four or five
			// triples.
			if ( (m_threadName != null) && (m_threadName.length() > 0) )
				m_triples.add( new Triple( PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD, PredefinedTokens.RDF_VALUE,  NmxFieldFactory.load( m_threadName, true ), true ) ); 
			}
			
		return m_triples;
		}
	
	public void setTriples( Collection triples )
		{
		Metadata metaMgr = ApolloServiceLocator.getServiceLocator().getMetadata();
		for ( Iterator iter = triples.iterator(); iter.hasNext();  )
			{
			Triple triple = (Triple)iter.next();
			// Triples whose subject has no known type are skipped rather than rejected.
			NmxField typeToken = metaMgr.getType( triple.getSubjectField() );
			if ( typeToken == null )
				continue;
			if ( typeToken.equals( PredefinedTokens.NMX_TYPE_LOG_CLASSNAME ) )
				{
				m_source = triple.getObject();
				}
			if ( typeToken.equals( PredefinedTokens.NMX_TYPE_LOG_MESSAGE ) )
				{
				m_message = triple.getObject();
				}
			if ( typeToken.equals( PredefinedTokens.NMX_TYPE_LOG_THREAD ) )
				{
				m_threadName = triple.getObject();
				}
			if ( typeToken.equals( PredefinedTokens.NMX_TYPE_LOG_NUMBER ) )
				{
				// A non-numeric object makes parseInt throw NumberFormatException, which leaves
				// the fields set so far already changed.
				m_errNum = Integer.parseInt( triple.getObject() );
				}
			if ( typeToken.equals( PredefinedTokens.NMX_TYPE_LOG_SEVERITY ) )
				{
				m_severity = getSeverity( triple.getObjectField() );
				}
			}
		}
	
	/**
	 * adjTime is in nanoseconds, as getPacket supplies it; the payload receives the same cached
	 * triples that getTriples returns.
	 */
	NPPacket createLogNpPacket( int seqNo, int metaSeqNo, InstrumentId dataSource, long adjTime )
		{
		NPPacket packet = NpPacketFactory.instance().create( seqNo, metaSeqNo, adjTime, BandId.get( dataSource, PredefinedTokens.BAND_LOG_APOLLO ), PredefinedTokens.BAND_LOG_APOLLO_META );
        RDFPayload payload = NpPacketFactory.instance().createBinaryRdf( packet.getHeader(), PredefinedTokens.PAYLOAD_LOG );
        for ( Iterator iter = getTriples().iterator(); iter.hasNext(); )
    		payload.addTriple( (Triple)iter.next() );
        packet.addPayload( payload );
        return packet;
		}

	/**
	 * @return error code associated with this event
	 */
	public int getErrNum()
		{
		return m_errNum;
		}
	public String getMessage()
		{
		return m_message;
		}
	
	/**
	 * Builds an NPPacket holding this entry's triples, time-stamped in nanoseconds.
	 */
	public NPPacket getPacket( int seqNo, int metaSeqNo, InstrumentId dataSource )
		{
		// Milliseconds become nanoseconds, e.g. 1500 ms becomes 1,500,000,000 ns.
		return createLogNpPacket( seqNo, metaSeqNo, dataSource, m_time * 1000000 );
		}
	
	/**
	 * Severity level, used as an index into Log.severityLabel.
	 */
	public int getSeverity()
		{
		return m_severity;
		}
	
	public String getSource()
		{
		return m_source;
		}
		
	public String getThreadName()
		{
		return m_threadName;
		}

	public long getTime()
		{
		return m_time;
		}


	/**
	 * Builds "label thread source message", leaving out each part that is null and the label when
	 * severity is outside Log.severityLabel.
	 */
	private String writeLogAlert( int severity, String source, String message, String threadName )
		{
		StringBuffer buffer = new StringBuffer();
		if ( (severity >= 0) && (severity < Log.severityLabel.length) )
			{
			buffer.append( Log.severityLabel[severity] );
			buffer.append( " " );
			}
		if ( threadName != null )
			{
			buffer.append( threadName );
			buffer.append( " " );
			}
		if ( source != null )
			{
			buffer.append( source );
			buffer.append( " " );
			}
		if ( message == null )
			message = "";

		if ( message.indexOf( "EXCEPTION" ) > 0 )
			message = removeStackTrace( message );

		buffer.append( message );
		return buffer.toString();
		}
	
	
	/**
	 * Maps severity tokens to levels: debug 0, verbose 1, info 2, warning 3, error 4, fatal 5, and
	 * any other token 6.
	 */
	private int getSeverity( NmxField severity )
		{
        if ( severity.equals( PredefinedTokens.NMX_LOG_SEVERITY_ERROR ) )
	    	{
	    	return 4;
	    	}
		if ( severity.equals( PredefinedTokens.NMX_LOG_SEVERITY_WARNING ) )
	    	{
	    	return 3;
	    	}
        else if ( severity.equals( PredefinedTokens.NMX_LOG_SEVERITY_FATAL ) )
	    	{
	    	return 5;
	    	}
        else if ( severity.equals( PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE ) )
	    	{
	    	return 1;
	    	}
        else if ( severity.equals( PredefinedTokens.NMX_LOG_SEVERITY_INFO ) )
	    	{
	    	return 2;
	    	}
        else if ( severity.equals( PredefinedTokens.NMX_LOG_SEVERITY_DEBUG ) )
	    	{
	    	return 0;
	    	}

		return 6;
		}

	
	private String removeStackTrace( String message )
		{
		StringBuffer result = new StringBuffer(); 
		try
			{
			// The first token, up to the first '\' or '>', is dropped; the text after it, up to
			// the next ':', '&' or '|', is kept and trimmed.
			StringTokenizer tokenizer = new StringTokenizer( message, "\\>", false );
			if ( tokenizer.hasMoreTokens() )
				tokenizer.nextToken( "\\>" );
			result.append( tokenizer.nextToken( ":&|" ).trim() );
			}
		catch( NoSuchElementException e )
			{
			}
		return result.toString();
		}

	public boolean isDuplicate( Alert alert )
		{
		if ( alert == null )
			return false;
		
		LogEntry entry;
		try { 
			// A non-LogEntry alert fails this cast and is reported as not a duplicate.
			entry = (LogEntry)alert;
			}
		catch ( ClassCastException e )
			{
			return false;	
			}
			
		// A null source or thread on either side always makes the entries count as distinct.
		if ( (getSource() == null) || (entry.getSource() == null) || (getThreadName() == null) || (entry.getThreadName() == null) )
			return false;
		
		// Message and time are not compared, so entries that differ only in text or timestamp
		// still count as duplicates.
		if ( (getSeverity() == entry.getSeverity()) && 
			(getErrNum() == entry.getErrNum()) &&
			(getSource().equals( entry.getSource() )) &&
			(getThreadName().equals( entry.getThreadName() )) )
			{
			return true;
			}
			
		return false;
		}
	}
