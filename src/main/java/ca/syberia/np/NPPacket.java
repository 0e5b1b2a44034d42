/*
 * Reads, holds and writes a versioned binary packet made of a header followed by a run of
 * payloads, each starting with a 16-bit size. A packet is held either as backing bytes (m_guts) or
 * as a header plus payload objects. Parsing from the bytes is lazy: getHeader and getPayloads
 * build their objects on first use. Changes that alter the layout, such as addPayload or a header
 * setter that reports a change, drop the bytes; write then rebuilds them through createByteArray,
 * which in turn drops the payload objects so they are parsed again from the new bytes. Derived
 * values (end time, payload sizes, header size, type and name lists, token dictionary) are cached
 * behind sentinel values and reset when their inputs change. An optional meta packet supplies the
 * token dictionary and extra triples.
 */
package ca.syberia.np;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadFactory;
import ca.syberia.np.payload.RDFPayload;
import ca.syberia.np.payload.TokenDictionaryPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.np.tokens.TokenDictionary;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Generic Syberia Packet.
 * 
 * Contains one or more "payloads", preceded by a generic packet header.
 * Generally used for a single band (e.g. HHZ 100Hz) but can sometimes
 * contain more.
 */
 
public class NPPacket {

  /**
   * Expected value of the first two bytes of every packet; every constructor that reads or is
   * given a version rejects any other value with an NPException.
   */
  public static final int CURRENT_VERSION = 0x4E50; // 'NP'
  public static final int MINIMUM_HEADER_SIZE = 32;

  private NPHeader m_header;
  private List m_payloads;
  private ByteArray m_guts;
  /**
   * Long.MIN_VALUE means the end time has not been computed yet; loadEndTime fills it and
   * resetEndTime restores the sentinel.
   */
  private long m_endTime = Long.MIN_VALUE;
  /**
   * Header length cached by getOffsetToFirstPayload; -1 means not yet read.
   */
  private int m_headerSize = -1;
  private List m_payloadTypes; // of Tokens
  private NPPacket m_metaPacket; // of the same source
  private List m_types; // of Tokens
  private List m_payloadNames; // of Tokens
  private TokenDictionary m_tokens;
  /**
   * Offset at which loadPayloads started parsing, reused by resetPayloads to re-point a single
   * payload at new bytes.
   */
  private int m_offsetToFirstPayload = -1;
  /**
   * Sum of payload sizes cached by getPayloadsSize; -1 means stale, and addPayload and
   * loadPayloads set it back to -1.
   */
  private int m_payloadsSize = -1;


  /**
   * Read from DataInput stream.
   */
  
  public NPPacket(DataInput d) throws IOException {
    // The version is consumed here, so read(d) must next find the 16-bit size; read(size, d) then
    // writes both values back into the first four bytes of the buffer.
    int version = readVersion(d);
    switch (version) {
      case CURRENT_VERSION:
        read(d);
        break;
      default:
        throw new NPException("Expected version: 0x"
            + Integer.toHexString(CURRENT_VERSION) + "("
            + getStringFrom2Bytes(CURRENT_VERSION) + ")" + ", got: 0x"
            + Integer.toHexString(version) + "(" + getStringFrom2Bytes(version)
            + ")");
    }
  }


  /**
   * Read from a DataInput stream with a given packet size.
   */
  
  public NPPacket(int version, int packetSize, DataInput d) throws IOException {
    switch (version) {
      case CURRENT_VERSION:
        // The stream must be at the packet start; the four version and size bytes are skipped
        // because read(size, d) regenerates them from the constant and packetSize.
        d.skipBytes(4);
        read(packetSize, d);

        break;
      default:
        throw new NPException("Expected version: " + CURRENT_VERSION
            + ", got: " + version);
    }
  }


  /**
   * Create packet from the start of a ByteArray.
   */
  
  public NPPacket(ByteArray byteArray) {
    this(byteArray, 0);
  }


