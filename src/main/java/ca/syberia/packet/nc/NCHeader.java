package ca.syberia.packet.nc;

import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.core.AbstractNmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * This class represents the NC header. It provides access to the header's fields.
 * <p>
 * This class is not a public API, it should not be constructed directly, or included in any
 * public APIs. The constructor can be used to set an empty header. Once a packet is working the
 * fields should be set to reflect the current status of the packet.
 *
 */

class NCHeader extends AbstractNmxHeader{

  /* package */ final static int CURRENT_VERSION = 20035;

  public final static short HTTP_CODE_GET = 71;
  public final static short HTTP_CODE_PUT = 85;
  public final static short HTTP_CODE_POST = 79;
  public final static short HTTP_CODE_DELETE = 68;
  public final static short HTTP_CODE_GONE = 410;

  private final static short HTTP_MIN_STATUS_CODE = 100;
  private final static short HTTP_MAX_STATUS_CODE = 599;


  //offsets for currentversion
  private int m_version = -1;
  /*package*/ static final int OFFSET_TO_VERSION = 0;

  //NOTE - SIZE IS READ-ONLY - ONE MIGHT ADD/DELETE A PACKET RESULTING IN A CHANGED
  // SIZE - HOWEVER, THE PACKET CLASS WILL HANDLE ITS OWN SIZE CHANGES
  /*package*/ static final int OFFSET_TO_SIZE_1 = 2;

  private int m_seqNo = -1;
  /*package*/ static final int OFFSET_TO_SEQUENCE_1 = 4;

  //returned representing ns since the epoch
  private long m_time = Long.MIN_VALUE;
  /*package*/ static final int OFFSET_TO_TIME_1 = 8;

  private short m_httpCode = -1;
  /*package*/ static final int OFFSET_TO_HTTP_CODE_1 = 16;

  private NmxField m_command;
  /*package*/ static final int OFFSET_TO_COMMAND_1 = 18;

  //variable offset after OFFSET_TO_COMMAND_1
  private InstrumentId m_dataSource;
  private final NCPacket m_packet;
  private ByteArray m_guts;

  // variable offset following the length of the command
  private int m_offsetToDataSource = -1;

  // VARIABLE OFFSET FOLLOWING LENGTH OF DATA SOURCE
  // there are other extension headers a user can vary
  private int m_offsetToExtensionHeaderBlockSize = -1;
  private int m_size = -1;

  /**
   * Clients should not use this constructor but should call NCPacket.createHeader
   *
   */
  NCHeader (NCPacket parent, NCHeader header)
  {
	  m_packet = parent;
	  // Copying through the setters with no byte array only stores the values. No bytes are formed
	  // yet.
	  setVersion(header.getVersion());
	  setSeqNo(header.getSeqNo());
	  setTime(header.getTime());
	  setHttpCode(header.getHttpCode());
	  setCommand(header.getCommand());
	  setDataSource(header.getDataSource());
	  copyExtHdrs(header);
  }

  NCHeader(final NCPacket packet, final int version, final int seq,
          final long time, final short httpCode, final NmxField cmd,
          final InstrumentId src)
  {
    m_packet = packet;
    setVersion(version);
    setSeqNo(seq);
    setTime(time);
    setHttpCode(httpCode);
    setCommand(cmd);
    setDataSource(src);
  }

  NCHeader(final NCPacket packet, final DataInput stream)
          throws IOException
  {
    m_packet = packet;
    // No byte array is kept. Every value lives only in the fields until one is formed.
    load(stream);
}

  /**
   * Copy constructor. Need to create a new byte array.
   * @param header
   * @throws IOException
   */
  NCHeader (final NCHeader header)
          throws IOException
  {
    m_packet = header.m_packet;   // simple copy okay
    //need to get the ByteArray data out for the new ByteArray
    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    final DataOutputStream stream = new DataOutputStream(byteStream);
    header.write(stream);
    stream.close();
    final byte bytes[] = byteStream.toByteArray();
    setByteArray (new ByteArray(bytes,0,bytes.length));
  }

