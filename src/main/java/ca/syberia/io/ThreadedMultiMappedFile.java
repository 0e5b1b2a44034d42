package ca.syberia.io;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A simple thread safe wrapper around a MultiMappedFile.<p>
 * See MultiMappedFile for documentation.
 *
 */
public class ThreadedMultiMappedFile{
  /**
   * All access goes through this one instance, and every method that moves or uses its file
   * pointer holds this object's lock.
   */
  private MultiMappedFile m_file;

  /**
   * Constructs a MultiMappedFile for reading and writing. (see the other
   * constructor for more documentation).
   */
  public ThreadedMultiMappedFile(String dir, String fileId, String extension,
                         long multiFileSize, long volumeSize, int
                         writeBufferSize, int readBufferSize) throws IOException {

    m_file = new MultiMappedFile(dir, fileId, extension, multiFileSize,
                                 volumeSize, writeBufferSize, readBufferSize);
  }

  /**
   * Constructs a MultiMappedFile for reading and writing.<p>
   * The n'th volume of a MultiMappedFile has the following filename:<p>
   *<nobr><code>fileId<MultiMappedFile.SEPARATOR><n><MultiMappedFile.EXTENSION></code></nobr>
   * @param dir The directory in which the multi mapped files is located
   * @param fileId the fileId definition of this file
   * @param multiFileSize the maximum size of the multi mapped volume.
   * @param volumeSize the maximum size of each volume in this file
   * @param writeBufferSize The size of the buffer to use for writing data. Set
   * this to 0 if no write buffer is needed. The write buffer will buffer the
   * data only for the write(byte[]) methods. Most write methods in
   * MultiMappedFile use a DataOutput object that automatically creates an
   * internal buffer if one does not exist. The 'write' methods in
   * MultiMappedFile use this technique to buffer data before moving it to the
   * 'write buffer'.
   * @param readBufferSize The size of the buffer to use for reading data. Set
   * this to 0 if no read buffer is needed. The read buffer will buffer the data
   * only for the 'read(byte[])' methods. Most read methods in MultiMappedFile
   * use a DataInput object that automatically creates an internal buffer if one
   * does not exist. The 'read' methods in MultiMappedFile use this technique
   * to buffer data whenever possible.
   */
  public ThreadedMultiMappedFile(String dir, String fileId, long multiFileSize,
                         long volumeSize, int writeBufferSize, int
                         readBufferSize) throws IOException {
    m_file = new MultiMappedFile(dir, fileId, multiFileSize, volumeSize,
                                 writeBufferSize, readBufferSize);
  }

  /**
   * Constructs a MultiMappedFile for reading and writing.
   * @see MultiMappedFile#MultiMappedFile(String,String,String,long,long,int,int)
   */
  public ThreadedMultiMappedFile(String dir, String fileId, long multiFileSize, long
                         volumeSize) throws IOException {
    // Defaults are a 16384-byte write buffer and a 131072-byte read buffer.
    this(dir, fileId, multiFileSize,  volumeSize, 16384,
        131072);
  }

  /**
   * Constructs a MultiMappedFile for reading and writing.
   * @see MultiMappedFile#MultiMappedFile(String,String,String,long,long,int,int)
   */
  public ThreadedMultiMappedFile(String dir, String fileId, String extension, long multiFileSize, long
                         volumeSize) throws IOException {
    // Same default buffer sizes as the constructor without an extension.
    this(dir, fileId, extension, multiFileSize,  volumeSize, 16384,
        131072);
  }

  /**
   * Constructs a MultiMappedFile for read-only or read/write access on the given file
   * identifiers. A write buffer is considered to be of little use when a
   * MultiMapped file is opened in read-only mode. The size of the read buffer may
   * impact performance depending upon your application.<p>
   *
   * @param directory the directory in which the file(s) are located
   * @param filenames the filenames of the MultiMappedFile(s)
   * @param writeBufferSize The size of the buffer to use for writing data. The write buffer will buffer the
   * data only for the write(byte[]) methods. Most write methods in
   * MultiMappedFile use a DataOutput object that automatically creates an
   * internal buffer if one does not exist. The 'write' methods in
   * MultiMappedFile use this technique to buffer data before moving it to the
   * 'write buffer'.
   * @param readBufferSize The size of the buffer to use for reading data. Set
   * this to 0 if no read buffer is needed.
   * @param readOnly true if the file is to be accessed in read-only mode,
   * false if the file is to be accessed in read/write mode.
   * @exception FileNotFoundException if opening a non-existent file
   * @exception IOException if an IO error occurs trying to open the file or
   * if no file names are a multimapped file
   */
  public ThreadedMultiMappedFile(String directory, String[] filenames, int writeBufferSize, int readBufferSize, boolean readOnly) throws
      FileNotFoundException, IOException {
    m_file = new MultiMappedFile(directory, filenames, writeBufferSize,
                                 readBufferSize, readOnly);
  }

