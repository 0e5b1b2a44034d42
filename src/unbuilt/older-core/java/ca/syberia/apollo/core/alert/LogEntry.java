/*
 * Turns a log record into an alert, built either from separate fields or from a collection of RDF
 * triples. getTriples turns the fields into triples and keeps them after the first call.
 * setTriples reads fields back by looking up each subject's type in the service locator's
 * Metadata. createLogNpPacket and getPacket wrap those triples in an NP packet on the log band.
 * getUserString gives a short display form with any stack-trace text stripped.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.log.StoreLogPacketSource;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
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

/**
 * Represents a log entry as an alert.
 */
public class LogEntry extends Alert {

  private int m_errNum;
  private String m_message;
  private int m_severity;
  private String m_source;
  private String m_threadName;
  private long m_time;
  private Collection m_triples;

  public LogEntry(int errNum, String message, int severity, String source, String threadName, long time) {
    m_errNum = errNum;
    m_message = message;
    m_severity = severity;
    m_source = source;
    m_threadName = threadName;
    m_time = time;
  }

  /**
   * Only the time is stored here; the other fields depend on what the superclass constructor does
   * with the triples.
   */
  public LogEntry(long time, Collection triples) {
    super(time, triples);
    m_time = time;
  }

  public String toString() {
    return new StringBuffer().
        append("LogEntry[Source: ").append(getSource()).append(", Time: ").append(getTime()).
        append(", Severity: ").append(getSeverity()).append(", ErrNum: ").append(getErrNum()).
        append(", ThreadName: ").append(getThreadName()).append(", Message: ").append(getMessage()).
        append("]").toString();

  }

  public NmxField getType() {
    return PredefinedTokens.NMX_ALERT_TYPE_ERROR;
  }

  /**
   * When no message is set, a line is built from severity, thread and source. The EXCEPTION check
   * uses > 0, so a message that starts with that word is returned unchanged.
   */
  public String getUserString() {
    String message = getMessage();
    if( message == null )
      message = writeLogAlert(getSeverity(), getSource(), getMessage(), getThreadName());
    if( message.indexOf("EXCEPTION") > 0 )
      message = removeStackTrace(message);
    return message;
  }

  /**
   * The list is built on the first call and then reused, so fields changed later, for example by
   * setTriples, do not show up in it.
   */
  public Collection getTriples() {
    if( m_triples == null ) {
      m_triples = new ArrayList(5);

      m_triples.add(new Triple(
          PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME,
          PredefinedTokens.RDF_VALUE, new NmxString(m_source, true), true));

      m_triples.add(new Triple(
          PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE,
          PredefinedTokens.RDF_VALUE, new NmxString(m_message, true), true));

      m_triples.add(new Triple(
          PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER,
          PredefinedTokens.RDF_VALUE, new NmxNumber(m_errNum), true));

      // m_severity indexes SEVERITY_VALUE_URIS directly, so it must be a valid index into that
      // array or this call throws.
      m_triples.add(new Triple(
          PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY,
          PredefinedTokens.RDF_VALUE, StoreLogPacketSource.SEVERITY_VALUE_URIS[m_severity], false));

      // Only save thread name if it is available
      if( m_threadName != null && m_threadName.length() > 0 ) {
        m_triples.add(new Triple(
            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD,
            PredefinedTokens.RDF_VALUE, new NmxString(m_threadName, true), true));
      }
    }
    return m_triples;
  }

