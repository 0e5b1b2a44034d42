/*
 * Represents a log message as an alert that can be built from plain fields or from RDF triples,
 * and turned back into triples and a log packet. setTriples fills the fields by asking the store's
 * MetaManager for each triple subject's type. getTriples builds and caches four or five triples
 * from the fields, and getPacket wraps that cached list in a binary RDF payload on the log band.
 * getUserString gives the display text and isDuplicate decides which entries repeat one another.
 */
package ca.syberia.apollo.alert;

import ca.syberia.apollo.NPLog;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class LogEntry extends Alert {
	private int m_errNum;
	private String m_message;
	private int	m_severity;
	private String m_source;
	private String m_threadName;
	private long m_time;
	/**
	 * Built once by getTriples and reused on every later call.
	 */
	private Collection m_triples;

	public LogEntry(int errNum,
			String message,
			int severity,
			String source,
			String threadName,
			long time) {
		super();
		m_errNum = errNum;
		m_message = message;
		m_severity = severity;
		m_source = source;
		m_threadName = threadName;
		m_time = time;
	}

	/**
	 * Also stores the time in m_time so getTime and getPacket see it; the other fields keep their
	 * defaults unless setTriples fills them.
	 */
	public LogEntry(long timeInMillis, Collection triples) {
		super(timeInMillis, triples);
		m_time = timeInMillis;
	}

	public String toString() {
		return new StringBuffer("LogEntry[Source: ").append(getSource())
			.append(", Time: ").append(getTime())
			.append(", Severity: ").append(getSeverity())
			.append(", ErrNum: ").append(getErrNum())
			.append(", ThreadName: ").append(getThreadName())
			.append(", Message: ").append(getMessage())
			.append("]\n").toString();
	}

	public Token getType() {
		return PredefinedTokens.NMX_ALERT_TYPE_ERROR;
	}

	public String getUserString() {
		String message = getMessage();
		// With no message, text is built from the severity label, thread and source; the null
		// message becomes empty, so thread "main" and source "Foo" give the label followed by
		// "main Foo " with a trailing space.
		if (message == null) {
			 message = writeLogAlert(getSeverity(), getSource(), getMessage(), getThreadName());
		}
		// The test is greater than zero, so only a marker found after the first character triggers
		// stripping.
		if (message.indexOf("EXCEPTION")>0) {
			// If the message contains a Java stack trace, strip it.
			message = removeStackTrace(message);
		}

		return message;
	}

	public Collection getTriples() {
		// The thread triple is added only for a non-empty thread name, so the list holds four or
		// five triples.
		if (m_triples == null) {
			m_triples = new ArrayList(5);
			m_triples.add(new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME,
				PredefinedTokens.RDF_VALUE, m_source));
			m_triples.add(new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE,
				PredefinedTokens.RDF_VALUE, m_message));
			m_triples.add(new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER,
				PredefinedTokens.RDF_VALUE, new Integer(m_errNum)));
			// m_severity must be a valid index into NPLog.SEVERITY_VALUE_URIS or this throws
			// ArrayIndexOutOfBoundsException.
			m_triples.add(new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY,
				PredefinedTokens.RDF_VALUE, NPLog.SEVERITY_VALUE_URIS[m_severity]));
			if (m_threadName != null && m_threadName.length() > 0)
				m_triples.add(new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD,
					PredefinedTokens.RDF_VALUE, m_threadName));
		}
		return m_triples;
	}

	public void setTriples(Collection triples) {
		MetaManager metaMgr = NPStore.instance().getMetaManager();
		Iterator itr = triples.iterator();
		while (itr.hasNext()) {
			NPTriple triple = (NPTriple)itr.next();
			// Each triple is classified by the type recorded for its subject, not by its
			// predicate; subjects of unknown type are skipped, and a later triple of the same type
			// overwrites an earlier one.
			Token typeToken = metaMgr.getTypeOfResource(triple.getNPSubject());
			if (typeToken == null)
				continue;

			if (typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_CLASSNAME))
				m_source = triple.getObject();
			if (typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_MESSAGE))
				m_message = triple.getObject();
			if (typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_THREAD))
				m_threadName = triple.getObject();
			if (typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_NUMBER))
				m_errNum = Integer.parseInt(triple.getObject());
			if (typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_SEVERITY))
				m_severity = getSeverity((Token)triple.getRdfObject());
		}
	}

	/**
	 * Builds a packet with the given sequence number, 0 as its second argument, an empty
	 * EarthLocation and the log band, then copies each cached triple into one binary RDF payload.
	 */
	NPPacket createLogNPPacket(int seqNo, InstrumentId dataSource, long adjTime) {
		NPPacket npPacket = new NPPacket(
			seqNo,
			0,
			adjTime,
			new EarthLocation(),
			dataSource,
			PredefinedTokens.BAND_LOG_APOLLO);
		BinaryRDFPayload binRDFPayload = new BinaryRDFPayload(npPacket.getHeader(), PredefinedTokens.PAYLOAD_LOG);

		Iterator itr = getTriples().iterator();
		while (itr.hasNext()) {
			NPTriple triple = (NPTriple)itr.next();
			binRDFPayload.addTriple(triple);
		}

		npPacket.addPayload(binRDFPayload);
		return npPacket;
	}

	public int getErrNum() {
		return m_errNum;
	}
	public String getMessage() {
		return m_message;
	}

	public NPPacket getPacket(int seqNo, InstrumentId dataSource) {
		// Scales m_time by one million; for a time in milliseconds this yields nanoseconds, so
		// 1500 becomes 1,500,000,000.
		return createLogNPPacket(seqNo, dataSource, m_time*1000000);
	}

	public int getSeverity(){
		return m_severity;
	}

	public String getSource(){
		return m_source;
	}

	public String getThreadName() {
		return m_threadName;
	}

	public long getTime(){
		return m_time;
	}


    /**
     * Joins the severity label (only when msgSeverity indexes Log.severityLabel), the thread name
     * and the source, each followed by a space, then the message with any stack trace removed;
     * null parts are skipped and a null message counts as empty.
     */
    private String writeLogAlert(int msgSeverity, String source, String message, String threadName) {
        StringBuffer buf = new StringBuffer();
        if (msgSeverity >=0 && msgSeverity < Log.severityLabel.length) {
            buf.append(Log.severityLabel[msgSeverity]);
            buf.append(" ");
        }

        if (threadName != null) {
            buf.append(threadName);
            buf.append(" ");
        }

        if (source != null) {
            buf.append(source);
            buf.append(" ");
        }

        if (message == null)
            message = "";
        if (message.indexOf("EXCEPTION")>0) {
            message = removeStackTrace(message);
        }
        buf.append(message);

        return buf.toString();
    }

	/**
	 * Maps a severity token to its level: DEBUG 0, VERBOSE 1, INFO 2, WARNING 3, ERROR 4, FATAL 5,
	 * and 6 for any other token.
	 */
	private int getSeverity(Token severity) {
		if (severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_ERROR))
			return 4;
		if (severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_WARNING))
			return 3;
		if (severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_FATAL))
			return 5;
		if (severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE))
			return 1;
		if (severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_INFO))
			return 2;
		if (severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG))
			return 0;
		return 6;
	}

    /**
     * Return the message part of a message that contains a stack trace.
     *
     * @param msg message including stack trace
     * @return the message part
     */
    private String removeStackTrace(String msg) {
        StringBuffer result = new StringBuffer();
        try {
            // With backslash and '>' as delimiters the first token is the text before the first
            // such character; the next token then runs from that character up to the first ':',
            // '&' or '|' and is trimmed.
            StringTokenizer tokenizer = new StringTokenizer(msg, "\\>", false);
            if (tokenizer.hasMoreTokens())
                tokenizer.nextToken("\\>");
            result.append(tokenizer.nextToken(":&|").trim());
        }catch(NoSuchElementException e) {
            // ignore and return result
        }
        return result.toString();
    }

	public boolean isDuplicate(Alert entry) {
		if (entry == null)
		  return false;
		
		LogEntry leEntry = null;
		try{
		  // Any other Alert subclass fails the cast and is not a duplicate.
		  leEntry = (LogEntry)entry;
		}catch (ClassCastException nfce){
		  return false; //not properly casted
		}
		
		// Entries missing a source or thread name are never duplicates, not even of themselves.
		if (getSource() == null || leEntry.getSource() == null || getThreadName() == null ||
		    leEntry.getThreadName() == null)
		   return false;
		
		// Message text and time are not compared, so repeats of one error number from the same
		// source and thread match even when their details differ.
		return (this.getSeverity() == leEntry.getSeverity() &&
		    this.getErrNum() == leEntry.getErrNum() &&
		    this.getSource().equals(leEntry.getSource()) &&
		    this.getThreadName().equals(leEntry.getThreadName()));
		
	}

}
