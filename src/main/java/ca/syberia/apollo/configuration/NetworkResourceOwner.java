/*
 * Defines the Ethernet settings (IP mode, static address, netmask, gateway) as configurable
 * resources, shown as a child of the Communications display group. verify adds an info message
 * whenever the submitted bundle touches these resources. commit lets the superclass commit first
 * and then rewrites /etc/network.conf as key=value lines. createModeMap translates the mode labels
 * into file keywords, and the CommunicationsResourceOwner's destination picks the default
 * streaming port line. CommunicationsResourceOwner must already have an instance before
 * addResources runs, because addDisplayGroup calls it.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.IpMaskResource;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkResourceOwner extends ApolloResourceOwner
{
  /**
   * Used as the label on the info message that verify adds.
   */
  private static final String NETWORKING_LABEL = "Networking";

  private Resource m_mode;
  private static final String MODE_STATIC_IP = "Static IP";

  private static final String MODE_LINK_LOCAL = "Link-Local";

  private static final String MODE_DHCP = "DHCP";
  private static final String MODE_NONE = "None";
  
  /**
   * New installations obtain their address through DHCP unless reconfigured.
   */
  private static final String DEFAULT_MODE = MODE_DHCP;

  /**
   * The file is rewritten on each commit; FileWriter without append truncates it first.
   */
  private static final String FILENAME = "/etc/network.conf";
  private static final String FILE_NETWORKING_TAG = "networking";
  private static final String FILE_IP_TAG = "ip";
  private static final String FILE_NETMASK_TAG = "netmask";
  private static final String FILE_STATIC_IP = "static";
  private static final String FILE_LINK_LOCAL = "linklocal";
  private static final String FILE_NONE = "none";
  private static final String FILE_DHCP = "dhcp";
  private static final String FILE_GATEWAY_TAG = "gateway";
  /**
   * Key for the line naming the interface used for streaming by default.
   */
  private static final String FILE_STREAMING_PORT_TAG = "default";

  private IpAddressResource m_staticIP;
  private static final String DEFAULT_STATIC_IP_ADDRESS = "127.0.0.1";

  private IpMaskResource m_netMask;
  private static final String DEFAULT_NETMASK = "255.255.255.0";

  private Resource m_gateway;
  /**
   * An empty gateway is stored as the blank value the resource comment describes.
   */
  private static final String DEFAULT_GATEWAY = "";

  /** The singleton instance */
  private static NetworkResourceOwner m_instance;

  private Resource m_displayGroup;

  public static void createInstance()
  {
    // A second call logs and throws IllegalStateException.
    if (instance() == null)
    {
      m_instance = new NetworkResourceOwner();
    }
    else
    {
      Log.error(NetworkResourceOwner.class.getSimpleName(), 1, "Can not create a second instance of NetworkResourceOwner");
      throw new IllegalStateException("Can not create a second instance of NetworkResourceOwner");
    }
  }

  public static NetworkResourceOwner instance()
  {
    return m_instance;
  }

  private NetworkResourceOwner()
  {
    // The constructor is private, so createInstance is the only way to build this owner.
    super(new Resource("/networking"), "Ethernet");
  }

  protected Resource getDisplayGroup()
  {
    if (m_displayGroup == null)
    {
      // Created lazily with the "Ethernet" label and reused afterwards.
      m_displayGroup = new Resource("/display/default/NetworkDisplayGroup",
          "Ethernet");
    }
    return m_displayGroup;
  }
  
  protected Resource getOwnerRootDisplayGroup()
  {
    return null;
  }

  protected void addResources()
  {
    // This must run first. If CommunicationsResourceOwner.instance() is null, the call inside
    // throws NullPointerException.
    addDisplayGroup();
    addNetworkingMode();
    addStaticIP();
    addNetMask();
    addGateway();
  }
  
  protected void verify(TurtleTriplesBundle rdf, List messages)
          throws ValidationException
  {
      // If the superclass verification throws ValidationException, the info message below is not
      // added.
      super.verify(rdf, messages);

      // If there are any values changing, show changes take effect after a commit message.
      if (getMyResources(rdf).getSubjects().size() != 0)
      {
          // Only added when the bundle has at least one subject belonging to this owner, so
          // unrelated changes produce no message.
          ConfigResponse infoMessage = new ConfigResponse(ConfigResponse.INFO,
                  ConfigResponse.VERIFY, NETWORKING_LABEL,
                  "Network settings take effect after a\ncommit followed by system restart.");
          messages.add(infoMessage);
      }

  }

  protected void commit(List messages)
          throws CommitException
  {
      // If the superclass commit throws CommitException, the file is not rewritten.
      super.commit(messages);
      writeNetworkConfigurationToConfigFile();
  }
  
  private void writeNetworkConfigurationToConfigFile()
  {
      // The stored mode label is translated to its file keyword, for example "Static IP" becomes
      // "static".
      String modeAsString = (String) createModeMap().get(m_mode.getValue());

      FileWriter file = null;
      try
      {
          file = new FileWriter(FILENAME);

          file.write(FILE_NETWORKING_TAG
                  + "="
                  + modeAsString
                  + "\n");

          file.write(FILE_IP_TAG
                  + "="
                  + m_staticIP.getValue()
                  + "\n");

          file.write(FILE_NETMASK_TAG
                  + "="
                  + m_netMask.getValue()
                  + "\n");

          file.write(FILE_GATEWAY_TAG
                  + "="
                  + m_gateway.getValue()
                  + "\n");

          // The default port to stream on also needs to be put into the file
          // Use the associated Communications owner to get the information from.
          CommunicationsResourceOwner comOwner = CommunicationsResourceOwner.instance();
          // Without a Communications owner, the error is logged and the file simply has no default
          // line.
          if (comOwner != null)
          {
              // Only the "Ethernet" and "Serial Port 1" destinations produce a default line; any
              // other destination leaves it out.
              if (comOwner.getDestination().equals("Ethernet"))
              {
                  file.write(FILE_STREAMING_PORT_TAG + "=ethernet\n");
              }
              else if (comOwner.getDestination().equals("Serial Port 1"))
              {
                  file.write(FILE_STREAMING_PORT_TAG + "=serial\n");
              }
          }
          else
          {
              Log.error(this,
                      945,
                      "Could not write default interface to file because CommunicationsResourceOwner is null");
          }

          file.flush();
          file.close();
      } catch (IOException e)
      {
          // A write failure is only logged, when error logging is enabled. commit still completes
          // without throwing.
          if (Log.isError())
          {
              Log.error(this, 1, "Problem writing network configuration to " + FILENAME + ": " + e);
          }
      }
      finally
      {
          // Runs on both the normal path and after an IOException, whenever the writer was opened.
          if (file != null)
          {
              try
              {
                  file.close();
              } catch (IOException e)
              {
                  Log.error(this, 1, "Problem closing " + FILENAME + ": " + e);
              }
          }
      }
  }

  public String getModeUri()
  {
    return m_mode.getUri();
  }

  public boolean isNetworkDisabled()
  {
      // True only for the exact "None" label; the DHCP, Link-Local and Static IP modes all return
      // false.
      return MODE_NONE.equals(m_mode.getValue());
  }

  /**
   * This adds the new item as a child to the Communications display group
   */
  private void addDisplayGroup()
  {
    addChildDisplayGroup(CommunicationsResourceOwner.instance()
        .getDisplayGroup(), getDisplayGroup());
  }

  /**
   * This creates a list of valid options to be included in the mode resource
   */
  private void addNetworkingMode()
  {
    // Assigned before registration, so the field is set even if the default is rejected.
    m_mode = new Resource("/networking/mode");
    
    // Create the available values list
    ValidValuesList modes = new ValidValuesList(
            "/networking/networkingModes");
    modes.addValue(MODE_DHCP);
    modes.addValue(MODE_LINK_LOCAL);
    modes.addValue(MODE_STATIC_IP);
    modes.addValue(MODE_NONE);

    try
    {
        // The default must be in the modes list; otherwise the catch below logs it.
        addConfigurableResource(m_mode, "Mode",
                "Method in which IP configuration is obtained", DEFAULT_MODE,
                modes, null);
    }
    catch (ValidationException e)
    {
      Log.error(this, 2, "Default value for networking mode is not valid: "
              + DEFAULT_MODE);
    }
  }

  /**
   * Converts the labels into something that the O/S and or file can use
   * 
   * @return the map containing the modes
   */
  private Map createModeMap()
  {
    // A new map is built on each call, with one entry for each of the four mode labels.
    Map map = new HashMap();
    map.put(MODE_DHCP, FILE_DHCP);
    map.put(MODE_LINK_LOCAL, FILE_LINK_LOCAL);
    map.put(MODE_STATIC_IP, FILE_STATIC_IP);
    map.put(MODE_NONE, FILE_NONE);

    return map;
  }

  public String getStaticIPUri()
  {
    return m_staticIP.getUri();
  }

  private void addStaticIP()
  {
    try
    {
      m_staticIP = new IpAddressResource("/networking/staticip");
      // If the default is rejected here, the label, comment and registration below are all skipped
      // and the resource is never added.
      m_staticIP.setValueIfValid(DEFAULT_STATIC_IP_ADDRESS);
      m_staticIP.setLabel("Static IP Address");
      m_staticIP
          .setComment("The static IP address if the mode selected is Static IP");
      addConfigurableResource(m_staticIP);
    } catch (ValidationException e)
    {
      Log.error(this,
          3,
          "Default value for static ip address is not valid: "
              + DEFAULT_STATIC_IP_ADDRESS);
    }

  }

  public String getNetMaskUri()
  {
    return m_netMask.getUri();
  }

  public String getNetMask()
  {
    return m_netMask.getValue();
  }

  private void addNetMask()
  {
    try
    {
      m_netMask = new IpMaskResource("/networking/netmask");
      // As with the static IP, a rejected default skips registration of the netmask.
      m_netMask.setValueIfValid(DEFAULT_NETMASK);
      m_netMask.setLabel("Static Subnet Mask");
      m_netMask
          .setComment("The static subnet mask address if the mode selected is Static IP");
      addConfigurableResource(m_netMask);
    } catch (ValidationException e)
    {
      Log.error(this,
          4,
          "Default value for static subnet mask is not valid: "
              + DEFAULT_NETMASK);
    }

  }

  public String getGatewayUri()
  {
    return m_gateway.getUri();
  }

  public String getGateway()
  {
    return m_gateway.getValue();
  }

  private void addGateway()
  {
    try
    {
      m_gateway = new Resource("/networking/gateway");
      // The empty default must pass this check, or the gateway is never registered.
      m_gateway.setValueIfValid(DEFAULT_GATEWAY);
      m_gateway.setLabel("Static Default Gateway");
      m_gateway
          .setComment("The default gateway address (blank indicates use Ethernet).");
      addConfigurableResource(m_gateway);
    } catch (ValidationException e)
    {
      Log.error(this,
          4,
          "Default value for default gateway is not valid: "
              + DEFAULT_GATEWAY);
    }

  }
}
