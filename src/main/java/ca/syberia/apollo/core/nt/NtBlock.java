package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;
import java.util.List;

public interface NtBlock
{
    ByteArray getBytes();
            
    List<ByteArray> getFragments();

    boolean isFragmented();
    
    //the address of who sent this NT block
    InetAddress getAddress();

    //the port of who sent this NT block
    int getPort();
}
