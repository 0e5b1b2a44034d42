/*
 * Stores NP packets for one IP address in a growable MultiMappedFile with the .nmx extension and
 * hands them back in chunks. The file starts with the raw bytes of the resolved address. putPacket
 * appends each packet at the file pointer, growing the file by one volume when the packet would
 * not fit, while getPackets reads from a separate read offset up to that pointer. Each read is cut
 * back to the end of the last complete packet, found by scanning for the NP version marker, so a
 * packet not yet fully present comes back in a later call. Reads and writes share the file
 * pointer, so every read seeks back to it afterwards.
 */
package ca.syberia.apollo.acq;

import ca.syberia.io.MultiMappedFile;
import ca.syberia.np.NPPacket;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;

public class FileStorageOfPackets 
{
   private static final int IP_ADDRESS_SIZE = 4;
   /**
    * Default volume size, 10 MiB (10,485,760 bytes). It is used for a new file and for each growth
    * step.
    */
   private static final long DEFAULT_FILE_SIZE = 1024L * 1024L * 10L;
   
   private MultiMappedFile m_file;
   private String m_fileName;
   private String m_directory;
   
   private String m_ipAddress;
   
   /**
    * File offset of the first byte getPackets has not yet returned. It only moves forward, and
    * only past whole packets.
    */
   private long m_lastReadOffset;
   
   /**
    * Counts packets written through this object only, not packets already in a reopened file.
    */
   private int m_numPackets = 0;
   
   private boolean m_finished = false;
   
   /**
    * Size requested for a new file and for each growth step, before it is capped by free disk
    * space.
    */
   private final long m_volumeSize;
   
   public FileStorageOfPackets(
         String directory, 
         long fileSize, 
         String fileName,
         String ipAddress) throws IOException 
   {
       // This must be set before createOrOpenFile, because createFile reads it through
       // getVolumeSize.
       m_volumeSize = fileSize;
       setFile(createOrOpenFile(directory, fileName));
       setIpAddress(ipAddress);
       try {
           // The header is written at offset 0 even when an existing file was opened. If that
           // write fails, the file is closed before the exception is rethrown.
           writeHeader();
       } catch (IOException e) {
           getFile().close();
           throw e;
       }
       // Reading starts just past the header.
       initOffsets();
   }
   
   public FileStorageOfPackets(
         String directory, 
         String fileName, 
         String ipAddress) throws IOException 
   {
       this(directory, DEFAULT_FILE_SIZE, fileName, ipAddress);
   }

   /**
    * Closes the file and deletes it from disk, returning whether its first volume is gone. Once
    * the file reference has been cleared, a later call returns true without touching the disk.
    */
   public synchronized boolean delete() throws IOException 
   {
       if (getFile()==null) {
           return true;
       }
       close();
       setFile(null);
       return FileStorageOfPackets.delete(getDirectory(),getFileName());
   }
   
   public synchronized void close() throws IOException 
   {
       getFile().close();
       if (Log.isInfo()) { 
           Log.info(this, 11, "Closing File Storage of Packets for " + 
                              getIpAddress() + 
                              " (" + m_numPackets + " packets written in " + getUsedSpace() + " bytes)");
       }
   }

   public synchronized void flush() throws IOException 
   {
       // Restores the write position after the flush, so the next putPacket appends where the last
       // one ended.
       long ptr = getFile().getPointer() ;
       getFile().flush();
       getFile().seek(ptr);
   }
   
   /**
    * Reads up to length bytes from offset, without moving the write pointer.
    * @return the number of bytes read, 0 if nothing is available at offset
    */
   private synchronized int get(byte[] bytes, long offset, int length) throws IOException 
   {
       flush();
       // After the flush, the pointer marks the end of written data, which is the limit for any
       // read.
       long offsetInFile = getFile().getPointer() ;
       if (offset >= offsetInFile) {
           return 0;
       }
       // Clamps the read to end at the write pointer. For example, with the pointer at 1000,
       // offset 900 and length 200, only 100 bytes are read.
       if (offset+length>=offsetInFile) {
           length = (int)(offsetInFile-offset);
       }
       getFile().seek(offset);
       int bytesRead = getFile().read(bytes, 0, length);
       // Seek back to the write position so putPacket keeps appending after this read.
       getFile().seek(offsetInFile);
       return bytesRead;
   }
   
