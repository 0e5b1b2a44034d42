package ca.syberia.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * VolumeFile represents & contains the data for an individual multi-mapped
 * file volume (or slice). These objects are combined in their entirety as a
 * multi-mapped file within MultiMappedFile.
 *
 * @dependency_order
 */
public class VolumeFile implements RandomAccessIF, Comparable
{

  RandomAccessFile m_file;
  static final String ID_CHARSET = "UTF-8";
  private VolumeHeader m_volumeHeader = null;
  String m_name;

  /**
   * Opens a file in read/write mode.
   * @exception FileNotFoundException - if the file cannot be opened.
   * @exception IOException - from underlying RandomAccessFile.
   */
  VolumeFile(File file) throws FileNotFoundException, IOException {
    // Opens in read/write mode and expects an existing header at offset 0.
    this(file, false);
  }

  /**
   * Opens a file that is already multimapped.
   * @exception FileNotFoundException - if the file cannot be opened.
   * @exception IOException - from underlying RandomAccessFile.
   */
  VolumeFile(File file, boolean readOnly) throws FileNotFoundException,
      IOException {

    if (readOnly) {
      m_file = new RandomAccessFile(file, "r");
    }
    else {
      m_file = new RandomAccessFile(file, "rw");
    }

    m_name = file.getName();
    boolean opened = false;
    try {
      // The header always sits at offset 0, so the pointer must be there before VolumeHeader reads
      // it.
      m_file.seek(0);
      m_volumeHeader = new VolumeHeader(m_file);
      opened = true;
    }
    finally {
      if (!opened) {
        m_file.close();
      }
    }
  }

  /**
   * @param startOffset - the global offset in the multi-mapped file of local offset 0
   * for this volume.
   * @param volumeSize - the amount of logical (not header) space for this volume.
   */
  VolumeFile(File file,
             long startOffset,
             long volumeSize,
             boolean isLastFile,
             long chainId)
      throws FileNotFoundException, IOException {
    m_file = new RandomAccessFile(file, "rw");
    m_name = file.getName();

    boolean created = false;
    try {
      // The header records the whole file size. Example: a volumeSize of 1000 is stored as 1036,
      // which is 1000 plus the 36 header bytes.
      long actualVolumeSize = volumeSize + getHeaderSize();
      m_volumeHeader = new VolumeHeader(startOffset, actualVolumeSize,
                                        isLastFile, chainId);
      // write the header to the file
      writeHeader();

      // now make the file have the size indicated by volumeSize. This makes the
      // file actually exist on the disk.
      setLength(volumeSize);
      created = true;
    }
    finally {
      if (!created) {
        m_file.close();
      }
    }
  }

  static long getHeaderSize() {
    return VolumeHeader.HEADER_LENGTH;
  }

  /**
   * Sets the length of the underlying file to be size plus the header size.
   * If the file length cannot be set directly, the space is filled by
   * writing bytes instead.
   */
  public void setLength(long size) throws IOException {

    // Example: a size of 1000 sets the file to 1036 bytes.
    long actualSize = size + getHeaderSize();
    try {
      m_file.setLength(actualSize);
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      // fall back to writing filler bytes to grow the file
      long currentSize = getSize();
      if (currentSize < 0) {
        currentSize = 0;
      }
      // Filler is written in 102400-byte blocks of 0xFF. Example: growing by 250000 bytes writes 2
      // full blocks (204800 bytes) and then a 45200-byte remainder.
      byte[] buffer = new byte[102400];
      Arrays.fill(buffer, (byte) -1);
      long runs = (actualSize - currentSize) / buffer.length;
      // we know that leftover will always fit into an int as the value is
      // modulo buffer.length.
      int leftover = (int) ((actualSize - currentSize) % buffer.length);
      long filePointer = m_file.getFilePointer();
      m_file.seek(currentSize);
      for (int i = 0; i < runs; i++) {
        write(buffer);
      }
      buffer = new byte[leftover];
      Arrays.fill(buffer, (byte) -1);
      write(buffer);
      m_file.seek(filePointer);
    }
    // The stored volume size is updated after either path and then rewritten at offset 0.
    m_volumeHeader.setVolumeSize(actualSize);
    writeHeader();
  }

  /**
   * @return the name of this volume's file.
   */
  String getName() {
    return m_name;
  }

  long getChainID() {
    return m_volumeHeader.getChainID();
  }

  void setChainID(long id) {
    m_volumeHeader.setChainID(id);
  }

  /**
   * The start location in the MultiMappedFile.
   */
  long getGlobalStartPtr() {
    return m_volumeHeader.getStartOffset();
  }

  /**
   * The last valid location in the MultiMappedFile ( - 1).
   */
  long getGlobalEndPtr() {
    // This is one past the last global address. Example: a start of 1000 and a stored size of 1036
    // give 2000, so contains() accepts 1000 to 1999.
    return m_volumeHeader.getStartOffset()
        + m_volumeHeader.getVolumeSize()
        - m_volumeHeader.length();
  }

  /**
   * Returns true if the VolumeFile contains a given global location, false
   * otherwise.
   */
  boolean contains(long position) {
    return position >= getGlobalStartPtr()
        && position < getGlobalEndPtr();
  }

  boolean isLastFile() {
    return m_volumeHeader.isLastFile();
  }

