package ca.syberia.apollo.core.nt;

/**
 * AbstractNt is the abstract base class which represents the networking transport protocol. 
 * <p>It is responsible for two primary tasks:
 * 1. It contains administrative information such as the addresses and port numbers 
 * to be published to (NtConfig object). In this implementation, only a single address/
 * port pair is contained.
 * 2. It serves as a privacy shield for subclasses. This means control of the administrative
 * data contained by the NtConfig objects, while blocked from the subclasses, may be 
 * derived and maintained within the object itself (such as determining if the port number 
 * is legal or setting a {@link java.net.DatagramSocket#setReuseAddress(boolean reuse)}
 * property for multiple processes to bind to the same UDP port)
 * 
 *
 */
public abstract class AbstractNt 
{
	// the NtConfig object which specifies the IPAddress and port number for publishing 
	// (or sockets for binding to)
	private NtConfig m_ntConfig;

	/** Creates a new AbstractNt object
	 * 
	 * @param ntConfig The {@link NtConfig} object containing IP and port information
	 */
	public AbstractNt(NtConfig ntConfig)
	{	
		// Rejecting null here means getNtConfig() never returns null to subclasses.
		if (ntConfig == null)
		{
			throw new IllegalArgumentException("Invalid NtConfig parameter: Null NtConfig is not allowed");
		}

		// The config is set only here, so it stays the same for the object's lifetime.
		m_ntConfig = ntConfig;
	}
    
	/** 
	 * Returns the {@link  NtConfig} object set at construction
	 * @return The {@link NtConfig} object associated with this instance 
	 */
	protected NtConfig getNtConfig()
	{
		// Subclasses get the config through this accessor because the field itself is private.
		return m_ntConfig;
	}
}