  /**
   * Constructs an NPPacket from a ByteArray.
   * 
   * @param byteArray the byteArray
   * @param index the index into the ByteArray
   */
  
  public NPPacket(ByteArray byteArray, int index) {
    // The size field is read from index + 2 and bounds the view, so bytes after this packet in the
    // same array are not included.
    int ver = readVersion(byteArray, index);
    if (ver != CURRENT_VERSION) {
      resetByteArray();
      throw new NPException("Found: " + ver + ".  " + "Expected: "
          + CURRENT_VERSION);
    }
    int size = readSize(byteArray, index);
    setByteArray(new ByteArray(byteArray, index, size));
  }
  
  
  /**
   * Constructs an NPPacket from a ByteArray.
   * 
   * @param version the packet version
   * @param size the packet size
   * @param byteArray the byteArray
   * @param index the index into the ByteArray
   */

  public NPPacket(int version, int size, ByteArray byteArray, int index) {
    if (version != CURRENT_VERSION) {
      resetByteArray();
      throw new NPException("Found: " + version + ".  " + "Expected: "
          + CURRENT_VERSION);
    }
    setByteArray(new ByteArray(byteArray, index, size));
  }


  /**
   * Constructs an NPPacket from a byte array.
   * 
   * @param byteArray the byteArray
   * @param offset the index into the byteArray
   * @param length the length of the packet in the byte array
   */
  public NPPacket(byte[] byteArray, int offset, int length) {
    // The bytes are installed before the check because getVersion parses the header from them; on
    // a mismatch they are dropped again before throwing.
    setByteArray(new ByteArray(byteArray, offset, length));
    int version = getVersion();
    if (version != CURRENT_VERSION) {
      resetByteArray();
      throw new NPException("Found: " + version + ".  " + "Expected: "
          + CURRENT_VERSION);
    }
  }


  /**
   * Clones an existing NPPacket by writing it out and keeping the
   * resulting bytes.
   */
  
