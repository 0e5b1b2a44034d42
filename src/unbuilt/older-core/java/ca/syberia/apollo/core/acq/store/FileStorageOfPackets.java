package ca.syberia.apollo.core.acq.store;

import ca.syberia.io.MultiMappedFile;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.util.ByteArray;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Store packets in a file.  This file maintains the following layout across multiple
 * files:
 * <UL>
 *
 *	 <LI> 0-3: 4 bytes: IP Address (as four bytes)
 *
 *	 <LI> 4 - ...: <I>n</I>  bytes: Packets as written by NPPacket.write
 *
 * </UL>
 *
 */

public class FileStorageOfPackets
{
  // How many bytes the IP address is
  private static final int IP_ADDRESS_SIZE = 4;
  
  /**
   * 30 MiB, or 31,457,280 bytes. This is cut down by checkFileSize when free space is short.
   */
  private static final long DEFAULT_FILE_SIZE = 30 * 1024 * 1024;
  
  /**
   * Each grow asks for 5 MiB more, e.g. 30 MiB becomes 35 MiB if the disk allows.
   */
  private static final long FILE_GROW_INCREMENT = 5 * 1024 * 1024;
  
  // File where the packets are written to.
  private MultiMappedFile m_file;

  // Name of the file
  private String m_fileName;

  // Path to file
  private String m_directory;

  // IP Address of the igd
  private String m_ipAddress;

  // Where we are reading from for packets
  private long m_lastReadOffset;
  
  // # of packets written to the file
  private int m_numPackets = 0;
  
  /**
   * Order matters: the file must exist before the header is written, and writeHeader needs the IP
   * address set first.
   */
  public FileStorageOfPackets (
  	String directory, long fileSize, String fileName,
  	String ipAddress )
  	throws IOException
  {
	  // create or open file
	  setFile ( createOrOpenFile ( directory, fileSize, fileName ) );	  
	  setIpAddress ( ipAddress );
	  try
	  {
		  writeHeader ();  
	  }
	  catch ( IOException e )
	  {
		  getFile ().close ();
		  throw e;
	  }
	  // Reads start just past the address header.
	  initOffsets ();
	  // Writes go on after any packets that an existing file already holds.
	  getFile ().seek ( Math.max ( getFile ().getPointer (), getFile ().getAllocatedSpace () ) );
  }
  
  public FileStorageOfPackets (
  	String directory, String fileName,
  	String ipAddress )
  	throws IOException
  {
	  this ( directory, DEFAULT_FILE_SIZE, fileName, ipAddress );
  }

  /** Delete the file. Any later operation on this storage will fail. */
  public synchronized boolean delete() throws IOException {
	  // A second delete returns true without touching the disk.
	  if ( getFile () == null )
		  return true;

	  // close the file
	  close ();
	  // Cleared so later operations fail instead of using a closed file.
	  setFile ( null );
	  
	  // delete all segments of the file
	  return delete ( getDirectory (), getFileName () );
  }
    

  /** Close the file. */
  public synchronized void close() throws IOException
  {
		getFile ().close ();
		  
	if ( Log.isInfo () )
		Log.info ( this, 11, "Closing File Storage of Packets for " +
			getIpAddress () + " (" +
			m_numPackets + " packets written in "+
			getUsedSpace () + " bytes)" );
  }

  /**
   * Flush the file to disk
   */
  public synchronized void flush() throws IOException
  {
  	// save the pointer then flush the file, at which point the
  	// pointer gets changed  	
  	long ptr = getFile ().getPointer();  	
  	getFile ().flush();
  	getFile ().seek( ptr );
  }

  /**
   * Read enough bytes to fill the buffer or at EOF
   *
   * @param The buffer to read into
   * @param The offset in the file to read from.
   * @param The number of bytes to read
   * @returns The number of bytes read
   */
  private synchronized int get (
    byte[] buff, long offset, int aLength )
    throws IOException
  {
  	// Flushing first makes written packets visible to the read below.
  	flush();
  	
  	  
  	// The file pointer marks the end of written data, as getUsedSpace shows. Reads are capped at
  	// it, and it is put back afterwards so the next putPacket appends in the right place.
  	long offsetInFile = getFile ().getPointer();
  	
    int length = aLength;
    
    // don't read past the end of the collection of files
    if ( offset + length > offsetInFile )
      length = ( int ) (offsetInFile - offset);

    getFile ().seek ( offset );
    int bytesRead = getFile ().read ( buff, 0, length );
    getFile ().seek ( offsetInFile );
    return bytesRead;
  }

