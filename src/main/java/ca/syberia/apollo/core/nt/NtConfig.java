/*
 * Supplies fragment size and switches enabling NT handling and block CRC.
 */
package ca.syberia.apollo.core.nt;

public interface NtConfig
{
    public int getFragmentSize();

    public boolean isNtEnabled();

    public boolean isBlockCrcEnabled();
}