  //the byte array would be the whole packet
  /*package*/ NCHeader (final NCPacket packet,
                        final ByteArray wholePacket)
  {
    m_packet = packet;
    // Fields are not parsed now. Each getter reads its own field from the array on first use.
    setByteArray (wholePacket);
  }

  private void validateHttpCode(final short httpCode){
    if (httpCode != HTTP_CODE_GET &&
        httpCode != HTTP_CODE_POST &&
        httpCode != HTTP_CODE_PUT &&
        httpCode != HTTP_CODE_DELETE &&
          (httpCode < HTTP_MIN_STATUS_CODE || httpCode > HTTP_MAX_STATUS_CODE) )
      throw new NPException(
              "The HTTP code of " + httpCode + " is invalid");
  }

  @Override
  public void validate ()
  {
    // The getters are called only to force parsing. A malformed field raises FieldException and a
    // short buffer raises ArrayIndexOutOfBoundsException; both become NPException.
    try
    {
      validateHttpCode(getHttpCode());
      getCommand();
      getDataSource();
      getExtHeaders();
    }
    catch (FieldException xcpt)
    {
      throw new NPException ("Invalid field in NC packet", xcpt);
    }
    catch (ArrayIndexOutOfBoundsException xcpt)
    {
      throw new NPException ("Truncated field in NC packet", xcpt);
    }
  }

  public final ByteArray getByteArray() {
    return m_guts;
  }

  public final void setByteArray( final ByteArray wholePacket )
  {
    m_guts = wholePacket;
  }

  /**
   * Clears the header's ByteArray, if there is one, and unsets offsets into the ByteArray.
   * Header will be refreshed from fields on next call to write method or getSize method
   */
  public final void resetByteArray()
  {
    final ByteArray guts = m_guts;
    // The array is detached first so the setters called by load only store values and cannot
    // start another reset.
    m_guts = null;
    try {
      if (guts != null)
        load (new DataInputStream(guts.getInputStream()));
    } catch (IOException ex) {
      m_guts = guts;
      throw new NPException ("Unable to load NC header fields", ex);
    }
    // load runs from the detached bytes so every field holds the byte array's values.
    // The offsets are cleared because they were measured in the old bytes and change whenever the
    // command or data source changes length.
    m_offsetToDataSource = -1;
    m_offsetToExtensionHeaderBlockSize = -1;
    m_size = -1;
  }

  /**
   * Sets the protocol version of this header. Called when byte array is set from a stream, and
   * when the version field is set.
   * @param version the version number. Must be a valid NC version.
   */
  private void setVersion(final int version) {
    m_version = version;
    if (getByteArray() != null) {
      // The cast keeps the low 16 bits. 20035 fits, and getVersion reads the field back as
      // unsigned.
      BigEndian.writeShort(getByteArray(), OFFSET_TO_VERSION, (short)version);
    }
  }

  /**
   * Changes the Sequence Number in this packet's NC header
   * @param seqNo the new Sequence Number
   */
  protected final void setSeqNo(final int seqNo){
    m_seqNo = seqNo;
    if (getByteArray() != null)
      BigEndian.writeInt(getByteArray(), OFFSET_TO_SEQUENCE_1, seqNo);
  }

  /**
   * Changes the Time in this packet's NC header
   * @param time the new time
   */
  public final void setTime(final long time){
    m_time = time;
    if (getByteArray() != null)
      BigEndian.writeLong(getByteArray(), OFFSET_TO_TIME_1, time);
  }

  public final void setHttpCode (final short code) {
    validateHttpCode(code);
    m_httpCode = code;
    if (getByteArray() != null)
      BigEndian.writeShort(getByteArray(), OFFSET_TO_HTTP_CODE_1, code);
  }

