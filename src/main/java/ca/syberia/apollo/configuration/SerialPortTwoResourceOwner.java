package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The SerialPortTwoResourceOwner contains the Serial Port configuration information for
 * the Serial Port 2
 */
public class SerialPortTwoResourceOwner extends ApolloResourceOwner implements SerialPortResourceOwner {

  private static SerialPortTwoResourceOwner m_instance;

  private final static String SERIAL_PORT_TWO_LABEL = "Serial Port 2";

  // Display Groups
  private Resource m_displayGroup;

  // Speed Configuration
  private Resource m_rawSpeed;
  private static final String DEFAULT_SPEED = "9600";
  private String m_fileName = "/etc/serial_2.conf";

  /**
   * This creates the singleton SerialPortTwoResourceOwner instance used to
   * interact with the configuration of serial port 2
   */
  public static void createInstance() {
    // Only the first call creates the instance; any later call logs and throws
    // IllegalStateException, so callers must call this exactly once before using instance().
    if (instance() == null) {
      m_instance = new SerialPortTwoResourceOwner();
    } else {
      Log.error("SerialPortTwoResourceOwner", 1, "Can not create a second instance of SerialPortTwoResourceOwner");
      throw new IllegalStateException("Can not create a second instance of SerialPortTwoResourceOwner");
    }
  }

  /**
   * Returns null until createInstance() has been called.
   */
  public static SerialPortTwoResourceOwner instance() {
    return m_instance;
  }

  /**
   * Return a class to configure serial port two
   */
  private SerialPortTwoResourceOwner() {
    super(new Resource("/serialPort2"), SERIAL_PORT_TWO_LABEL);
  }
  
  /**
  * This returns the display group that this resource will be added to directly
  */
  protected Resource getDisplayGroup() {
  	// Created on first use and reused afterwards, so every caller gets the same display group
  	// Resource.
  	if (m_displayGroup == null) {
    		m_displayGroup = new Resource("/display/default/serialPort2DisplayGroup");
    	}
  	return m_displayGroup;
  }
  
  /**
  * This is the display group this entire ResourceOwner will be added to
  */
  protected Resource getOwnerRootDisplayGroup() {
  	return null;
  }

  protected String getRawSpeedUri() {
    return "/serialPort2/mode/raw/speed";
  }

  /**
   * This adds the resources for Serial Port2: its display group and
   * the speed for raw mode.
   */
  protected void addResources() {
    // The display group is added before the raw speed resource because addRaw() attaches the speed
    // to getDisplayGroup().
    addDisplayGroup();
    m_rawSpeed = new Resource(getRawSpeedUri());
    addRaw();
  }

  // add the display group for the serial port2 resources
  private void addDisplayGroup() {
    // Requires CommunicationsResourceOwner.instance() to already return an instance; this group is
    // nested under its display group.
    addChildDisplayGroup(CommunicationsResourceOwner.instance().getDisplayGroup(), getDisplayGroup());
  }

  private void addRaw() {
    m_rawSpeed = new Resource(getRawSpeedUri());
    // Only these three speeds are accepted, and DEFAULT_SPEED must be one of them or the catch
    // below runs.
    ValidValuesList speeds = new ValidValuesList("/serialPort2/raw/speeds");
    speeds.addValue("9600");
    speeds.addValue("19200");
    speeds.addValue("38400");
    try {
      addConfigurableResource(  m_rawSpeed,
                                "Speed",
                                "The Speed for Raw Mode",
                                DEFAULT_SPEED,
                                speeds,
                                "http://nmx.ca/05/units/bps",
                                getDisplayGroup());
    } catch (ValidationException e) {
      Log.error(this, 2, "Default value for raw speed is not valid: " + DEFAULT_SPEED);
    }
  }

  public int getSpeed() {
    // Integer.parseInt throws NumberFormatException if the stored value is not a plain decimal
    // integer.
    return Integer.parseInt(m_rawSpeed.getValue());
  }
  
  /**
   * The base commit runs first; if it throws CommitException, the config file is not rewritten.
   */
  protected void commit(List messages) throws CommitException {
    super.commit(messages);
    writeSerialPortConfigurationToConfigFile();
  }
  

  /**
   * Changes the path used by the next commit's file write only.
   */
  protected void setFileName(String fileName) {
    m_fileName = fileName;
  }
  
  protected void setRawSpeed(int speed) throws ValidationException {
    // If the value is rejected, ValidationException propagates and no change notification is sent.
    m_rawSpeed.setValueIfValid(String.valueOf(speed));
    resourceValueChanged(m_rawSpeed.getUri());
  }

  
  /**
   * Write the serial port configuration to the config file (ie serial_1.conf and serial_2.conf).
   * Data is replaced and is not appended.
   */
  private void writeSerialPortConfigurationToConfigFile() {

    // FileWriter without an append flag truncates the file, so each commit fully replaces its
    // previous contents.
    FileWriter file = null;

    try {
      file = new FileWriter(m_fileName);
      StringBuffer output = new StringBuffer();

      output.append("line_discipline=RAW");
      output.append("\nspeed=");
      output.append(m_rawSpeed.getValue());

      // add a sequence number
      output.append("\nseq_num=");

      // we care about seconds, not milliseconds
      GregorianCalendar jan12005 = new GregorianCalendar(2005,GregorianCalendar.JANUARY,1);
      // Seconds elapsed since a fixed reference instant, truncated by integer division. Two writes
      // within the same second get the same sequence number.
      String version = String.valueOf((new Date().getTime() - jan12005.getTime().getTime()) / 1000);

      output.append(version);
      output.append("\n");

      // The whole text is lowercased, so the file reads, for example,
      // "line_discipline=raw\nspeed=9600\nseq_num=<seconds>\n".
      file.write(output.toString().toLowerCase());
      file.flush();
      file.close();
    }
    catch (IOException e) {
      // The IOException is only logged, not rethrown, so commit() still completes when the file
      // cannot be written.
      if (Log.isError()) {
        Log.error(this, 1, "Problem writing serial port 2 configuration to " + m_fileName + ": " + e);
      }
    }
    finally {
      try {
        // Closing a Writer that is already closed has no effect. This call matters when write()
        // threw before the close in the try block.
        if (file != null) file.close();
      }
      catch (IOException ex) {
        Log.error(this,2,"Cannot close output stream to file "+m_fileName,ex);
        
      }
    }
  }



}
