package ca.syberia.apollo;

import ca.syberia.rdf.Turtle2Triples;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
*  This class manages all the Identification (EEPROM) information received 
*  from all the units. It collects and appends the individual EEPROM 
*  information for the unit with the URI, upon receiving a GET request.
*/


public class IdentificationManager {

	/* Private class variables*/
	private static IdentificationManager m_instance = null;

	/**
	 * The HTTP status for a successful request.
	 */
	private static final int
		SC_OK = 200;
	private static final String 
		ENTIRE_LIST = "id",
		HARDWARE = "hardware",
		FIRMWARE = "firmware";
	private static final String
		FILE_PATH = "/proc/sys/nmx/eeprom_";
	private static final String
		// Define Base Linux PPC information String source
		PPC_INFO_FILE = "./ppcFirmwareInfo.txt";
	private static final String[] 
		// ARM0 has the fpga, arm, dsp
		ARM_FIRMWARE = {"fpga","dsp","arm","coeff","power"};
	// ARM0 has the tap, tdp
	private static final String[]
		ARM_EEPROMS = {"tap","tdp"};
	// CP and BC have tcp, tui, tbc 
	private static final String[] 
		PPC_EEPROMS = {"tcp","tui", "tbc"};	

	/**
	 * These are static but set by the constructor. Every new instance re-reads them and overwrites
	 * the values for all callers.
	 */
	private static String
		m_ubootVersion = new String(),
		m_rootfsVersion = new String(),
		m_kernelVersion = new String(),
		m_unitHwVersion = new String(),
		m_unitSerialNum = new String();

	
	/**
	 * Default constructor for the EEPROM Manager object.
	 */    
	public IdentificationManager(){

		// If the PPC file cannot be read, the Taurus fields are also skipped here and stay empty
		// until their getters fetch them.
		try {
			// Read Base Linux PPC information
			FileInputStream fis = new FileInputStream(new File (PPC_INFO_FILE));
			byte[] infoContent = new byte[1024];
			fis.read(infoContent);
			fis.close();
			String ppcInfo = new String(infoContent);
			decodePpcLinuxInfo(ppcInfo.trim());

			// Read Taurus Hardware Version info
			m_unitHwVersion = getTaurusUnitInfo(new String("version"));
			// Read Taurus Serial Number info
			m_unitSerialNum = getTaurusUnitInfo(new String("serial"));

		} catch(IOException e) {
			Log.error(this,1,e + "trying to get PPC firmware info");
		}

	}

    /**
     * This method returns the single instance of IdentificationManager. 
     * It is thread-safe, but be aware that all IdentificationManager 
     * methods will be synchronized.
     * 
     */
	public static synchronized IdentificationManager instance() {
 		// The first call creates the instance under the class lock, so concurrent first calls
 		// build only one.
 		if (m_instance == null) {
                         m_instance = new IdentificationManager();
    		}
    		return m_instance;
	}

        
    /** 
     * This method is used for retrieving EEPROM information, 
     * given a specific URI.
     * 
     * @param requestUri
     * 			Indicates whether the GET is for the whole collection, a sub-component 
     * (i.e. all the hardware) or a specific EEPROM (i.e TUI).
     * @return String
     * 			The collected Turtle data for the particular request
     */
    public synchronized String get(String requestUri) throws IOException {        

    	String collectedInfo = null;
    	// list of addresses relating to the queried uri
    	List addressList = createAddressList(requestUri);
    	
    	// no address was found for request so return null 
    	if (addressList.size() == 0) {
    		// Null means the URI names no known item. An empty string from collection means items
    		// matched but none answered.
    		return null;
    	}
    	// else gather information from the list of addresses
    	collectedInfo = collectIdentificationInfo(addressList);

    	return collectedInfo;
    }

    //
    // Methods to get the stored Base Linux PPC information
    //
    public String getUbootVersion(){ return m_ubootVersion; }
    public String getRootfsVersion(){ return m_rootfsVersion; }
    public String getKernelVersion(){ return m_kernelVersion; }