  /*________________ CALLER ITERATION INTERFACE ___*/

  /**
   * Get a data block of packets of <code>length</code> bytes.
   *
   * @returns A data block if successful or null otherwise
   */
  public NpDataBlock getPackets ( int length )
  	throws IOException
  {
	  // read packets from file
    byte[] buff = new byte[length];
    // Reads continue from where the previous call stopped.
    int bytesRead = get ( buff, m_lastReadOffset, length );
    
    // if not data, return a null
    if (bytesRead <= 0)
		  return null;
    
    // create a data block from it
    NpDataBlock block = new NpDataBlock( new ByteArray (buff, 0, bytesRead) );
    block = block.getSubBlock ( length );
    // Advance by what was actually read, which is less than length near the end of the written
    // data.
    m_lastReadOffset += bytesRead;
    return block;
  }
  
  /*---
   |  M E T H O D: createOrOpenFile
   | 
   |  P U R P O S E:  Caller interface
   |
   |  P A R A M E T E R S:
   |       directory (I)  path to file
   |		 fileSize (I)	size of the file if it has to be created
   |		 fileName (I)	name of the file	
   |		
   |  P O S T C O N D I T I O N S:
   |		Takes care of creating/opening the file using the mapped file classes
   |	
   +-----------------------------------------------------------------*/
  private MultiMappedFile createOrOpenFile(
  		String directory, long fileSize, String fileName )
  		throws IOException
  {
  	setDirectory ( directory );
  	
  	setFileName ( fileName );
  	
    // see if the file exists
    boolean fileExists = 
    	MultiMappedFile.fileExists ( directory, fileName, ".nmx" );
    if (fileExists)
		return openFile ();
     		
 	return createFile ( fileSize );
  }

  /*---
   |  M E T H O D: openFile
   | 
   |  P U R P O S E: open an existing file
   |
   +-----------------------------------------------------------------*/
  private MultiMappedFile openFile()
  	throws IOException
  {
    MultiMappedFile file = new MultiMappedFile ( 
		getDirectory (), new String[] { getRealFileName () } );
	return file;
  }

  /*---
   |  M E T H O D: createFile
   | 
   |  P U R P O S E: create the file initially
   |
   +-----------------------------------------------------------------*/
  private MultiMappedFile createFile(
	  	long aFileSize ) 
  		throws IOException, FileNotFoundException
  {
 	long fileSize = checkFileSize ( getDirectory (), aFileSize );  
    
    // create the packet storage file
    MultiMappedFile file = new MultiMappedFile ( 
    	getDirectory (), getFileName (), fileSize, fileSize );

    return file;  
  }
  
  /*---
   |  M E T H O D: grow
   | 
   |  P U R P O S E: grow the file
   |
   |  P A R A M E T E R S:
   |		
   |  P O S T C O N D I T I O N S:
   |		Returns a boolean saying if could grow and grows file.
   |			The file pointer is left pointing to the where it was originally
   |			before the grow
   |
   +-----------------------------------------------------------------*/
  private boolean growFile ()
  	throws IOException
  {
    // save old file pointer
    long ptr = getFile ().getPointer ();
  
    // compute new length
    long currentFileSize = getFile ().getSize ();
    long newFileSize = currentFileSize + checkFileSize ( 
    	getDirectory (), FILE_GROW_INCREMENT );
  	
  	// if we can't get any more, return false
  	if ( newFileSize <= currentFileSize )
      return false;

     // Grow the file to the new length
    getFile ().setLength (newFileSize, newFileSize );

    // Seek back to where we originally started. If we didn't then the file 
    // pointer would have now moved to the new last position
    getFile ().seek ( ptr );
    
    return true;
  }
  
  /*---
   |  M E T H O D: check the file size against the free space on the partition
   | 
   |  P A R A M E T E R S:
   |		
   |  P O S T C O N D I T I O N S:
   |		If the desired file size requested by the user is greater than free disk space,
   |			then the file size is cut at half of free disk space.
   |	
   |  N O T E S:
   |
   |	@param directory  The directory where the file will live
   |	@param aFileSize The desired file size
   |	@return long  The file size that is OK for this platform
   +-----------------------------------------------------------------*/
  