  void setLastFile(boolean b) {
    m_volumeHeader.setLastFile(b);
  }

  /**
   * @param globalPos - a position within this MultiMappedFile i.e. not a position within
   * the logical volume address of this individual volume.
   */
  public void seek(long globalPos) throws IOException {
    // Maps a global address to a file offset just past the header. Example: with a start of 1000,
    // global 1500 seeks to byte 536.
    m_file.seek(globalPos - getGlobalStartPtr() + m_volumeHeader.length());
  }

  /**
   * Orders volumes by global start offset, and volumes with equal offsets compare as equal. A
   * non-VolumeFile argument throws ClassCastException.
   */
  public int compareTo(Object aFile)
  {
    VolumeFile otherFile = ((VolumeFile)aFile);

    if ( m_volumeHeader.getStartOffset() < otherFile.m_volumeHeader.getStartOffset() ) {
      return -1;
    }
    else if ( m_volumeHeader.getStartOffset() == otherFile.m_volumeHeader.getStartOffset() ) {
      return 0;
    }
    return 1;
  }

  /**
   * The length of this volume.
   */
  long getDatalength() {
    return m_volumeHeader.getVolumeSize() - m_volumeHeader.length();
  }

  /**
   * Rewrites the header at the start of the file, keeping the current file
   * pointer. This is used when updating the VolumeHeader.
   */
  void writeHeader() throws IOException {

    // The pointer is saved and restored so that rewriting the header does not disturb a read or
    // write in progress.
    long filePointer = m_file.getFilePointer();

    m_file.seek(0);
    m_volumeHeader.write(this);
    m_file.seek(filePointer);
  }

  /**
   * There is nothing to flush: every write goes straight to the RandomAccessFile, with no buffer
   * in this class.
   */
  public void flush() {
  }

  /**
   * performs a live sync on the disk.
   */
  public void sync() throws IOException {
    m_file.getFD().sync();

  }

  public long getPointer() throws IOException {
    return m_file.getFilePointer();
  }

  /**
   * @return size of this file volume including the volume header i.e.
   *         getUsableSize() + VolumeFile.getHeaderSize()
   */
  public long getSize() throws IOException {
    return m_file.length();
  }

  /**
   * @return the usable size of this file [i.e. getSize() - length of the volume header]
   */
  public long getUsableSize() throws IOException {
    return getSize() - VolumeFile.getHeaderSize();
  }

  public String toString() {
    return getName();
  }

  public void close() throws IOException
  {
    m_file.close();
  }

  // RandomAccessFile
  public int read(byte[] b, int off, int len) throws IOException
  {
    return m_file.read(b, off, len);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    m_file.write(b, off, len);
  }

  public void write(byte[] b) throws IOException
  {
    m_file.write(b);
  }

  public void write(int b) throws IOException
  {
    m_file.write(b);
  }

  // RandomAccessFileExtension
  public void writeBoolean(boolean v) throws IOException
  {
    m_file.writeBoolean(v);
  }

  public void writeByte(int v) throws IOException
  {
    m_file.writeByte(v);
  }

  public void writeBytes(String s) throws IOException
  {
    m_file.writeBytes(s);
  }

  public void writeChar(int v) throws IOException
  {
    m_file.writeChar(v);
  }

  public void writeChars(String s) throws IOException
  {
    m_file.writeChars(s);
  }

  public void writeDouble(double v) throws IOException
  {
    m_file.writeDouble(v);
  }

  public void writeFloat(float v) throws IOException
  {
    m_file.writeFloat(v);
  }

  public void writeInt(int v) throws IOException
  {
    m_file.writeInt(v);
  }

  public void writeLong(long v) throws IOException
  {
    m_file.writeLong(v);
  }

  public void writeShort(int v) throws IOException
  {
    m_file.writeShort(v);
  }

  public void writeUTF(String str) throws IOException
  {
    m_file.writeUTF(str);
  }

  public boolean readBoolean() throws IOException
  {
    return m_file.readBoolean();
  }

  public byte readByte() throws IOException
  {
    return m_file.readByte();
  }

  public char readChar() throws IOException
  {
    return m_file.readChar();
  }

  public double readDouble() throws IOException
  {
    return m_file.readDouble();
  }

  public float readFloat() throws IOException
  {
    return m_file.readFloat();
  }

  public void readFully(byte[] b, int off, int len) throws IOException
  {
    m_file.readFully(b, off, len);
  }

  public void readFully(byte[] b) throws IOException
  {
    m_file.readFully(b);
  }

  public int readInt() throws IOException
  {
    return m_file.readInt();
  }

  public String readLine() throws IOException
  {
    return m_file.readLine();
  }

  public long readLong() throws IOException
  {
    return m_file.readLong();
  }

  public short readShort() throws IOException
  {
    return m_file.readShort();
  }

  public int readUnsignedByte() throws IOException
  {
    return m_file.readUnsignedByte();
  }

  public int readUnsignedShort() throws IOException
  {
    return m_file.readUnsignedShort();
  }

  public String readUTF() throws IOException
  {
    return m_file.readUTF();
  }

  public int skipBytes(int n) throws IOException
  {
    return m_file.skipBytes(n);
  }


  public FileChannel getChannel()
  {
     return m_file.getChannel();
  }
}