   /**
    * Reads the packets written since the last read.
    * 
    * Searches backwards from the end of the bytes read to the last valid packet.  
    * 
    */
   public AddressableDataBuffer getPackets(int length) throws IOException 
   {
      byte[] bytes = new byte[length];
      int bytesRead = get(bytes, m_lastReadOffset, length);
      if (bytesRead<=0)
      {
          return null;
      }
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
      // The mark at offset 0 lets seekToLastValidPacket and isNP reset to the start before each
      // skip; ByteArrayInputStream supports mark and reset.
      stream.mark(bytesRead);
      bytesRead = seekToLastValidPacket(new ByteArray(bytes, 0, bytesRead),stream, bytesRead);
      if (bytesRead<=0) {
          return null;
      }
      // The offset advances only past complete packets, so a trailing partial packet is read again
      // next time. For example, if 300 bytes are read and the last packet ends at 260, the offset
      // grows by 260 and the buffer holds 260 bytes.
      m_lastReadOffset += bytesRead; 
      return new AddressableDataBuffer(getIpAddress(), new DataBuffer(bytes, bytesRead));
   }
   
   /**
    * Scans backward one byte at a time for a position whose version field reads as the NP marker.
    * It accepts that position only if the packet's size puts its end exactly at the buffer end or
    * at another NP header; otherwise it recurses with that position as the new limit, so earlier
    * packets are tried. Returns the end offset of the accepted packet, or -1 if none is found.
    */
   private int seekToLastValidPacket(
           ByteArray byteArray,
           DataInputStream dataInputStream, 
           int lastValidOffsetInStream) throws IOException
   {
       int startOfNPPacket = lastValidOffsetInStream;
       startOfNPPacket -= 4;  // conservative sanity test
       // The post-decrement makes the first position tested lastValidOffsetInStream minus 5; with
       // 100 bytes read, the first position tested is 95.
       while(startOfNPPacket-- >=0) 
       {
           dataInputStream.reset();
           dataInputStream.skip(startOfNPPacket);
           if (isNP(dataInputStream)) {
               int size = NPPacket.readSize(byteArray, startOfNPPacket);
                  if (size>0 && 
                      (startOfNPPacket+size==byteArray.getLength() || isNP(dataInputStream, startOfNPPacket+size)))
                  {
                      return startOfNPPacket+size;   
                  }
                  return seekToLastValidPacket(byteArray,dataInputStream, startOfNPPacket); 
           }
       }
       return -1;
   }
   
   /**
    * Any read failure, such as running off the end of the stream, counts as not NP.
    */
   private boolean isNP(DataInputStream dataInput)
   {
       try {
           int version = NPPacket.readVersion(dataInput);
           // 0x4E50, "NP"
           return version==20048;
       } catch(Exception e) {
       }
       return false;
   }
   
   private boolean isNP(DataInputStream dataInputStream, int offset) throws IOException 
   {
       dataInputStream.reset();  
       // At least two bytes must remain after offset for a version to be read. After a reset,
       // available() counts from offset 0 over the whole array, including unused bytes past those
       // actually read.
       if (offset>dataInputStream.available()-2) {
           return false;
       }
       dataInputStream.skip(offset);
       return isNP(dataInputStream);
   }
   
   private MultiMappedFile createOrOpenFile(
         String directory,
         String fileName) throws IOException
   {
       setDirectory(directory);   
       setFileName(fileName);
       // An existing file keeps its current size; only a new file is sized from the volume size,
       // capped by free space.
       boolean fileExists = MultiMappedFile.fileExists(directory,fileName,".nmx");
       if (fileExists) {
           return openFile();
       }
       return createFile(getVolumeSize());
   }
   
   private MultiMappedFile openFile() throws IOException
   {
       // Opens only the single file name built by getRealFileName.
       return new MultiMappedFile(getDirectory(), new String[] { getRealFileName() });
   }
   
   private MultiMappedFile createFile( 
         long fileSize) throws IOException, FileNotFoundException
   { 
       fileSize = checkFileSize(getDirectory(),fileSize);
       return new MultiMappedFile(
                                      getDirectory(),
                                      getFileName(),
                                      fileSize,
                                      fileSize);
   }
       
   /**
    * Grows by one volume size. Returns false when free space allows no growth. For example, a 10
    * MiB file with 15 MiB free and 10 MiB volumes grows to 20 MiB.
    */
   private boolean growFile() throws IOException
   {      
      long ptr = getFile().getPointer() ;
      long currentFileSize = getFile().getSize();
      long newFileSize = currentFileSize + checkFileSize(getDirectory(), getVolumeSize());
      // An increment of 0 leaves the size unchanged, and growth is refused. This happens when free
      // space reads 0 or 1 byte, since half of it rounds down to 0.
      if (newFileSize <= currentFileSize) {
          return false;
      }
      getFile().setLength(newFileSize, getVolumeSize());
      // setLength may move the pointer, so the write position is restored.
      getFile().seek(ptr);
      return true;
   }
   
