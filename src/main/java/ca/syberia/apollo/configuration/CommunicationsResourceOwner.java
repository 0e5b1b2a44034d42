/*
 * Singleton owner for the communications settings. Its one configurable resource is the default
 * interface for streamed packets, limited to "Ethernet" or "Serial Port 1" and defaulting to
 * Ethernet. verify first runs the superclass checks. If the incoming RDF touches this owner and
 * the proposed or current interface is the serial port, it asks the serial-port owner and rejects
 * the change unless that port is in PPP or SLIP mode. A change that passes also gets a note that
 * settings apply only after a commit and restart.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidValuesList;
import ca.syberia.cfg.ValidationException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.util.List;

/**
 * This class manages the Communications Resource in Apollo.
 */
public class CommunicationsResourceOwner extends ApolloResourceOwner {


	private static final String TITLE = "Communications";

	/**
	 * Null until createInstance runs.
	 */
	private static CommunicationsResourceOwner m_instance;

	private Resource m_displayGroup;

	private Resource m_destination;
	
	public static final String ETHERNET_PORT = "Ethernet";
	public static final String SERIAL_PORT = "Serial Port 1";
	private static final String DEFAULT_DESTINATION = ETHERNET_PORT;

	/**
	 * Instance handling methods
	 * There is only 1 instance of this
	 */	
	public static void createInstance() {
		if (instance() == null) {
			m_instance = new CommunicationsResourceOwner();
		} else {
			Log.error("CommunicationsResourceOwner", 
				1, 
				"Can not create a second instance of CommunicationsResourceOwner");
			throw new IllegalStateException("Can not create a second instance of CommunicationsResourceOwner");
		}
	}

	public static CommunicationsResourceOwner instance() {
		return m_instance;
	}

	private CommunicationsResourceOwner() {
		super(new Resource("/communications"), TITLE);	
	}


	protected Resource getDisplayGroup() {
		// Created on first request and reused after that.
		if (m_displayGroup == null) {
			m_displayGroup = new Resource("/display/default/CommunicationsGroup", TITLE);
		}
		return m_displayGroup;
	}
	
	public Resource getCommunicationsDisplayGroup() {
		return getDisplayGroup();
	}


	/**
	 * This is called by the superclass to add resources to the RDF.
	 */
	protected void addResources() {
		addDestination();
	}

	protected void verify(TurtleTriplesBundle rdf, List messages)
			throws ValidationException {

		super.verify(rdf, messages);

		TurtleTriplesBundle myResources = getMyResources(rdf);
		// The serial-port check runs only when the RDF being verified contains triples for this
		// owner.
		if (myResources.getAllTriples().size() > 0 ) {

			// A proposed value is used when there is one, so a pending switch to the serial port
			// is checked before it is committed.
			if ( m_destination.getProposedOrCurrentValue().equals(
					CommunicationsResourceOwner.SERIAL_PORT) ) {
				SerialPortOneResourceOwner spoInstance = SerialPortOneResourceOwner
						.instance();
				// If the serial-port owner was never created, the check is skipped and the change
				// passes.
				if (spoInstance != null && !spoInstance.isPPPOrSlip()) {
					ConfigResponse warningMessage = new ConfigResponse(
							ConfigResponse.ERROR,
							ConfigResponse.VERIFY,
							"Communications",
							"\nSerial Port 1 is not in ppp or slip mode");
					// The error is added to the list before throwing, so the caller's messages
					// still carry it.
					messages.add(warningMessage);

					throw new ValidationException("\nSerial Port 1 is not\nin ppp or slip mode");
				}
			}
		}

		// Reached only when no exception was thrown, so the restart note follows a passing check.
		if (getMyResources(rdf).getSubjects().size() != 0) {
			ConfigResponse infoMessage = new ConfigResponse(ConfigResponse.INFO,
					ConfigResponse.VERIFY, "Communications",
					"Communications settings take effect after a\ncommit followed by system restart.");
			messages.add(infoMessage);
		}
	}
	
	protected void commit(List messages) throws CommitException {
		super.commit(messages);
	}

	
	public String getDestination() {
		return m_destination.getValue();
	}

	public void setDestination(String destination) throws ValidationException {
		applyResourceValueIfValid(m_destination, destination);
	}

	private void addDestination() {
		try {
			m_destination = new Resource("/communications/defaultInterface");
			// The valid values are attached before the default is set, so setValueIfValid checks
			// "Ethernet" against this list.
			ValidValuesList validVals = new ValidValuesList(
					"/communications/defaultInterface/validVals");
			validVals.addValue(ETHERNET_PORT);
			validVals.addValue(SERIAL_PORT);
			m_destination.addValidValues(validVals);
			m_destination.setValueIfValid(DEFAULT_DESTINATION);
			m_destination.setLabel("Default Interface");
			m_destination.setComment("The destination for streamed packets");
			// Registered last, after the label and comment are set. A ValidationException anywhere
			// in the block only logs, and m_destination remains assigned.
			addConfigurableResource(m_destination);
		} catch (ValidationException e) {
			Log.error(
					this,
					198,
					"Default value for default interface is not valid: "
							+ DEFAULT_DESTINATION);
		}
	}
}
