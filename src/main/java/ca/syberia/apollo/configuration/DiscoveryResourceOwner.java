/*
 * Holds the discovery settings (an enable flag, an IP address and a port) as configurable
 * resources and exposes them through the discovery configuration interface. Where it appears in
 * the display depends on whether a communications owner exists: if one does, discovery is shown as
 * a child group of it instead of under the default root group. After every verification it asks
 * MissionControl to update discovery so that changes take effect.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.discovery.ApolloDiscoveryConfiguration;
import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.IpAddressField;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.text.ParseException;
import java.util.List;

/**
 * Responsible for configuring the broadcasting of discovery messages on the LAN.
 */
public class DiscoveryResourceOwner extends ApolloResourceOwner implements ApolloDiscoveryConfiguration
{
   private static final String DEFAULT_IP_ADDRESS = "224.199.71.138";
   private static final String DEFAULT_PORT_NUMBER = "6776";
   /**
    * URI of the display group that is used when discovery is nested under the communications
    * group.
    */
   private static final String m_displayGroupResourceUri = "/display/default/DiscoveryGroup";

   private static DiscoveryResourceOwner instance;
   private BooleanResource m_enableDiscovery;
   private IpAddressResource m_ipAddress;
   private Resource m_portNumber;
   private Resource m_displayGroup;

   /**
    * Only one instance may exist; a second call logs an error and throws IllegalStateException.
    */
   public static void createInstance()
   {
      if (instance() == null)
         instance = new DiscoveryResourceOwner();
      else
      {
         Log.error("DiscoveryResourceOwner", 1, "Can not create a second instance of DiscoveryResourceOwner");

         throw new IllegalStateException("Can not create a second instance of DiscoveryResourceOwner");

      }

      return;
   }

   public static DiscoveryResourceOwner instance()
   {
      return instance;
   }

   private DiscoveryResourceOwner()
   {
      // Every resource this owner adds uses a URI under this root.
      super(new Resource("/discovery"), "Discovery");
   }

   /**
    * Created on first use; the same Resource is returned on every later call.
    */
   protected Resource getDisplayGroup()
   {
      if (m_displayGroup == null)
      {
         m_displayGroup = new Resource(m_displayGroupResourceUri);
      }
      return m_displayGroup;
   }

   /**
    * If CommunicationsResourceOwner is present, then return null. If not, then use the default root
    * display group.
    */
   protected Resource getOwnerRootDisplayGroup()
   {
      if (CommunicationsResourceOwner.instance() != null)
         return null;
      else
         return super.getOwnerRootDisplayGroup();
   }

   /**
    * The display group is attached only when a communications owner exists, which matches
    * getOwnerRootDisplayGroup returning null in that case.
    */
   protected void addResources()
   {
      if (CommunicationsResourceOwner.instance() != null)
         addDisplayGroup();
      addEnableDiscovery();
      addIpAddress();
      addPort();
   }

   /**
    * Integer.parseInt throws NumberFormatException if the stored value is not an integer.
    */
   public int getPortNumber()
   {
      return Integer.parseInt( m_portNumber.getValue() );
   }

   /**
    * Returns the address bytes parsed from the stored text, or null when that text cannot be
    * parsed.
    */
   public byte[] getIpAddress()
   {
      try
      {
         return IpAddressField.get(m_ipAddress.getValue()).getAddress();
      }
      catch (ParseException e)
      {
         // The transports take a null group as no address.
         Log.warning(this, 195, "Discovery ip address is not valid: " + m_ipAddress.getValue());
         return null;
      }
   }

   /**
    * Boolean.valueOf gives true only for the text "true" in any letter case; any other value reads
    * as disabled.
    */
   public boolean isEnableDiscovery()
   {
      return Boolean.valueOf( m_enableDiscovery.getValue() ).booleanValue();
   }

   protected void verify(TurtleTriplesBundle changes, List messages) throws ValidationException
   {
      super.verify(changes, messages);

      // Runs only when the superclass verification does not throw, so discovery is updated only
      // after a verification that succeeds.
      MissionControl.instance().updateDiscovery();
   }

   private void addDisplayGroup()
   {
      // add the discovery display group as a child of the communications group.
      addChildDisplayGroup(CommunicationsResourceOwner.instance().getDisplayGroup(), getDisplayGroup());
   }

   private void addEnableDiscovery()
   {
      m_enableDiscovery = new BooleanResource("/discovery/enableDiscovery");
      // Discovery is on by default.
      m_enableDiscovery.setTrue();
      m_enableDiscovery.setLabel("Enable Discovery");
      m_enableDiscovery.setComment("Enables broadcasting ID information to enable auto-discovery.");
      addConfigurableResource(m_enableDiscovery);
   }

   private void addIpAddress()
   {
      try
      {
         m_ipAddress = new IpAddressResource("/discovery/ipAddress");
         // A default that fails validation is only logged; the resource is then never registered
         // and no error is raised to the caller.
         m_ipAddress.setValueIfValid(DEFAULT_IP_ADDRESS);
         m_ipAddress.setLabel("IP Address");
         m_ipAddress.setComment("The ip address on which to broadcast discovery messages.");
         addConfigurableResource(m_ipAddress);
      }
      catch (ValidationException e)
      {
         Log.error(this, 193, "Default value for ip address is not valid: " + DEFAULT_IP_ADDRESS);
      }
   }

   private void addPort()
   {
      try
      {
         m_portNumber = new Resource("/discovery/portNumber");
         m_portNumber.setValueIfValid(DEFAULT_PORT_NUMBER);
         m_portNumber.setLabel("Port #");
         m_portNumber.setComment("The port number on which to broadcast discovery messages.");
         addConfigurableResource(m_portNumber);
      }
      catch (ValidationException e)
      {
         Log.error(this, 194, "Default value for port number is not valid: " + DEFAULT_PORT_NUMBER);
      }
   }
}