    /**
     * Method to get the stored Taurus Serial Number information
     */
    public String getTaurusSerialNumber() {
	// An empty value is fetched again on every call until a non-empty one is cached.
	if(m_unitSerialNum.length() == 0) {
	   m_unitSerialNum = getTaurusUnitInfo(new String("serial"));
	}
	return m_unitSerialNum;
    }
    /**
     * Method to get the stored Taurus Hardware Version
     */
    public String getTaurusUnitVersion() {
	if(m_unitHwVersion.length() == 0) {
	   m_unitHwVersion = getTaurusUnitInfo(new String("version"));
	}
	return m_unitHwVersion;
    }

    /**
     * Requests Unit Information Stored in Taurus Base EEPROM
     * @param predicateSubString 
     *           A String specifying params such th predicate must 
     *           contain the type of information being requested, 
     *           (such as "version" or "serial")
     * @return   A String holding the requested portion of Unit Information,
     *           extracted from the Taurus Base EEPROM Unit Info
     */
    private String getTaurusUnitInfo(String predicateSubString) {
        String requestedInfo = new String();
	String predicate, subject;

	try {
	    // Get Unit Information From Taurus Base EEPROM
	    String eepromAddr = 
		MissionControl.instance().getArmUri() + "id/hardware/tdp/"; 
	    HttpClient client = new HttpClient(eepromAddr);
	    String trtl = null;
	    if (client != null) {
		try {
		client.get();
		if (client.getResponseCode() == SC_OK) {
		    // A trailing CRLF is appended, as in collectIdentificationInfo.
		    trtl = client.getResponseBodyAsString().trim() + "\r\n";
		}
		} finally {
		client.end();
		}
	    }

	    // Parse the received Turtle Doc for the requested Unit Info
	    TurtleTriplesBundle ttb = new TurtleTriplesBundle(trtl);
            Collection subjects = ttb.getSubjects();
            Iterator subjIter = subjects.iterator();
            while (subjIter.hasNext()) {
                subject = (String) subjIter.next();
                // Only subjects containing "taurus" are searched.
                if (subject.indexOf("taurus") != -1) {
                    Collection predicates = ttb.getPredicatesForSubject(subject);
                    Iterator predIter = predicates.iterator();
                    while (predIter.hasNext()) {
                        predicate = (String) predIter.next();
                        // The match is by substring. If several predicates contain it, the last
                        // one iterated wins.
                        if (predicate.indexOf(predicateSubString) != -1) {
                            requestedInfo = 
				ttb.getObjectForSubjectAndPredicate(subject,
				    predicate);
                        }
                    }   // end of predicates while loop
                }
            }   // end of subjects while loop

	} catch(Exception e) {
            Log.error(this, 2, e + " trying to get Taurus " +
			predicateSubString + " info");
        }
	return requestedInfo;
    } // end of getTaurusUnitInfo method

