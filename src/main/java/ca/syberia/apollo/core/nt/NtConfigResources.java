/*
 * Declares the same three settings as NtConfig, naming the switch isNTEnabled.
 */
package ca.syberia.apollo.core.nt;

public interface NtConfigResources
{
    public int getFragmentSize();
    
    public boolean isNTEnabled();
    
    public boolean isBlockCrcEnabled();
}