  /**
   * Changes the command in this packet to the new command.
   * @param newCommand the new command to be sent with this packet. Can be null, in which case
   *        nothing is changed.
   *
   * @return True if the header's byte array had to be reset to hold the new command
   */
  protected final boolean setCommand(final NmxField newCommand) {
    // see if we need to do anything at all
    if ( newCommand == null )
      return false;

    NmxField currentCommand;
    try {
      // An NPException while reading the current command is treated as having none, which forces
      // the rebuild path below.
      currentCommand = getCommand();
    }
    catch (NPException xcpt) {
      currentCommand = null;
    }
    if ( currentCommand != null &&
            currentCommand.equals( newCommand ) )
      return false;

    // see if we can over-write the current byte array
    // we have a new command, and its different from the current command
    if ( getByteArray() != null &&
            currentCommand != null &&
            newCommand.getByteSize() == currentCommand.getByteSize()) {
      // the byte array IS != null
      // the new command is the same size as the current one
      // the current command is != null
      // only need to get the new command in
      m_command = newCommand;
      m_command.write( getByteArray(), getOffsetToCommand() );
      return false;
    } else {
      // the byte array is null, the old byte array was
      // not the same size as the new one, or there was no old byte array
      // so try to force form the new byte array
      // this will cascade through the other fields also
      // and will occur on the next getByteArray call
      resetByteArray();
      // This assignment must come after resetByteArray, whose load() copies every field back out
      // of the old bytes and would otherwise overwrite the new command.
      m_command = newCommand;
      return true;
    }
  }

  /**
   * Changes the dataSource in this packet to the new dataSource.
   * @param newDataSource the new dataSource
   */
  protected final boolean setDataSource(final InstrumentId newDataSource){
    // a null newDataSource is ignored

    // see if we need to do anything at all
    if ( newDataSource == null )
        return false;

    // have we the same data source?
    InstrumentId currentDataSource;
    try {
      // loadDataSource throws NPException when the stored field is not an InstrumentId. That case
      // is treated as having no data source, so the bytes get rebuilt.
      currentDataSource = getDataSource();
    }
    catch (NPException xcpt) {
      currentDataSource = null;
    }
    boolean myResult = false;
    // see if we need to do anything at all
    if ( currentDataSource == null ||
            !currentDataSource.equals( newDataSource ) )
    {
      if ( getByteArray() != null &&
            currentDataSource != null &&
            newDataSource.getByteSize() == currentDataSource.getByteSize()) {
        // the byte array IS != null
        // the new data source is the same size as the current one
        // the current data source is != null
        // only need to get the new data source in
        m_dataSource = newDataSource;
        m_dataSource.write( getByteArray(), getOffsetToDataSource() );
      } else {
        // the byte array is null, the old byte array was
        // not the same size as the new one, or there was no old byte array
        // so try to force form the new byte array
        // this will cascade through the other fields also
        // and will occur on the next getByteArray call
        resetByteArray();
        // Assigned after resetByteArray for the same reason as in setCommand: load() would
        // otherwise overwrite the new value with the one in the old bytes.
        m_dataSource = newDataSource;
        myResult = true;
      }
      // The extension headers are updated on both paths, whether the bytes were patched or
      // rebuilt.
      updateDataSourceInExtHdrs( m_dataSource );
    }
    return myResult;
  }

  public int getVersion(){
    // see if we have loaded it from our byte array yet
    if ( m_version < 0 && getByteArray() != null ) {
      // -1 means "not yet read". The value comes from the bytes on first access and is then
      // cached.
      m_version = BigEndian.readUShort( getByteArray(), OFFSET_TO_VERSION );
    }
    return m_version;
  }

  /*
   * Returns the size of this packet from its byte array, if there is one,
   * otherwise it gets it from the Packet that this header is attached to,
   * if there is one, else it returns -1.
   * @return size of this packet, or -1 if unknown
   */
  protected int getPacketSize ()
  {
    if ( getByteArray() != null )
    {
      int size = BigEndian.readUShort( getByteArray(), OFFSET_TO_SIZE_1 );
      // 0xFFFF is the unknown-size marker produced when a header with no known size is written.
      if ( size == 0xFFFF )
        return -1;
      else
        return size;
    }

    if (m_packet != null)
      return m_packet.getSize();

    return -1;
  }

  public int getSeqNo(){
    // see if we have loaded it from out byte array yet
    if ( m_seqNo < 0 && getByteArray() != null ) {
        // Any negative stored sequence number fails the sentinel test, so it is read from the
        // bytes again on every call.
        m_seqNo = BigEndian.readInt( getByteArray(), OFFSET_TO_SEQUENCE_1 );
    }
    return m_seqNo;
  }