   /**
    * Returns fileSize when the directory's free space covers it, and otherwise half the free
    * space; for example, a 10 MiB request with 6 MiB free gives 3 MiB. A failed or negative
    * free-space query becomes an IOException.
    */
   private long checkFileSize(String directory, long fileSize) throws IOException 
   {
       long freeDiskSpace = -1L;
       try {
           freeDiskSpace = FileHelper.getFreeSpace(new File(directory).getAbsolutePath());
       } catch (Exception e) {
           throw new IOException("Could not determine free disk space." + e);
       }
       if (freeDiskSpace<0)
       {
           throw new IOException("Could not determine free disk space."); 
       }
       if (freeDiskSpace<fileSize)
       {
           fileSize = freeDiskSpace/2;
       }
       return fileSize;
   }

   private MultiMappedFile getFile() {
      return m_file;
   }

   private void setFile(MultiMappedFile file) {
      m_file = file;
   }
   
   public String getFileName() {
      return m_fileName;
   }
   
   String getRealFileName() 
   {
       // The name MultiMappedFile builds from the base name, the .nmx extension and 1; openFile
       // and the static delete check both use it.
       return MultiMappedFile.getFileName(getFileName(), ".nmx", 1) ;  
   }

   private void setFileName(String fileName) {
      m_fileName = fileName;
   }
   
   private void setDirectory(String directory) {
       m_directory = directory;
   }
   public String getDirectory() {
       return m_directory;
   }
   
   private void setIpAddress(String ipAddress) {
       m_ipAddress = ipAddress;
   }
   public String getIpAddress() {
      return m_ipAddress;
   }
   
   private void writeHeader() throws IOException
   {
       // getByName resolves the address string, and getAddress gives 4 bytes for IPv4 or 16 for
       // IPv6, so the header length, and where reading starts, depend on the address family.
       InetAddress address = InetAddress.getByName(getIpAddress());
       getFile().seek(0);
       getFile().write(address.getAddress());
   }
   
   private void initOffsets()
   {
       m_lastReadOffset =  getFile().getPointer();
   }
   
   public synchronized  void putPacket(NPPacket packet) 
   {
       long ptr = -1;
       try {
          int packetSize= packet.getSize();
          // Growth is tried once per packet, and only when the packet would run past the current
          // file size.
          if (getFile().getPointer() +  packetSize > getFile().getSize())
          {
              Log.verbose(this, 2, "Growing file for " + getIpAddress());
              if (!growFile()) {
                  Log.warning(this, 3, "Could not grow file for " + getIpAddress());
                  return; 
              }
              Log.verbose(this, 4, "File for " + getIpAddress() + " is now " + getFile().getSize() + "bytes");
            }
            // The start position is recorded after any growth, so a failed write can rewind to
            // where this packet began.
            ptr = getFile().getPointer();
            packet.write(getFile());
            incrementNumPacketsWritten();        
       } catch(Exception e) {
            // Errors are logged, not thrown, so callers cannot tell that a packet was dropped.
            // A partly written packet is written over by the next one.
            if (ptr >= 0) {
                try {
                    getFile().seek(ptr);
                } catch (Exception se) {
                }
            }
            Log.error(this, 54, "Could not add packet to file: #" + packet.getSeqNo() + " " + packet.getBandId().toString(),e);
       }
   }
   
   private void incrementNumPacketsWritten() 
   {
      m_numPackets++;
      // Logs a debug line on every 500th packet, for example at 500, 1000 and 1500.
      if (m_numPackets%500==0) {
           if (Log.isDebug()) {
               Log.debug(this, 10, m_numPackets + " packets written to file so far.");
           }
      }
   }
   
   public int getNumPackets() {
       return m_numPackets;
   }
      
   public synchronized long getSize() {
       return getFile().getSize();
   }
   
   private long getVolumeSize()
   {
       return m_volumeSize;
   }
   
   /**
    * The write pointer, which covers the header plus every packet appended since the file was
    * opened.
    */
   public synchronized  long getUsedSpace() {
       return getFile().getPointer();
   }
   
   public static boolean isFileExists(String directory, String filename) {
       return  MultiMappedFile.fileExists(directory,filename,".nmx");
   }

   public static boolean delete(String directory, String filename) 
   {
       // remove any existing file
       MultiMappedFile.delete(directory,filename,".nmx");
       // Reports success by checking that only the first volume's file no longer exists.
       return !(new File(directory + File.separatorChar + MultiMappedFile.getFileName(filename, ".nmx", 1)).exists());
   }
   
   protected boolean isFinished() {
       return m_finished;
   }
   
   protected void setFinished(boolean finished) {
       m_finished = finished;
   }
}