    /** 
     * This method is used for storing EEPROM traits. 
     * @param requestUri 
     *           Indicates whether POST is for a specific EEPROM
     * @param postData
     *           A Turtle Document containing the data describing the
     *           unit to be stored in the EEPROM file.
     * @return String
     *           An error message, or null on success.
     */
    public synchronized String put(String requestUri,String postData)
    	throws IOException {    

    	String errMsg = null;
    	HttpClient client;

    	// Checks run in this order, so an invalid URI is reported before bad Turtle.
    	if (!isUriWritable(requestUri))
    	{
    		return new String("Can only post to a single EEPROM");
    	}

    	if (! isValidTurtle(postData))
    	{
    		return new String("Invalid Turtle syntax");
    	}

        List addressList =  createAddressList(requestUri);
        
        if (addressList.size() == 0)
        {
            return new String("Invalid URI");
        }

        // isUriWritable admits only a single hardware EEPROM, so the list holds exactly one
        // address.
        String unitAddress = (String) addressList.get(0);

        // The target is an ARM unit only when its address contains the ARM URI. Otherwise it is a
        // PPC file path under FILE_PATH.
        if ( unitAddress.indexOf(MissionControl.instance().getArmUri()) == -1) {
        	// this is a ppc unit
        	FileOutputStream fos = null;
        	try {
        		fos = new FileOutputStream(new File (unitAddress));
        		// The file content is replaced with the posted text, encoded in the platform
        		// default charset.
        		fos.write(postData.getBytes());
        		fos.flush();

        	} catch(IOException ex) {
        		errMsg = new String("Failed to POST the requested info " + ex);
        	}
                // The stream is closed even after a write error. A failure in close() propagates
                // as IOException.
                if(fos != null)
                    fos.close();
        } else {
        	// this is an ARM unit
        	client = new HttpClient(unitAddress);
        	try {
        	client.post(postData);
            if (client.getResponseCode() != SC_OK)
            {
            	errMsg = new String("Failed to POST: code " + client.getResponseCode());
            }
        	} finally {
        	client.end();
        	}
        }
        return errMsg;    
    }

    /**
     * Parses the Base Linux PPC information string and retrieves 
     * u-boot, rootfs and kernel version information strings
     */
    private void decodePpcLinuxInfo(String ppcInfo) {

	// "U-Boot" is 6 characters, so +7 starts after it and one separator. The end stops one
	// character before '('.
	int subStrStart = ppcInfo.indexOf("U-Boot")+7;
	int subStrEnd = ppcInfo.indexOf("(",subStrStart)-1;
	// if not valid U-Boot String found, leave the version string empty
	if(subStrStart > 6 && subStrEnd > 0)
	    m_ubootVersion = ppcInfo.substring(subStrStart,subStrEnd);

	// The start lies 25 characters after the marker's start, which is 12 past its end.
	subStrStart = ppcInfo.indexOf("version: Root")+25;
	subStrEnd = ppcInfo.indexOf("\n",subStrStart);
	// no line break after the rootfs version: take the rest of the string
	if(subStrEnd == -1)
	    subStrEnd = ppcInfo.length();
	// if not valid RootFS String found, leave the version string empty
	if(subStrStart > 24 && subStrEnd > 0)
	    m_rootfsVersion = ppcInfo.substring(subStrStart,subStrEnd);

	// "Active partition" is 16 characters, so +18 skips it and two more. The rest of that line is
	// searched again later in the text, and the first "Linux" after it gives the kernel version,
	// starting 6 characters in.
	subStrStart = ppcInfo.indexOf("Active partition")+18;
	subStrEnd = ppcInfo.indexOf("\n",subStrStart);
	if(subStrStart > 0 && subStrEnd > 0) {
	    String activePartition = ppcInfo.substring(subStrStart,subStrEnd);
	    subStrStart = ppcInfo.indexOf(activePartition, subStrEnd);
	    subStrEnd = (subStrStart == -1) ? -1 : ppcInfo.indexOf("\n", subStrStart);
	    subStrStart = (subStrEnd == -1) ? -1 : ppcInfo.indexOf("Linux",subStrEnd)+6;
	    subStrEnd = ppcInfo.indexOf("\n",subStrStart);
	    // if not valid kernel String found, leave the version string empty
	    if(subStrStart > 5 && subStrEnd > 0)
	        m_kernelVersion = ppcInfo.substring(subStrStart,subStrEnd);
	}
    }