  public long getTime() {
    // see if we have loaded it from out byte array yet
    if ( m_time == Long.MIN_VALUE && getByteArray() != null ) {
        // Long.MIN_VALUE is the "not yet read" marker. A stored time equal to it is reread every
        // time.
        m_time = BigEndian.readLong( getByteArray(), OFFSET_TO_TIME_1 );
    }
    return m_time;
  }

  public Date getDate() {
    // The time is kept in nanoseconds since the epoch. A Date only holds milliseconds, so anything
    // below a millisecond is lost.
    return new Date( Time.nanosToMillis(getTime()) );
  }

  public short getHttpCode() {
    // see if we have loaded it from our byte array yet
    if ( m_httpCode == -1 && getByteArray() != null ) {
      // -1 is the "not yet read" marker.
      m_httpCode = BigEndian.readShort( getByteArray(), OFFSET_TO_HTTP_CODE_1 );
    }
    return m_httpCode;
  }

  /**
   * Is the HTTP status code an HTTP command
   * @return true if this packet is an NC Command, false otherwise.
   */
  public boolean isCommand()
  {
    // The method codes (71, 85, 79, 68) are all below 100 and count as commands. Codes of 100 and
    // above count as responses. A negative code, including the unset -1, is neither.
    return getHttpCode() >= 0 && getHttpCode() <  HTTP_MIN_STATUS_CODE;
  }

  /**
   * Is the HTTP status code an HTTP response
   * @return true if this packet is an NC Response, false otherwise.
   */
  public boolean isResponse()
  {
    return getHttpCode() >= HTTP_MIN_STATUS_CODE;
  }

  /**
   * @return The command associated with this packet.
   *         The returned NmxField will have
   *         had it's Tokens assigned.
   */
  public final NmxField getCommand()
  {
    if ( m_command == null )
    {
      if ( getByteArray() == null ) return null;
      loadCommand();
    }
    // The field holds tokens but could not build its string. It first retries with its own tokens,
    // then falls back to the packet's dictionary, which may have changed since loading.
    if ( ! m_command.isStringReady() &&
            m_command.isTokenReady() )
    {
      // we have tokens but no string
      // since packet tokens may have changed, we must
      // try again with the packet's tokens
      m_command.setTokens( null );
      if ( ! m_command.isStringReady() )
      {
        TokenDictionary dictionary = getTokens();
        if ( dictionary != null )
        {
          m_command.setTokens( dictionary );
        }
      }
    }

    // if we have a string then return the command
    // otherwise we couldn't get the string, so return null
    if ( m_command.isStringReady() ) return m_command;
    else return null;
  }

  /**
   * @return The data source associated with this packet.
   *         It will have tokens assigned to it.
   * @throws NPException if the data source field is not an instrument id
   */
  public final InstrumentId getDataSource()
          throws NPException
  {
    if ( m_dataSource == null )
    {
      if ( getByteArray() == null ) return null;
      loadDataSource();
    }
    // The retry works as in getCommand. A detached header (null packet) can still return null
    // here.
    if ( ! m_dataSource.isStringReady() &&
            m_dataSource.isTokenReady() )
    {
      // we have tokens but no string
      // since packet tokens may have changed, we must
      // try again with the packet's tokens
      m_dataSource.setTokens( null );
      if ( ! m_dataSource.isStringReady() )
      {
        // we have tokens but no string
        // since packet tokens may have changed, we must
        // try again with the packet's tokens
        if (m_packet != null) {
          TokenDictionary dictionary = m_packet.getTokens();
          if ( dictionary != null )
          {
            m_dataSource.setTokens( dictionary );
          }
        }
      }
    }

    // if we have a string then return the dataSource
    // otherwise we couldn't get the string, so return null
    if ( m_dataSource.isStringReady() ) return m_dataSource;
    else return null;
  }