  /**
   * Opens this MultiMappedFile in read/write mode.
   */
  public ThreadedMultiMappedFile(String directory, String[] filenames) throws
      FileNotFoundException, IOException {
    this(directory, filenames, false);
  }

  /**
   * Opens this MultiMappedFile in <code>readOnly</code> mode based on <code>
   * filenames</code>.
   */
  public ThreadedMultiMappedFile(String directory, String[] filenames,
                           boolean readOnly) throws FileNotFoundException, IOException {
    // Same default buffer sizes as the directory/fileId constructors.
    this(directory, filenames, 16384, 131072, readOnly);
  }

  /**
   * Attempts to flush the cached data (if any) then closes the file.
   */
  public synchronized void close() throws IOException {
    m_file.close();
  }

  /**
   * deletes all the files that comprise the MultiMappedFile.
   */
  public synchronized void delete() throws IOException {
    m_file.delete();
  }

  public synchronized void flush() throws IOException {
    m_file.flush();
  }

  /**
   * will flush the cached data and perform a live sync on the disk.
   */
  public synchronized void sync() throws IOException {
    m_file.sync();
  }

  public synchronized long getPointer() {
    return m_file.getPointer();
  }

  /**
   * @return the size of the underlying MultiMappedFile.
   */
  public synchronized long getSize() {
    return m_file.getSize();
  }

  public synchronized long getVolumeSize() {
    return m_file.getVolumeSize();
  }

  /**
   * @param length The length to set this file to
   * @param volumeSize the size of the volumes of this file
   * @see #setLength(long)
   */
  public synchronized void setLength(long length, long volumeSize) throws IOException {
    m_file.setLength(length, volumeSize);
  }

  /**
   * Sets the length of the underlying MultiMappedFile.
   */
  public synchronized void setLength(long length) throws IOException {
    m_file.setLength(length);
  }

  /**
   * Kept private and unsynchronized so positioning only happens inside the synchronized
   * address-based methods. A public seek would let another thread move the shared pointer before
   * the following read or write.
   */
  private void seek(long position) throws IOException {
    m_file.seek(position);
  }

  /**
   * Each address-based method seeks and then reads or writes under one lock, so concurrent callers
   * cannot interleave between the seek and the access. The pointer is left wherever the operation
   * ended.
   */
  public synchronized int read(long address, byte[] b, int off, int len) throws IOException {
    seek(address);
    return m_file.read(b, off, len);
  }

  public synchronized void readFully(long address, byte[] b, int off, int len) throws IOException {
    seek(address);
    m_file.readFully(b, off, len);
  }

  public synchronized int read(long address) throws IOException {
    seek(address);
    return m_file.read();
  }

  public synchronized String readLine(long address) throws IOException {
    seek(address);
    return m_file.readLine();
  }

  public synchronized void readFully(long address, byte[] b) throws IOException {
    seek(address);
    m_file.readFully(b);
  }

  public synchronized boolean readBoolean(long address) throws IOException {
    seek(address);
    return m_file.readBoolean();
  }

  public synchronized byte readByte(long address) throws IOException {
    seek(address);
    return m_file.readByte();
  }

  public synchronized int readUnsignedByte(long address) throws IOException {
    seek(address);
    return m_file.readUnsignedByte();
  }

  public synchronized short readShort(long address) throws IOException {
    seek(address);
    return m_file.readShort();
  }

  public synchronized int readUnsignedShort(long address) throws IOException {
    seek(address);
    return m_file.readUnsignedShort();
  }

  public synchronized char readChar(long address) throws IOException {
    seek(address);
    return m_file.readChar();
  }

  public synchronized int readInt(long address) throws IOException {
    seek(address);
    return m_file.readInt();
  }

  public synchronized long readLong(long address) throws IOException {
    seek(address);
    return m_file.readLong();
  }

  public synchronized float readFloat(long address) throws IOException {
    seek(address);
    return m_file.readFloat();
  }

  public synchronized double readDouble(long address) throws IOException {
    seek(address);
    return m_file.readDouble();
  }

  public synchronized String readUTF(long address) throws IOException {
    seek(address);
    return m_file.readUTF();
  }

  public synchronized void write(long address, int b) throws IOException {
    seek(address);
    m_file.write(b);
  }

  public synchronized void write(long address, byte[] b) throws IOException {
    seek(address);
    m_file.write(b);
  }