    /**
     * Builds a list to all of the items that the request is 
     * looking for
     * @param requestUri
     * @return a List of strings, indicating URI's to search 
     * for information
     */
    private List createAddressList(String requestUri) {
        // StringTokenizer skips empty tokens, so requestedItem is the last non-empty segment. An
        // empty URI becomes "//" and yields an empty list.
        String wellFormedUri = toWellFormedUri(requestUri);
        StringTokenizer tokens = new StringTokenizer(wellFormedUri,"/");
        String requestedItem = "";
        // search through uri until the last token is found
        while (tokens.hasMoreTokens()) {
            requestedItem = tokens.nextToken();
        }

        List addressList = new ArrayList();

        if (requestedItem.equals(ENTIRE_LIST)) {
        // requesting the entire list of eeproms
        	addressList = createEntireList();
        	
        } else if (requestedItem.equals(HARDWARE)) {
        // it is requesting a hardware list
        	addressList = createHardwareAddressList();
        	
        } else if (requestedItem.equals(FIRMWARE)) {
        // it is requesting a firmware list
        	addressList = createFirmwareAddressList();
        	
        } else {
	        // requesting a specific eeprom so check across all the eeproms for the specific address
    		for (int i=0; i < PPC_EEPROMS.length ; i++) {
	    		// HARDWARE may appear anywhere in the URI. For example, "id/hardware/tui" gives
	    		// one PPC address.
	    		if (requestedItem.equals(PPC_EEPROMS[i]) && wellFormedUri.indexOf(HARDWARE) != -1) {
                    addressList.add(createPpcHwAddress(requestedItem));
	    		}
	    	}
            for (int i=0; i<ARM_EEPROMS.length; i++) {
	    		if (requestedItem.equals(ARM_EEPROMS[i]) && wellFormedUri.indexOf(HARDWARE) != -1) {
                    addressList.add(createArmHwAddress(requestedItem));  
                }
	    	}
	    	for (int i=0; i<ARM_FIRMWARE.length ; i++) {
	    		if (requestedItem.equals(ARM_FIRMWARE[i]) && wellFormedUri.indexOf(FIRMWARE) != -1) {
                    addressList.add(createArmFwAddress(requestedItem));
                }
	    	}	
        }
        
        return addressList;
    }

    /**
     * creates a list of all the adresses for all the eeproms
     */
    private List createEntireList() {
        // Hardware addresses come first, then firmware, and collected output follows this order.
        List entireList = createHardwareAddressList();
        entireList.addAll(createFirmwareAddressList());

        return entireList;
    }

    /*
     * create a list of all th adresses for all the hardware eeproms
     */
    private List createHardwareAddressList() {
        List hardwareList = new ArrayList();
        for (int i=0; i< PPC_EEPROMS.length; i++) {
            hardwareList.add(createPpcHwAddress(PPC_EEPROMS[i]));
        }
        for (int i=0; i<ARM_EEPROMS.length; i++) {
            hardwareList.add(createArmHwAddress(ARM_EEPROMS[i]));
        }
        return hardwareList;
    }

    /*
     * creates a list of all the addresses for all the firmware eeproms
     */
    private List createFirmwareAddressList() {
        List firmwareList = new ArrayList();
        for (int i=0; i<ARM_FIRMWARE.length ; i++) {
            firmwareList.add(createArmFwAddress(ARM_FIRMWARE[i]));
        }
        return firmwareList;
    }
    
    /*
     * create and returns the address belonging to the specific PPC EEPROM
     */
    private String createPpcHwAddress(String requestedItem) {
        return FILE_PATH + requestedItem;
    }

    /*
     * create and return the address Belonging to the specific (hardware) ARM EEPROM
     */
    private String createArmHwAddress(String specificItem) {
        return (MissionControl.instance().getArmUri() + "id/" + HARDWARE +
                "/" + specificItem + "/");
    }

    /*
     * creates and returns the address belonging to the specific (firmware) ARM EEPROM
     */
    private String createArmFwAddress(String specificItem) {
        return (MissionControl.instance().getArmUri() + "id/" + FIRMWARE + 
                "/" + specificItem + "/");
    }