  public void setTriples(Collection triples) {
    Metadata metaMgr = ApolloServiceLocator.getServiceLocator().getMetadata();
    // Every triple is tested against all five log types; a triple whose type matches none of them
    // is skipped.
    for( Iterator it = triples.iterator(); it.hasNext(); ) {
      Triple triple = (Triple) it.next();
      NmxField typeToken = metaMgr.getType(triple.getSubjectField());
      // no known type for this subject, nothing to process
      if( typeToken == null ) continue;
      if( typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_CLASSNAME) ) {
        m_source = triple.getObject();
      }
      if( typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_MESSAGE) ) {
        m_message = triple.getObject();
      }
      if( typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_THREAD) ) {
        m_threadName = triple.getObject();
      }
      if( typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_NUMBER) ) {
        // must be a number
        m_errNum = Integer.parseInt(triple.getObject());
      }
      if( typeToken.equals(PredefinedTokens.NMX_TYPE_LOG_SEVERITY) ) {
        m_severity = getSeverity(triple.getObjectField());
      }
    }
  }

  NPPacket createLogNpPacket(int seqno, int metaseqno, InstrumentId dataSource, long timeInNanoSecs) {
    NPPacket packetOut = NpPacketFactory.instance().create(seqno,
        metaseqno,
        timeInNanoSecs,
        new BandId(dataSource, PredefinedTokens.BAND_LOG_APOLLO),
        PredefinedTokens.BAND_LOG_APOLLO_META);

    RDFPayload p = NpPacketFactory.instance().createBinaryRdf(packetOut.getHeader(), PredefinedTokens.PAYLOAD_LOG);

    // put all the relevant field types into the payload
    for (Iterator it = getTriples().iterator(); it.hasNext();) {
      p.addTriple((Triple) it.next());
    }
    packetOut.addPayload(p);
    return packetOut;
  }

  public int getErrNum() {
    return m_errNum;
  }

  public String getMessage() {
    return m_message;
  }

  public NPPacket getPacket(int seqNo, int metaSeqNo, InstrumentId dataSource) {
    // m_time is in milliseconds and is scaled to nanoseconds, so 1500 ms becomes 1,500,000,000 ns.
    return createLogNpPacket(seqNo, metaSeqNo, dataSource, m_time*1000000);
  }

  public int getSeverity() {
    return m_severity;
  }

  public String getSource() {
    return m_source;
  }

  public String getThreadName() {
    return m_threadName;
  }

  public long getTime() {
    return m_time;
  }

  private String writeLogAlert(int severity, String source, String message, String threadName) {
    StringBuffer buffer = new StringBuffer();

    // An out-of-range severity adds no label. For example, severity 7, thread "main", source "Foo"
    // and a null message give "main Foo ".
    if( severity >= 0 && severity < Log.severityLabel.length ) {
      buffer.append(Log.severityLabel[severity]).append(" ");
    }

    if( threadName != null ) buffer.append(threadName).append(" ");
    if( source != null ) buffer.append(source).append(" ");
    if( message == null ) {
      message = "";
    }


    if( message.indexOf("EXCEPTION") > 0 ) {
      // strip the stack trace from the message
      message = removeStackTrace(message);
    }

    buffer.append(message);

    return buffer.toString();
  }

  // maps a severity token to its numeric log level
  private int getSeverity( NmxField severity ) {
    // Maps debug to 0, verbose to 1, info to 2, warning to 3, error to 4 and fatal to 5; any other
    // token gives 6.
    if( severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_ERROR) ) {
      return 4;
    }
    else if( severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_WARNING) ) {
      return 3;
    }
    else if( severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_FATAL) ) {
      return 5;
    }
    else if( severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE) ) {
      return 1;
    }
    else if( severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_INFO) ) {
      return 2;
    }
    else if( severity.equals(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG) ) {
      return 0;
    }
    else {
      return 6;
    }
  }

  /**
   * First splits on '\' and '>' and skips the first token. It then switches the delimiters to ':',
   * '&' and '|' and keeps the next token, trimmed.
   */
  private String removeStackTrace(String message) {
    StringBuffer result = new StringBuffer();
    try {
      StringTokenizer tokenizer = new StringTokenizer(message, "\\>", false);

     // A message with no '\' or '>' is one token, so the next call throws and the method returns
     // an empty string.
     if(tokenizer.hasMoreTokens())
       tokenizer.nextToken("\\>"); // we only need the  2nd token, not the first
     result.append( tokenizer.nextToken(":&|").trim());
    }
    catch (NoSuchElementException e) {
      // ok
    }
    return result.toString();
  }

  /**
   * Severity, error number, source and thread name decide the result. Message text and time are
   * not compared, so two entries that differ only in message count as duplicates.
   */
  public boolean isDuplicate(Alert alert) {
    if( alert == null )
      return false;
    LogEntry logEntry;
    try {
      // A non-LogEntry alert fails this cast and is reported as not a duplicate.
      logEntry = (LogEntry) alert;
    }
    catch (ClassCastException e) {
      return false;
    }

    // if the source or thread name is null on either entry, they compare unequal
    if( getSource() == null || logEntry.getSource() == null )
      return false;
    if( getThreadName() == null || logEntry.getThreadName() == null )
      return false;

    // in this case, severity, errNum, source and thread name determine equality
    return getSeverity() == logEntry.getSeverity() && getErrNum() == logEntry.getErrNum() &&
            getSource().equals(logEntry.getSource()) && getThreadName().equals(logEntry.getThreadName());
  }
}