  /**
   * Loads the command from the current byte array at the indicated offset.
   */
  private void loadCommand()
  {
    final int commandOffset = getOffsetToCommand();

    // A tokenized command first tries to resolve with its own tokens, then with the header's
    // dictionary. The dictionary is null when the header has no packet.
    if ( NmxField.isTokenized( getByteArray() ,commandOffset ))
    {
      final NmxField string = NmxFieldFactory.load( getByteArray(),
                                                commandOffset
                                              );
      // we have a tokenized command
      // make sure we have the string
      if ( ! string.isStringReady() )
      {
        string.setTokens( null );
        if ( ! string.isStringReady() )
        {
          string.setTokens( getTokens() );
        }
      }

      m_command = string;
    }
    else
    {
      m_command = NmxFieldFactory.load(
                                          getByteArray(),
                                          commandOffset
                                          );
    }
  }

  /**
   * Loads the data source from the current byte array at the indicated offset.
   * @throws NPException if we cannot get a valid data source
   */
  private void loadDataSource()
          throws NPException
  {
    final int dataSourceOffset = getOffsetToDataSource();
    NmxField id = null;
    try {
      id = NmxFieldFactory.load(
                                          getByteArray(),
                                          dataSourceOffset
                                          );
      m_dataSource = (InstrumentId) id;
    }
    catch (ClassCastException xcpt) {
      throw new NPException(
                            "DataSource is not an Instrument ID: " +
                            (id == null ? "" : id.getString())
                            );
    }
  }

  private int getOffsetToCommand(){
    return OFFSET_TO_COMMAND_1;
  }

  private int getOffsetToDataSource(){
    if ( m_offsetToDataSource < 0 ) {
      if ( m_guts == null ) {
        // if there is no byte array
        //   just compute the offset
        m_offsetToDataSource = getOffsetToCommand() + getCommandLength();
      } else {
        // if there is a byte array
        // then set the offset, because if the byte array
        // changes (due to re-packetizing a command)
        // then the offset we have already computed
        // will no longer be valid
        m_offsetToDataSource = getOffsetToDataSource( m_guts );
      }
    }
    return m_offsetToDataSource;
  }

  // get offset for current version
  public int getOffsetToExtHdrBlkSize(){
    if ( m_offsetToExtensionHeaderBlockSize < 0 ) {
      if ( getByteArray() == null ) {
        // no byte array
        // just compute the offset
        m_offsetToExtensionHeaderBlockSize = getOffsetToDataSource() + getDataSourceLength();
      } else {
        // we have a byte array
        // so set the offset if its not set, because if the byte array
        // changes over time, then the offset would no longer be valid
        m_offsetToExtensionHeaderBlockSize = getOffsetToExtHdrBlkSize( getByteArray() );
      }
    }
    return m_offsetToExtensionHeaderBlockSize;
  }

  /**
   * @return The token dictionary of the containing packet
   */
  public TokenDictionary getTokens()
  {
    // This is null when the header is not attached to a packet.
    return m_packet == null ? null : m_packet.getTokens();
  }

  public final void write (final DataOutput stream)
          throws IOException
  {
    // if the byte array does not exist then form it from the fields
    if ( getByteArray() == null )
    {
      stream.writeShort (getVersion());
      // With no byte array and no parent packet this writes -1, which goes out as 0xFFFF.
      // getPacketSize reads that value back as unknown.
      stream.writeShort (getPacketSize());
      stream.writeInt (getSeqNo());
      stream.writeLong (getTime());
      stream.writeShort(getHttpCode());
      if ( m_command == null ) {
        // A blank token keeps the layout parseable when no command or data source is set.
        Token.BLANK_TOKEN.write( stream );
      } else {
        m_command.write( stream );
      }
      if ( m_dataSource == null ) {
        Token.BLANK_TOKEN.write( stream );
      } else {
        m_dataSource.write( stream );
      }
      writeExtHdrs( stream );
    }

    // otherwise just write the byte array
    else
      stream.write(getByteArray().getArray(),0,getSize());
  }


  /**
   * loads the header into the class
   * @param stream the DataInput to load from
   * @throws IOException
   */
  private void load (final DataInput stream)
          throws IOException, NPException
  {
    setVersion(stream.readUnsignedShort());
    // don't set byte size, it will set itself
    stream.readUnsignedShort();
    setSeqNo(stream.readInt());
    setTime(stream.readLong());
    setHttpCode(stream.readShort());
    setCommand (NmxFieldFactory.load(stream));
    // the DataSource must be an InstrumentId
    setDataSource( (InstrumentId) NmxFieldFactory.load( stream ));
    loadExtHdrsFromStream(stream);
  }

