/*
 * Block data held as one contiguous byte range with no fragments, so UdpDataSender.put(NtBlock)
 * sends getBytes as a single datagram.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

public class UnfragmentedBlockData
        extends BlockData {

    private final ByteArray m_byteBuffer;

    /**
     * Wraps the first length bytes of the array, starting at offset 0.
     */
    public UnfragmentedBlockData(byte[] block,
            int length,
            InetAddress address,
            int port) {
        this(new ByteArray(block, 0, length), address, port);
    }

    public UnfragmentedBlockData(ByteArray bytes,
            InetAddress address,
            int port) {
        super(address, port);
        m_byteBuffer = bytes;
    }

    protected byte[] getData() {
        return getBytes().toArray();
    }

    public ByteArray getBytes() {
        return m_byteBuffer;
    }

    /**
     * Always empty, which is what routes this block to whole-buffer sending.
     */
    public List<ByteArray> getFragments() {
        return Collections.emptyList();
    }

    public boolean isFragmented() {
        return false;
    }

}
