package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Volume header to place at the head of each 'home' file. The structure is as
 * follows: START_ID (4 bytes) startOffset (8 bytes) volumeSize (8 bytes) isLastFile (4 bytes) chain id (8 bytes) END_ID (4 bytes)
 *
 * @dependency_order
 */

public class VolumeHeader {
  private static final String START_ID = "NMXV";
  private static final String FOOTER_ID = "VOLF";
  // HEADER_LENGTH is dependent on the lengths of the START_ID, FOOTER_ID and
  // format of the header: 4 + 8 + 8 + 4 + 8 + 4 bytes.
  static final int HEADER_LENGTH = 36;

  // the location of this volume in the global address space.
  long m_startOffset = 0;
  // the file size - this includes the VolumeHeader's HEADER_LENGTH.
  long m_volumeSize;
  // set to true if this is the last file in a set.
  boolean m_isLastFile = false;
  // the unique id for all slices in this set of files.
  long m_chainID;

  VolumeHeader(long startOffset, long size, boolean isLastFile, long chainId) {
    setStartOffset(startOffset);
    setVolumeSize(size);
    setLastFile(isLastFile);
    setChainID(chainId);
  }

  /**
   * Attempts to read an existing header from the current position of file This
   * should only occur when opening an existing homefile.
   *
   * @exception IOException if reading from <code>file</code> fails.
   */
  VolumeHeader(RandomAccessFile file) throws IOException {
    read(file);
  }

  /**
   * Helper method for relaying data
   * @param stream the stream to write the volume file header to.
   * @param fileSize the 'logical' size i.e. less header of the file which will follow
   * @exception IOException
   * @return the number of bytes in the header
   */
  public static int writeHeader(OutputStream stream, long fileSize)
      throws IOException {

    // A standalone header has start offset 0, is marked as the last file, and takes its chain id
    // from the current time in milliseconds. fileSize excludes the header, but the stored size
    // includes it.
    VolumeHeader header = new VolumeHeader(0, fileSize + HEADER_LENGTH, true,
        System.currentTimeMillis());
    header.write(new DataOutputStream(stream));

    return HEADER_LENGTH;
  }

  /**
   * Helper method for relaying data: writes the header of a volume that starts at offset 0.
   * @param stream the stream to write the volume file header to.
   * @param fileSize the 'logical' size i.e. less header of the file which will follow
   * @param isLastFile true if no volume follows this one.
   * @param chainId the id shared by all the volumes of the file.
   * @exception IOException
   * @return the number of bytes in the header
   */
  public static int writeHeader(OutputStream stream, long fileSize, boolean isLastFile, long chainId)
      throws IOException {

    VolumeHeader header = new VolumeHeader(0, fileSize + HEADER_LENGTH, isLastFile, chainId);
    header.write(new DataOutputStream(stream));

    return HEADER_LENGTH;
  }

  void write(DataOutput file) throws IOException {

    // Field order here must match read(). Any change also changes HEADER_LENGTH and the layout of
    // every existing volume file.
    file.write(START_ID.getBytes(VolumeFile.ID_CHARSET));
    file.writeLong(getStartOffset());
    file.writeLong(getVolumeSize());
    // The flag is stored as a 4-byte int, either 1 or 0.
    file.writeInt(isLastFile() ? 1 : 0);
    file.writeLong(getChainID());
    file.write(FOOTER_ID.getBytes(VolumeFile.ID_CHARSET));
  }

  /**
   * Updates the fields in this header to be the same as those in the file. This
   * is used when recovering / opening a MultiMapper.
   */
  private void read(RandomAccessFile file) throws IOException {

    if (!verifyID(file, START_ID)) {
      throw new IOException("Volume header start id not found");
    }

    setStartOffset(file.readLong());
    setVolumeSize(file.readLong());
    // Any nonzero value reads as true.
    setLastFile(file.readInt() != 0);
    setChainID(file.readLong());

    if (!verifyID(file, FOOTER_ID)) {
      throw new IOException("Volume header footer id not found");
    }
  }

  /**
   * the number of header bytes written with the file.
   */
  long length() {
    return HEADER_LENGTH;
  }

  /**
   * The size of this volume's file including the header.
   */
  long getVolumeSize() {
    return m_volumeSize;
  }

  void setVolumeSize(long volumeSize) {
    this.m_volumeSize = volumeSize;
  }

  void setStartOffset(long startOffset) {
    this.m_startOffset = startOffset;
  }

  /**
   * The global start location of this volume.
   */
  long getStartOffset() {
    return m_startOffset;
  }

  boolean isLastFile() {
    return m_isLastFile;
  }

  void setLastFile(boolean b) {
    m_isLastFile = b;
  }

  void setChainID(long chainID) {
    m_chainID = chainID;
  }

  long getChainID() {
    return m_chainID;
  }

  /**
   * @return true if the next bytes of the file match idString, false otherwise.
   */
  private boolean verifyID(DataInput file, String idString)
      throws IOException {

    // Reads as many bytes as the id has characters. This equals the encoded length because both
    // ids are 4 ASCII characters. The bytes are consumed whether or not they match.
    byte[] readBytes = new byte[idString.length()];

    file.readFully(readBytes);
    String readString = makeString(readBytes);

    if (!readString.equals(idString)) {
      return false;
    }

    return true;
  }

  private String makeString(byte[] bytes) throws IOException {
    return new String(bytes, VolumeFile.ID_CHARSET);
  }
}