  private long checkFileSize ( 
  		String directory, long aFileSize)
  	throws IOException
  {
    // Stays negative if FileHelper reports no value, which the check below turns into an
    // IOException.
    long freeDiskSpace = -1;
    
    // determine free disk space
    try
    {
    	freeDiskSpace = FileHelper.getFreeSpace ( ( new File ( directory ) ).getAbsolutePath () );
    }
    catch ( Exception e )
    {
    	throw new IOException ( "Could not determine free disk space." + e );	
    }
    // if we can't determine the free space, throw an exception
    if ( freeDiskSpace < 0 )
    {
    	throw new IOException ( "Could not determine free disk space." );	
    }
    
    // now set the file size
    long fileSize = aFileSize;
    // When free space is below the request, the size becomes half the free space. For example, 30
    // MiB asked with 20 MiB free gives 10 MiB.
    if ( freeDiskSpace < fileSize )
    	fileSize = freeDiskSpace / 2;
                   
    return fileSize;
  }

  /*______________________ PROPERTIES ___________*/

  /**
   * @return Returns the file.
   */
  private MultiMappedFile getFile() {
    return m_file;
  }
  /**
   * @param The file to set.
   */
  private void setFile(MultiMappedFile file) {
    m_file = file;
  }
  /**
   * @return Returns the file name.
   */
  public String getFileName() {
    return m_fileName;
  }
  
  /**
   * @return Returns the real file name of the underlying .nmx file.
   */
  String getRealFileName() {
  	return MultiMappedFile.getFileName ( getFileName (), ".nmx", 1 );
  }
  /**
   * @param The file name to set.
   */
  private void setFileName(String fileName) {
    m_fileName = fileName;
  }

  private void setDirectory(String directory) {
    m_directory = directory;
  }
  public String getDirectory () {
  	return m_directory;
  }
  
  /**
   * @param The IP address attached to this file
   */
  private void setIpAddress(String ipAddress) {
    m_ipAddress = ipAddress;
  }
  /**
   * @return Returns the IP address set.
   */
  public String getIpAddress() {
    return m_ipAddress;
  }

  
  /**
   * Write the header of the file
   * which contains the IP address
   */
  private synchronized void writeHeader ()
  	throws IOException
  {
	  InetAddress address = InetAddress.getByName ( getIpAddress () );
        
	  getFile ().seek ( 0 );
	  // write the IP address
	  getFile ().write ( address.getAddress () );
  }

  private synchronized void initOffsets ()
  {
  	m_lastReadOffset = getFile ().getPointer ();
  }
  
  /**
   * Append the packet to the end of the file.
   *
   * @param packet The packet to append.
   */
  public synchronized void putPacket ( NPPacket packet )
  {
    // Are we at the end of the file?
    long ptr = -1;
    try
    {
    	int packetSize = packet.getSize ();
    	
		// can we grow the file, if not, just return. We can't do anything with it
		if ( getFile ().getPointer () + packetSize > getFile ().getSize () )
      		if (!growFile ())
	  		  return;
     
		// write it to the file
		ptr = getFile ().getPointer ();
		packet.write ( getFile () );
		
		// increment the counter		
		incrementNumPacketsWritten();			  
    }
    catch (Exception e)
    {
      // Failures are logged and swallowed, so callers never see an exception from putPacket.
      if ( ptr >= 0 )
      {
        try
        {
          getFile ().seek ( ptr );
        }
        catch ( Exception se )
        {
        }
      }
      Log.error (
        this, 54, "Could not add packet to file: #" + packet.getSeqNo() + " " + packet.getBandId().toString(), e );
    }
  }
  
  // tally the number of packets we've written
  private void incrementNumPacketsWritten() {
  	m_numPackets = m_numPackets + 1;
		// Logs at every 500th packet: 500, 1000, and so on.
		if (m_numPackets % 500 == 0 && Log.isDebug() ) {
			Log.debug(this, 10, m_numPackets + " packets written to file so far.");
		}
  }
  
  public int getNumPackets() {
  	return m_numPackets;
  }

  /**
   * Return the size of the file in bytes.
   *
   */
  public synchronized long getSize()
  {
	  return getFile ().getSize ();
  }
  
  /**
   * Return the how much space is used in the file
   */
  public synchronized long getUsedSpace()
  {
	  return getFile ().getPointer ();
  }
  
  /**
   * @return returns true if the store exists
   */
   public static boolean isFileExists ( String directory, String filename )
   {
  	   return MultiMappedFile.fileExists ( directory, filename, ".nmx" );
   }    

  /**
   * Delete a store
   */
   public static boolean delete (
  	 String directory, String filename )
   {
  	   MultiMappedFile.delete ( directory, filename, ".nmx" );
	   
	   // return success
	   return !(new File ( directory + "/" +
	   		MultiMappedFile.getFileName ( filename, ".nmx", 1 ) ).exists() );
   }  
 }
