/*
 * Decides whether a block needs splitting under a given config, and splits it into encoded
 * fragment buffers.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.util.List;

public interface NtFragmentor {

    public abstract boolean shouldFragment(ByteArray byteArray,
            NtConfig ntConfig);

    public abstract List<ByteArray> fragment(ByteArray byteArray,
            NtConfig ntConfig);

}
