/*
 * Holds a required NT configuration and exposes it to subclasses; the constructor throws
 * IllegalArgumentException when the configuration is null.
 */
package ca.syberia.apollo.core.nt;

public class SyberiaTransport
{
    private final NtConfig m_ntConfig;
    
    public SyberiaTransport(NtConfig ntConfig)
    {
        if (ntConfig == null)
        {
            throw new IllegalArgumentException("Invalid NtConfig parameter: Null NtConfig is not allowed");
        }
        
        m_ntConfig = ntConfig;
    }
    
    protected NtConfig getNtConfig()
    {
        return m_ntConfig;
    }
}