    /*
     * For the addresses in the address list, it gathers all the information 
     * and returns the string to written to the client
     */
    private String collectIdentificationInfo(List addressList) throws IOException {   
        StringBuffer collectedInfo = new StringBuffer();
        
        for (int i=0; i<addressList.size(); i++) {
            String unitAddress = (String) addressList.get(i);
            
            // this holds the information from a specific address
            String unitTurtleDoc = null;
            
            // This is the same ARM-versus-file rule that put() uses.
            if ( unitAddress.indexOf(MissionControl.instance().getArmUri()) != -1) {
                // it's an ARM unit so collect from address via HTTP
                HttpClient client = new HttpClient(unitAddress);
            	if (client != null) {
            		try {
            		client.get();
            		if (client.getResponseCode() == SC_OK) {
                                // extract the response body string from HttpClient object
                                unitTurtleDoc = client.getResponseBodyAsString().trim() + "\r\n";
            		}
            		} finally {
            		client.end();
            		}
            	}
            } else {
                // it's not an ARM unit so collect via the PPC eeprom address
                try {
                    // At most 8192 bytes are read per EEPROM file. Only a missing file is skipped;
                    // any other IOException aborts the whole collection.
                    byte[] eepromContent = new byte[8192];
                    FileInputStream fis = new FileInputStream(new File (unitAddress));
                    try {
                    fis.read(eepromContent);
                    } finally {
                    fis.close();
                    }
                    // extract the response body string from eeprom content
                    unitTurtleDoc = new String(eepromContent).trim() + "\r\n";
                } catch(FileNotFoundException e) {
                    // if the eeprom file is not found
                    Log.warning(this, 1, "PPC Eeprom " + unitAddress + " not found");
                }
            }

            // append the received information to the final collected information
            // if information exists at all (if no file error occurred)
            if(unitTurtleDoc != null) {
                // Each document ends in CRLF, so concatenated documents stay separated.
                collectedInfo.append(unitTurtleDoc);
            }
            
        } // end'o'for loop
        
        return collectedInfo.toString();	
    }
   
    /**
     * Checks if the URI request is a valid supported POST request.
     * 
     * @param requestUri The URI request
     * @return true if the URI is valid
     */
	public boolean isUriWritable(String requestUri) {
		String wellFomredUri = toWellFormedUri(requestUri);
		
		for (int i=0; i < PPC_EEPROMS.length ; i++) {
			 // The match is exact on the normalized form. Firmware items and collections are never
			 // writable.
			 if (wellFomredUri.equals( "/id/" + HARDWARE + "/" + PPC_EEPROMS[i] + "/"))
			 {
				 return true;
			 }
        }
		for (int i=0; i < ARM_EEPROMS.length ; i++) {
			 if (wellFomredUri.equals( "/id/" + HARDWARE + "/" + ARM_EEPROMS[i] + "/"))
			 {
				 return true;
			 }
        }
		return false;
	}

	/**
	 * Validates that the Turtle doc is valid, i.e doesn't throw 
	 * an exception
	 * @param turtleDoc the Turtle Doc to validate
	 * @return true if valid Turtle or false otherwise
	 */
	
	public boolean isValidTurtle(String turtleDoc)
	{
		Turtle2Triples triples = new Turtle2Triples(turtleDoc);
		try {
			// Only a TurtleException counts as invalid. Other exceptions propagate to the caller.
			triples.parse();
		} catch (TurtleException e) {
			return false;
		}
		return true;
	}
        
        //
        // Private method to convert the input URI to 
        // the format: /someUri/
        //
        private String toWellFormedUri(String requestUri) {
            String wellFormedUri = null;
            
            // For example, "id/hardware/tcp" becomes "/id/hardware/tcp/". A null URI throws
            // NullPointerException.
            if ( requestUri.startsWith("/") &&
                 requestUri.endsWith("/") ) {
                wellFormedUri = requestUri;
            } else if (requestUri.startsWith("/")) {
                wellFormedUri = requestUri + "/";
            } else if (requestUri.endsWith("/")) {
                wellFormedUri = "/" + requestUri;
            } else {
                wellFormedUri = "/" + requestUri + "/";
            }
            
            return wellFormedUri;
        }

}