  public NPPacket(NPPacket npp) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Writing may build the source packet's bytes through createByteArray, which also clears
      // that packet's parsed payload list, so those payloads are parsed again from bytes on its
      // next access.
      npp.write(dos);
      dos.close();
    } catch (IOException e) {
      throw new NPException("Could not clone packet!");
    }
    byte[] guts = baos.toByteArray();
    setByteArray(new ByteArray(guts, 0, guts.length));
  }


  /**
   * Constructs new empty packet.
   */
  
  public NPPacket(NPHeader h) {
    // Packets built this way have no bytes until write is called; payloads are added with
    // addPayload.
    m_header = new NPHeader(this, h);
  }


  /**
   * Constructs new empty packet.
   */
  
  public NPPacket(int seqno, int metaSeqNo, long time, EarthLocation location,
      BandId bandId) {
    m_header = new NPHeader(this, CURRENT_VERSION, seqno, metaSeqNo, time,
        location, bandId);
  }


  /**
   * Constructs new blank packet.
   */
  
  public NPPacket(int seqno, int metaSeqNo, long time, EarthLocation location,
      InstrumentId type, Token bandName) {
    this(seqno, metaSeqNo, time, location, new BandId(type, bandName));
  }


  /**
   * Validate the packet for correctness.
   */

  public void validate() throws NPException {
    // The return value is ignored; the call serves only for the exception the header raises when
    // the band id or data source is missing.
    getBandId(); // force npexception on missing datasource or bandid
    // getEndTime is derived from the payloads' end times, so this check parses the payloads if
    // they are not loaded yet.
    if (getEndTime() <= getTime()) {
      throw new NPException("End time must be after start time!");
    }
  }


  /**
   * This is all about performance. If the arrays are
   * the same size, we just reset the offsets into the
   * array and use them as they are.
   */

  public synchronized NPPacket resetToSimilarPacket(ByteArray ba, int index) {
    // Callers must use the returned packet, since a differing size or a parse failure yields a new
    // instance instead of this one.
    try {
      // quick check for speed
      int s = readSize(ba, index);
      // Reuse is only possible when a backing array already exists and has exactly the new
      // packet's length; otherwise a fresh packet is built.
      if (getByteArray() == null || s != getByteArray().getLength()) {
        return new NPPacket(ba, index);
      }
      m_guts.setArray(ba, index, s);
      // Header, end time and payloads all still refer to the old bytes, so each is re-pointed or
      // invalidated after the array is swapped.
      getHeader().reset(this, getByteArray());
      resetEndTime();
      if (m_payloads != null) {
        resetPayloads();
      }
      return this;
    } catch (NPException e) {
      return new NPPacket(ba, index);
    }
  }


  /**
   * A single parsed payload is re-pointed in place at the cached first-payload offset; with any
   * other count the payload list and its parallel type and name lists are dropped and rebuilt
   * lazily on next access.
   */
  private synchronized void resetPayloads() {
    if (getPayloads().size() == 1) {
      Payload p = (Payload) getPayloads().get(0);
      p.reset(getHeader(), getByteArray(), m_offsetToFirstPayload);
    } else {
      m_payloads = null;
      m_payloadTypes = null;
      m_types = null;
      m_payloadNames = null;
    }
  }


  public ByteArray getByteArray() {
    return m_guts;
  }


  private void setByteArray(ByteArray array) {
    m_guts = array;
  }


  void resetByteArray() {
    m_guts = null;
  }


  /**
   * Assumes the 16-bit version has already been consumed from the stream, as the DataInput
   * constructor does.
   */
  public void read(DataInput d) throws IOException {
    int size = d.readUnsignedShort();
    read(size, d);
  }


  private void read(int size, DataInput d) throws IOException {
    // size covers the whole packet including the four version and size bytes, so for a size of 100
    // the buffer is 100 bytes and 96 are read from the stream.
    byte[] guts = new byte[size];

    writeVersion(guts, 0);
    writeSize(guts, 2, size);
    d.readFully(guts, 4, size - 4);
    setByteArray(new ByteArray(guts));
  }


  /**
   * Parse all payloads and associated metadata description.
   */
  
  public void load() throws IOException {
    // Turns a byte-backed packet into header plus payload objects; since addPayload drops the
    // backing bytes, write afterwards regenerates them.
    if (getByteArray() == null)
      return;
    DataInputStream d = new DataInputStream(getByteArray().getInputStream());
    m_header = new NPHeader(this, d);
    // The total size is captured here because addPayload later drops the bytes the header was read
    // from.
    int size = getHeader().getPacketSize();
    int countSize = getHeader().getSize();
    if (m_payloads == null)
      m_payloads = new ArrayList();
    // Each payload is preceded by a 2-byte total size that counts itself, so the payload loader is
    // given two bytes fewer; countSize advances by those 2 bytes plus the payload's reported size
    // until it reaches the packet size.
    while (countSize < size) {
      int payloadTotalSize = d.readUnsignedShort();
      countSize += 2;
      try {
        Payload p = PayloadFactory.instance().load(getHeader(), d,
            payloadTotalSize - 2);
        addPayload(p);
        countSize += p.size();
      } catch (UnknownObjectTypeException e) {
        throw new NPException("Unknown Payload Type: " + e.getMessage());
      }
    }
  }


  /**
   * Regenerate the byte array.
   */

  public synchronized void write(DataOutput d) throws IOException {
    // A packet built from parts, or one whose bytes were dropped by a change, gets its bytes built
    // here first.
    if (getByteArray() == null)
      createByteArray();
    getByteArray().write(d);
  }


  private void createByteArray() throws IOException {
    ByteArrayOutputStream guts = new ByteArrayOutputStream();
    DataOutputStream baos = new DataOutputStream(guts);
    // The header is written first and the payloads follow in list order, matching the layout
    // loadPayloads parses.
    getHeader().write(baos);
    if (getPayloads() != null) {
      Iterator i = getPayloads().iterator();
      Payload pay;
      while (i.hasNext()) {
        pay = (Payload)i.next();
        pay.write(baos);
      }
    }
    // The payload objects are dropped so later reads parse them from the new bytes, and the header
    // is pointed at the same bytes to stay in step.
    clearPayloads();
    setByteArray(new ByteArray(guts.toByteArray(), 0, guts.size()));
    getHeader().setByteArray(getByteArray());
  }


  /**
   * Get triples from header and all description payloads.
   * 
   * @return triples
   */

  public TriplesBundle getTriples() {
    // A set is used so a triple appearing in the header, in several RDF payloads or in the meta
    // packet is kept only once.
    HashSet triples = new HashSet();
    triples.addAll(getHeader().getTriples());

    List descriptionPayloads = getPayloadsByType(PredefinedTokens.TYPE_BRDF);
    addTriplesFromRdfPayloads(triples, descriptionPayloads);

    descriptionPayloads = getPayloadsByType(PredefinedTokens.TYPE_TURTLE);
    addTriplesFromRdfPayloads(triples, descriptionPayloads);

    // The meta packet's getTriples also includes its own meta packet, so the chain is followed to
    // its end.
    if (getMetaPacket() != null)
      triples.addAll(getMetaPacket().getTriples().getTriples());

    return TriplesBundle.load(triples);
  }


  private void addTriplesFromRdfPayloads(Collection triples,
      List descriptionPayloads) {
    if (descriptionPayloads == null)
      return;
    Iterator ipay = descriptionPayloads.iterator();
    while (ipay.hasNext()) {
      // Payloads of the BRDF and Turtle types are cast to RDFPayload; a payload of those types of
      // any other class raises ClassCastException.
      RDFPayload rdfPayload = (RDFPayload) ipay.next();
      triples.addAll(rdfPayload.getTriples());
    }
  }


  // ------------------------ getter/setters -----------------------------

  public NPHeader getHeader() {
    // Returns null only when there is neither a header object nor backing bytes; otherwise the
    // header is parsed from the bytes once and kept.
    if (m_header == null) {
      if (getByteArray() == null) {
        return null;
      } else {
        m_header = new NPHeader(this, getByteArray());
      }
    }
    return m_header;
  }


  public synchronized List getTypes() {
    // The list is rebuilt when missing or when its count differs from the parsed payloads, which
    // catches payloads parsed or added after it was built.
    if (m_types == null || (m_payloads != null && m_payloads.size() != m_types.size())) {
    	List types = new ArrayList();
    	if (getPayloads() != null) {
          Iterator pay = getPayloads().iterator();
          while (pay.hasNext()) {
            types.add(((Payload)pay.next()).getType());
          }
          m_types = types;
        }
    }
    return m_types;
  }


  public synchronized List getPayloadNames() {
    // An empty cached list is rebuilt on every call, so a packet without payloads rescans each
    // time.
    if (m_payloadNames == null || m_payloadNames.size() == 0) {
      m_payloadNames = new ArrayList();
      Iterator pay = getPayloads().iterator();
      while (pay.hasNext()) {
        m_payloadNames.add(((Payload)pay.next()).getName());
      }
    }
    return m_payloadNames;
  }


  public int getVersion() {
    return getHeader().getVersion();
  }


  public int getSeqNo() {
    return getHeader().getSeqNo();
  }


  public int getMetaSeqNo() {
    return getHeader().getMetaSeqNo();
  }


  // packet boundaries

  public long getTime() {
    return getHeader().getTime();
  }


  public boolean isContiguous() {
    // Contiguous means the payloads reach past the start time; loadEndTime starts from the start
    // time, so the end is never earlier.
    loadEndTime();
    return getTime() != m_endTime;
  }


  public long getEndTime() {
    if (isContiguous()) {
      return m_endTime;
    } else {
      // a packet whose end equals its start is given a one millisecond extent
      return m_endTime + 1;
    }
  }


  private void resetEndTime() {
    m_endTime = Long.MIN_VALUE;
  }


  /**
   * End time is the largest payload end time, or the start time when there are no payloads or all
   * end earlier; this may parse the payloads and raise NPException on bad bytes.
   */
  private void loadEndTime() throws NPException {
    if (m_endTime == Long.MIN_VALUE) {
      List pays = getPayloads();
      m_endTime = getTime();
      if (pays != null) {
        Payload p;
        for (Iterator i = pays.iterator(); i.hasNext();) {
          p = (Payload) i.next();
          m_endTime = Math.max(m_endTime, p.getEndTime());
        }
      }
    }
  }


  public PacketRange getPacketRange() {
    long startTime = getTime();
    long endTime = getEndTime();
    int seqNo = getSeqNo();
    // For example, start 1000 with payloads ending at 1500 gives a contiguous range 1000 to 1500,
    // while payloads ending at 1000 give a separate range 1000 to 1001.
    if (isContiguous()) {
      return new ContiguousPacketRange(startTime, endTime, seqNo, seqNo);
    } else {
      return new SeparatePacketRange(startTime, endTime, seqNo, seqNo);
    }
  }


  public TimeRange getTimeRange() {
    return new InclusiveExclusiveTimeRange(getTime(), getEndTime());
  }


  public Date getDate() {
    return getHeader().getDate();
  }


  // header fields

  public EarthLocation getLocation() {
    return getHeader().getLocation();
  }


  public Token getDataSource() {
    return getHeader().getDataSource();
  }


  public BandId getBandId() throws NPException {
    return getHeader().getBandId();
  }


  public Token getBandName() {
    return getHeader().getBandId().getBandName();
  }


  public int getExtHdrBlkSize() {
    return getHeader().getExtHdrBlkSize();
  }


  public List getExtHeaders() {
    return getHeader().getExtHeaders();
  }


  // ------------------------------------- Payloads -----------------------------------------------

  public synchronized List getPayloads() {
    // With neither payload objects nor bytes, a new empty list is returned and not stored, so
    // adding to it does not change the packet; use addPayload instead.
    if (m_payloads == null) {
      if (getByteArray() == null)
        return new ArrayList(0);
      loadPayloads();
    }
    return m_payloads;
  }

  
  private synchronized void clearPayloads() {
    m_payloads = null;
  }


  /**
   * Returns null rather than an empty list when there are no payloads or none match; matches keep
   * payload order.
   */
  public List getPayloadsByName(Token name) {
    if (getPayloads() == null || getPayloads().size() == 0) {
      return null;
    }
    List result = new ArrayList();
    Iterator i = getPayloads().iterator();
    Payload pay;
    while (i.hasNext()) {
      pay = (Payload)i.next();
      if (pay.getName().equals(name)) {
        result.add(pay);
      }
    }
    if (result.size() < 1)
      return null;
    else
      return result;
  }


  /**
   * Get payloads by type. Note if the packet is re-used
   * and it is multiplexed, a second payload of the same type
   * will not be found.
   * @param type the payload type to find
   * @return list of payloads, or null if none match
   */
  
  public List getPayloadsByType(Token type) {
    if (getPayloads() == null || getPayloads().size() == 0) {
      return null;
    }
    List result = new ArrayList();
    Iterator i = getPayloads().iterator();
    Payload pay;
    while (i.hasNext()) {
      pay = (Payload)i.next();
      if (pay.getType().equals(type)) {
        result.add(pay);
      }
    }
    if (result.size() < 1)
      return null;
    else
      return result;
  }


  /**
   * The name list has one entry per payload, so two payloads sharing a name still count as
   * multiplexed.
   */
  public boolean isMultiplexed() {
    return getPayloadNames().size() > 1;
  }


  public synchronized int getSize() {
    // Without bytes, the size is the header plus the cached sum of payload sizes; with bytes it is
    // simply their length.
    if (getByteArray() == null) {
      return getHeaderSize() + getPayloadsSize();
    } else {
      return getByteArray().getLength();
    }
  }


  public int getHeaderSize() {
    return getHeader().getSize();
  }


  private int getPayloadsSize() {
    if (m_payloadsSize == -1) {
      m_payloadsSize = 0;
      if (getPayloads() != null) {
        Payload pay;
        for (Iterator i = getPayloads().iterator(); i.hasNext();) {
          pay = (Payload)i.next();
          m_payloadsSize += pay.size();
        }
      }
    }
    return m_payloadsSize;
  }


  public TokenDictionary getTokens() {
    // A null result is not cached, so a packet without a dictionary searches again on each call;
    // the first non-null dictionary is kept.
    if (m_tokens == null) {
      // With a meta packet set, its dictionary is used and this packet's own dictionary payloads
      // are ignored; otherwise the first dictionary payload is taken.
      if (getMetaPacket() == null) {
        List tokenList = getPayloadsByType(TokenDictionaryPayload.TYPE_STRING);
        TokenDictionaryPayload tokenDictionaryPayload = null;
        if (tokenList != null && tokenList.size() > 0) {
          tokenDictionaryPayload = (TokenDictionaryPayload) tokenList.get(0);
        }

        if (tokenDictionaryPayload == null) {
          // no token dictionary payload present; don't throw
          m_tokens = null;
        } else {
          m_tokens = tokenDictionaryPayload.getTokens();
        }
      }
      else {
        m_tokens = getMetaPacket().getTokens();
      }
    }
    return m_tokens;
  }


  public NPPacket getMetaPacket() {
    return m_metaPacket;
  }


  public boolean isMeta() {
    return getBandId().isMeta();
  }


  public boolean isTimeSeries() {
    return getBandId().isTimeSeries();
  }


  public boolean isSOH() {
    return getBandId().isSOH();
  }


  public boolean isLog() {
    return getBandId().isLog();
  }


  public boolean isConfig() {
    return getBandId().isConfig();
  }


  // ---------------- setters ------------------------

  public void setSeqNo(int i) {
    getHeader().setSeqNo(i);
  }


  public void setMetaSeqNo(int time) {
    getHeader().setMetaSeqNo(time);
  }

  
  public void setTime(long time) {
    getHeader().setTime(time);
    // The end time is derived from the start time, so it is recomputed on next use.
    resetEndTime();
  }


  public void setLocation(EarthLocation loc) {
    getHeader().setLocation(loc);
  }


  public void setBandId(BandId t) {
    // The header returns true when the change alters its layout; the bytes are then dropped so the
    // next write rebuilds them with the new value.
    if (getHeader().setBandId(t)) {
      resetByteArray();
    }
  }


  public void setDataSource(InstrumentId s) {
    if (getHeader().setDataSource(s)) {
      resetByteArray();
    }
  }


  public void setBandName(Token s) {
    if (getHeader().setBandName(s)) {
      resetByteArray();
    }
  }


  // ---------------- ext hdr methods
  public void addExtHeader(ExtensionHeader extHdr) {
    if (getHeader().addExtHeader(extHdr)) {
      resetByteArray();
    }
  }


  // payload methods ---------------------

  public synchronized void addPayload(Payload p) {
    if (p == null) {
      return;
    }
    // parse existing payloads and their names before the bytes are dropped; the header holds the
    // whole packet's bytes too, so it drops them as well
    getPayloadNames();
    getHeader().resetByteArray();
    resetByteArray();
    if (m_payloads == null)
      m_payloads = new ArrayList();
    if (m_types == null)
      m_types = new ArrayList();
    if (m_payloadNames == null)
      m_payloadNames = new ArrayList();
    // A payload already in the list by equals is ignored; otherwise the type and name lists
    // receive the matching entry, keeping all three lists index-aligned.
    if (p != null && !(m_payloads.contains(p))) {
      m_payloads.add(p);
      m_types.add(p.getType());
      m_payloadNames.add(p.getName());
    }
    m_payloadsSize = -1;
    resetEndTime();
  }


  public void setMetaPacket(NPPacket metaPacket) {
    // A packet that is not meta, or whose sequence number differs from this packet's meta sequence
    // number, is silently ignored and the previous link stays.
    if (metaPacket == null || !metaPacket.isMeta() || metaPacket.getSeqNo() != getMetaSeqNo()) {
      return;
    }
    m_metaPacket = metaPacket;
    setMetaSeqNo(m_metaPacket.getSeqNo());
  }


  // ------------------------------ static methods ---------------------
  
  static void writeVersion(byte[] guts, int index) {
    // Fields are big-endian; the version sits at offset 0 and the size at offset 2.
    BigEndian.writeShort(guts, index, (short) CURRENT_VERSION);
  }


  static void writeSize(byte[] guts, int index, int size) {
    // The size is stored in 16 bits and read back unsigned, so values up to 65535 round-trip while
    // larger ones lose their high bits.
    BigEndian.writeShort(guts, index, (short) size);
  }


  public static int readVersion(DataInput in) throws IOException {
    return in.readUnsignedShort();
  }


  public static int readVersion(ByteArray ab, int index) {
    return BigEndian.readShort(ab, index);
  }


  /**
   * Every DataInput reader skips from the packet start and consumes the stream, so each needs a
   * stream positioned at the start of a packet and only one field can be read per pass.
   */
  public static int readSize(DataInput in) throws IOException {
    in.skipBytes(2);
    return in.readUnsignedShort();
  }


  public static int readSize(ByteArray ab, int index) {
    return BigEndian.readUShort(ab, index + 2);
  }


  public static int readSeqNo(DataInput in) throws IOException {
    in.skipBytes(4);
    return in.readInt();
  }


  public static int readSeqNo(ByteArray ab, int index) {
    return BigEndian.readInt(ab, index + 4);
  }


  public static int readMetaSeqNo(DataInput in) throws IOException {
    in.skipBytes(8);
    return in.readInt();
  }


  public static int readMetaSeqNo(ByteArray ab, int index) {
    return BigEndian.readInt(ab, index + 8);
  }


  public static long readTime(DataInput in) throws IOException {
    in.skipBytes(12);
    return in.readLong();
  }


  /**
   * Offsets in these readers are relative to index, the packet start: sequence number at 4, meta
   * sequence number at 8 and the 8-byte time at 12.
   */
  public static long readTime(ByteArray ab, int index) {
    return BigEndian.readLong(ab, index + 12);
  }


  /**
   * Reads the unsigned version from the start of the array; the other byte[] readers delegate to
   * NPHeader, which owns the remaining layout.
   */
  public static int getVersion(byte[] guts) {
    return BigEndian.readUShort(guts, 0);
  }


  public static int getSize(byte[] guts) {
    return NPHeader.getSize(guts);
  }


  public static int getSeqNo(byte[] guts) {
    return NPHeader.getSeqNo(guts);
  }


  public static int getMetaSeqNo(byte[] guts) {
    return NPHeader.getMetaSeqNo(guts);
  }


  public static long getTime(byte[] guts) {
    return NPHeader.getTime(guts);
  }


  public static EarthLocation getLocation(byte[] guts) {
    return NPHeader.getLocation(guts);
  }


  public static Token getDataSource(byte[] guts) {
    return NPHeader.getDataSource(guts);
  }


  public static Token getBandName(byte[] guts) {
    return NPHeader.getBandName(guts);
  }


  public static int getExtHdrBlkSize(byte[] guts) {
    return NPHeader.getExtHdrBlkSize(guts);
  }


  public static int getOffsetToSeqNo(int ver) {
    return NPHeader.getOffsetToSeqNo(ver);
  }


  public static int getOffsetToMetaSeqNo(int ver) {
    return NPHeader.getOffsetToMetaSeqNo(ver);
  }


  public static int getOffsetToTime(int ver) {
    return NPHeader.getOffsetToTime(ver);
  }


  public static int getOffsetToLocation(int ver) {
    return NPHeader.getOffsetToLocation(ver);
  }


  public static int getOffsetToBandName(byte[] guts) {
    return NPHeader.getOffsetToBandName(guts);
  }


  public static int getOffsetToExtHdrBlkSize(byte[] guts) {
    return NPHeader.getOffsetToExtHdrBlkSize(guts);
  }


  public static int getOffsetToExtHdrBlk(byte[] guts) {
    return NPHeader.getOffsetToExtHdrBlk(guts);
  }


  /**
   * Parse the payloads from the packet bytes and store them.
   * Any error while loading a payload is wrapped in an NPException.
   */
  
  private synchronized void loadPayloads() {
    if (getByteArray() == null)
      return;

    List result = new ArrayList();
    // getOffsetToFirstPayload calls getHeader, which sets m_header before the factory below uses
    // the field directly.
    int offset = getOffsetToFirstPayload();
    m_offsetToFirstPayload = offset;
    int totalSize = getSize();
    if (offset > getByteArray().getLength()) {
      throw new NPException("First payload is beyond end of packet: offset=" + offset + " for packet length: " + getSize());
    }
    m_payloadTypes = new ArrayList();

    // Payloads are packed back to back, so each one's size gives the next offset; totalSize here
    // is the byte length since bytes exist.
    while (offset < totalSize) {
      try {
        Payload p = PayloadFactory.instance().load(m_header, getByteArray(), offset);
        int payloadSize = p.size();
        // A size below one would never advance the offset and loop forever, so it is rejected;
        // that exception is itself wrapped by the catch below.
        if (payloadSize < 1) {
          throw new NPException("Zero-length Payload found!");
        }
        m_payloadTypes.add(p.getType());
        result.add(p);
        offset += payloadSize;
      } catch (Exception e) {
        throw new NPException("Could not load Payload.", e);
      }
    }
    m_payloads = result;
    m_payloadsSize = -1;
  }


  private int getOffsetToFirstPayload() {
    // The header length is read once and reused as the first payload offset by later loads.
    if (m_headerSize < 0)
      m_headerSize = getHeader().getSize();
    return m_headerSize;
  }


  // -------------- utilities ---------------

  public static String getStringFrom2Bytes(int value) {
    // The high byte becomes the first character and the low byte the second; for example 0x4142
    // yields the characters 0x41 and 0x42, "AB".
    char[] chars = new char[2];
    chars[0] = (char) ((value & 0xFF00) >> 8);
    chars[1] = (char) (value & 0xFF);
    return new String(chars);
  }


  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof NPPacket)) {
      return false;
    }
    NPPacket p = (NPPacket) o;
    
    // Equality compares version, header and the payload lists in order, which may parse payloads
    // on both packets.
    return (getVersion() == p.getVersion())
      && (getHeader().equals(p.getHeader()))
      && (equalsList(getPayloads(), p.getPayloads()));

  }


  public String toString() {
    // The end time requires the payloads, so printing a byte-backed packet parses them.
    return getHeader().toString() + "-" + getEndTime();
  }


  /**
   * Two nulls count as equal; a single null is unequal; otherwise the first object's equals
   * decides.
   */
  public static boolean equalsCheckingNull(Object o1, Object o2) {
    if (o1 == null && o2 == null) {
      return true;
    } else if (o1 != null && o2 == null) {
      return false;
    } else if (o1 == null && o2 != null) {
      return false;
    } else {
      return o1.equals(o2);
    }
  }


  public static boolean equalsList(List l1, List l2) {
    if (l1 == null && l2 == null) {
      return true;
    } else if (l1 == null && l2 != null) {
      return false;
    } else if (l1 != null && l2 == null) {
      return false;
    } else {
      // Lists of different length differ; otherwise elements are compared pairwise in order, so
      // the same payloads in another order are unequal.
      if (l1.size() != l2.size())
        return false;
      for (int i = 0; i < l1.size(); i++) {
        if (!l1.get(i).equals(l2.get(i))) {
          return false;
        }
      }
      return true;
    }
  }

}