  @Override
  public int getSize(){
    if (m_size < 0)
      m_size = getOffsetToExtHdrBlk() + getExtHdrBlkSize ();
    return m_size;
  }


  private int getCommandLength(){
    if ( getCommand() == null ) {
      return Token.BLANK_TOKEN.getByteSize();
    } else {
      return getCommand().getByteSize();
    }
  }

  static int getCommandLength(final byte [] guts)
  {
    final int commandOffset = getOffsetToCommand(guts);
    return NmxField.getByteSize(guts,commandOffset);
  }

  /*
   * This should only be called if the data source is not null
   */
  protected int getDataSourceLength(){
    if ( getDataSource() == null ) {
      throw new NPException ("Attempt to get data source length from null data source");
    } else {
      return getDataSource().getByteSize();
    }
  }

  @Override
  public boolean hasExtensionHeaderBlock()
  {
    // The NC packet has extension headers
    return true;
  }

  static int getDataSourceLength(final byte [] guts)
  {
    final int dataSourceOffset = getOffsetToDataSource(guts);
    return NmxField.getByteSize(guts,dataSourceOffset);
  }
  ///////////// static methods that can run on a captured byte stream //////////////////////

  static int getVersion (final byte[] guts)
  {
    return BigEndian.readUShort(guts,OFFSET_TO_VERSION); // assume the version will be the first component
  }

  static int getSize (final byte[] guts)
  {
    return BigEndian.readUShort(guts,getOffsetToSize(getVersion(guts)));
  }
  static int getSeqNo (final byte[] guts)
  {
    return BigEndian.readInt(guts,getOffsetToSeqNo( getVersion(guts)) );
  }
  static int getSeqNo (final ByteArray guts)
  {
    return BigEndian.readInt(guts,getOffsetToSeqNo( getVersion(guts)) );
  }

  static long getTime (final byte[] guts)
  {
      return BigEndian.readLong(guts,getOffsetToTime( getVersion(guts)) );
  }

  static long getTime (final ByteArray guts)
  {
      return BigEndian.readLong(guts,getOffsetToTime( getVersion(guts)) );
  }

  static short getHttpCode (final byte[] guts)
  {
    return BigEndian.readShort(guts,getOffsetToHttpCode(getVersion(guts)));
  }

  static NmxField getCommand (final byte [] guts)
  {
    return NmxFieldFactory.load(guts, getOffsetToCommand(guts));
  }

  /*
   * the following methods are used by subclasses
   */

  static NmxField getDataSource (final byte[]guts)
  {
      return NmxFieldFactory.load(guts,getOffsetToDataSource(guts) );
  }

  static NmxField getDataSource (final ByteArray guts)
  {
      return NmxFieldFactory.load(guts,getOffsetToDataSource(guts) );
  }

 // only for extended headers for this and previous versions
  static int getExtHdrBlkSize (final byte[] guts)
  {
      // The extension header block size is an unsigned 16-bit value, so it ranges from 0 to 65535.
      return BigEndian.readUShort(guts,getOffsetToExtHdrBlkSize(guts));
  }

  //////////////////// offset methods ////////////////////////////

  protected static int getOffsetToSize (final int ver)
  {
      // Only CURRENT_VERSION (20035) has a layout. Any other version read from the bytes makes
      // every static accessor throw NPException.
      switch (ver)
      {
        case CURRENT_VERSION:
          return OFFSET_TO_SIZE_1;
        default:
          throw new NPException("Attempt to use unknown NC version of "+ver);
      }
  }

  protected static int getOffsetToSeqNo(final int ver) throws NPException
  {
      switch (ver)
      {
        case CURRENT_VERSION:
          return OFFSET_TO_SEQUENCE_1;
        default:
          throw new NPException("Attempt to use unknown NC version of "+ver);
      }
  }

  protected static int getOffsetToTime(final int ver) throws NPException
  {
    switch (ver)
    {
      case CURRENT_VERSION:
        return OFFSET_TO_TIME_1;
      default:
        throw new NPException("Attempt to use unknown NC version of "+ver);
    }
  }