  public synchronized void write(long address, byte[] b, int off, int len) throws IOException {
    seek(address);
    m_file.write(b, off, len);
  }

  public synchronized void writeBoolean(long address, boolean v) throws
      IOException {
    seek(address);
    m_file.writeBoolean(v);
  }

  public synchronized void writeByte(long address, int b) throws IOException {
    seek(address);
    m_file.writeByte(b);
  }

  public synchronized void writeShort(long address, int v) throws IOException {
    seek(address);
    m_file.writeShort(v);
  }

  public synchronized void writeChar(long address, int v) throws IOException {
    seek(address);
    m_file.writeChar(v);
  }

  public synchronized void writeInt(long address, int v) throws IOException {
    seek(address);
    m_file.writeInt(v);
  }

  public synchronized void writeLong(long address, long v) throws IOException {
    seek(address);
    m_file.writeLong(v);
  }

  public synchronized void writeFloat(long address, float v) throws IOException {
    seek(address);
    m_file.writeFloat(v);
  }

  public synchronized void writeDouble(long address, double v) throws
      IOException {
    seek(address);
    m_file.writeDouble(v);
  }

  public synchronized void writeBytes(long address, String str) throws IOException {
    seek(address);
    m_file.writeBytes(str);
  }

  public synchronized void writeChars(long address, String str) throws IOException {
    seek(address);
    m_file.writeChars(str);
  }

  public synchronized void writeUTF(long address, String str) throws IOException {
    seek(address);
    m_file.writeUTF(str);
  }

  /**
   * @return An array of the volume file names of this multimapped file.
   */
  public synchronized String[] getVolumeFileNames() {
    return m_file.getVolumeFileNames();
  }

  /**
   * @return the directory where this file resides.
   */
  public String getDirectory() {
    return m_file.getDirectory();
  }

  public String getFileId() {
    return m_file.getFileId();
  }

  /**
   * Similar to calling FileChannel.transferFrom(FileChannel,long,long)
   * for each volume in this MultiMappedFile<p>
   * @param src The MultiMappedFile to copy the data from.
   * @param destPosition The start position in this MultiMappedFile to begin copying to.
   * @param srcPosition The start position in the src MultiMappedFile to begin copying from.
   * @param count The number of bytes to copy.
   */
  public synchronized long transferFrom(ThreadedMultiMappedFile src, long srcPosition, long
                           destPosition, long count) throws IOException {
    // The copy runs volume by volume because each FileChannel.transferFrom call works on a single
    // source volume file and a single destination volume file.
    long numBytesCopied = 0;
    synchronized (src) {
    do {
      // position both files on the volumes holding the next bytes to copy
      src.m_file.getReadCache().reset();
      // FileChannel.transferFrom reads from the source channel at its current position, which is
      // the RandomAccessFile pointer set by this seek.
      src.seek(srcPosition + numBytesCopied);
      m_file.getReadCache().reset();
      seek(destPosition + numBytesCopied);

      VolumeFile srcCurrentVolume = src.m_file.getCurrentVolume();
      VolumeFile destCurrentVolume = m_file.getCurrentVolume();
      // This is a raw offset inside the destination volume file, header included. It is passed
      // straight to transferFrom, which does not move the destination pointer.
      long destVolumePointer = destCurrentVolume.getPointer();
      // Both remainders count from the file pointer to the end of the volume file, so they are raw
      // file bytes, not global addresses.
      long srcVolumeLeft = srcCurrentVolume.getSize() - srcCurrentVolume.getPointer();
      long destVolumeLeft = destCurrentVolume.getSize() - destVolumePointer;

      // copy no further than the end of either volume or the requested count
      long bytesToCopy = Math.min(srcVolumeLeft, destVolumeLeft);
      // Both branches give min(srcVolumeLeft, destVolumeLeft, bytesLeft). Example: with 100 bytes
      // left in the source volume, 60 in the destination and 500 requested, this pass copies 60
      // and the next pass starts at the next destination volume.
      long bytesLeft = count - numBytesCopied;
      if (bytesLeft < srcVolumeLeft && bytesLeft < destVolumeLeft) {
        bytesToCopy = bytesLeft;
      }
      else {
        bytesToCopy = Math.min(bytesToCopy, bytesLeft);
      }

      destCurrentVolume.getChannel().transferFrom(srcCurrentVolume.getChannel(),
                                                  destVolumePointer, bytesToCopy);
      numBytesCopied += bytesToCopy;
    } while (numBytesCopied < count);
    }
    return numBytesCopied;
  }

  public synchronized String getStatistics(boolean read) {
    return m_file.getStatistics(read);
  }

}