  protected static int getOffsetToHttpCode(final int ver) throws NPException
  {
    switch (ver)
    {
      case CURRENT_VERSION:
        return OFFSET_TO_HTTP_CODE_1;
      default:
        throw new NPException("Attempt to use unknown NC version of "+ver);
    }
  }

  private static int getOffsetToCommand(final int version)
  {
    switch (version)
    {
      case CURRENT_VERSION:
        return OFFSET_TO_COMMAND_1;
      default:
        throw new NPException("Attempt to use unknown NC version of "+version);
    }
  }

  private static int getOffsetToCommand(final ByteArray guts)
  {
    return getOffsetToCommand (guts.getArray());
  }

  private static int getOffsetToCommand(final byte[] guts)
  {
    final int offset = getOffsetToCommand(getVersion(guts));
    // Only the command's starting offset is checked against the array length. Fields past it are
    // not bounded here, and a short array surfaces later as ArrayIndexOutOfBoundsException.
    if ( offset >= guts.length )
      throw new NPException(
              "Byte array of length " + guts.length +
              " is too small for NC command at offset "+ offset
              );
    return offset;
  }

  protected static int getOffsetToDataSource(final byte[] guts)
  {
    return getOffsetToCommand(guts) + getCommandLength(guts);
  }

  protected static int getOffsetToDataSource(final ByteArray guts)
  {
    return getOffsetToCommand(guts) + getCommandLength(guts);
  }

  // still need for extended headers for this and previous versions
  protected static int getOffsetToExtHdrBlkSize(final byte[] guts)
  {
    return getOffsetToDataSource(guts) + getDataSourceLength(guts);
  }

  protected static int getOffsetToExtHdrBlk(final byte[] guts)
  {
    // Adds 2 for the unsigned-short block-size field read by getExtHdrBlkSize. For example, a
    // 5-byte command puts the data source at 23, and a 7-byte data source puts the size field at
    // 30 and the block at 32.
    return getOffsetToExtHdrBlkSize(guts)+2;
  }

  private static int getDataSourceLength(final ByteArray guts)
  {
    return NmxField.getByteSize(guts, getOffsetToDataSource(guts));
  }

  private static int getCommandLength(final ByteArray guts)
  {
    return NmxField.getByteSize(guts,getOffsetToCommand(guts) );
  }

  private static int getOffsetToExtHdrBlkSize(final ByteArray guts)
  {
    final int offsetToExtensionHeaderBlockSize = getOffsetToDataSource(guts) +
                                                           getDataSourceLength(guts);

    return offsetToExtensionHeaderBlockSize;
  }


  /**
   * @param   guts ByteArray to get the version information from
   * @return  Version information for packet
   */
  static int getVersion (final ByteArray guts)
  {
      return BigEndian.readUShort(guts,OFFSET_TO_VERSION); // assume the version will be the first component
  }

  public boolean equals (final Object obj)
  {
    if ( this == obj )
    {
      return true;
    }
    if ( !(obj instanceof NCHeader) )
    {
      return false;
    }

    final NCHeader that = (NCHeader)obj;

    // The comparison goes through the getters, so a header backed by bytes equals one built from
    // fields with the same values.
    return this.getSize() == that.getSize()
            && this.getVersion() == that.getVersion()
            && this.getSeqNo() == that.getSeqNo()
            && this.getTime() == that.getTime()
            && this.getHttpCode() == that.getHttpCode()
            && EqualsHelper.equalsCheckingNull( this.getCommand(), that.getCommand() )
            && EqualsHelper.equalsCheckingNull( this.getDataSource(), that.getDataSource() )
            && EqualsHelper.equalsListWithNullAsEmpty( this.getExtHeaders(), that.getExtHeaders() );
  }

  public String toString()
  {
    final String cmd = getCommand() == null ? "" : getCommand().toString();
    final String dataSrc = getDataSource() == null ? "" : getDataSource().toString();
    return "NC "
            + cmd
            + ": from: "
            + dataSrc
            + " seq: " + getSeqNo()
            + " time: " + getTime() + " code: " + getHttpCode();
  }


}
