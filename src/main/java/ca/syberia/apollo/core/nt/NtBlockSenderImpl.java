/*
 * Sends blocks and byte arrays to a ByteConsumer, splitting them into fragments when the
 * NtFragmentor decides the NtConfig calls for it. A fragmented block whose fragments all fit the
 * configured fragment size is forwarded fragment by fragment as it is; otherwise its assembled
 * bytes are fragmented again. Each put returns the sum of what the destination's put calls return,
 * and 0 when there is no destination or no data.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.util.List;

public class NtBlockSenderImpl extends SyberiaTransport implements BlockSender
{
    private final NtFragmentor m_ntFragmentor;
    private final ByteConsumer m_destination;
    
    public NtBlockSenderImpl(ByteConsumer consumer, NtConfig ntConfig)
    {
        this(new NtFragmentorImpl(), consumer, ntConfig);
    }

    protected NtBlockSenderImpl(NtFragmentor fragmentor, ByteConsumer consumer, NtConfig ntResources)
    {
        super(ntResources);
        
        m_ntFragmentor = fragmentor;
        m_destination = consumer;
    }

    protected NtFragmentor getNtFragmentor()
    {
        return m_ntFragmentor;
    }

    public int put(NtBlock block)
    {
        // Unfragmented blocks, and fragmented ones with an empty fragment list, take the byte
        // path, which fragments on demand; an incomplete FragmentedBlockData yields null bytes
        // there and gets a warning and 0.
        if (!block.isFragmented() || block.getFragments().size() < 1)
        {
            return put(block.getBytes());
        }
        else
        {
            // One oversized fragment is enough to drop the existing split: fragments of 1400 and
            // 1600 bytes against a fragment size of 1500 are fragmented again from the whole
            // block.
            if (getMaxSizeOfFragment(block) > getNtConfig().getFragmentSize())
            {
                return put(block.getBytes());
            }

            return consumesBytes(block.getFragments());
        }
    }

    private int getMaxSizeOfFragment(NtBlock block)
    {
        int max = 0;
        List<ByteArray> fragments = block.getFragments();
        
        for (int i = 0; i < fragments.size(); i++)
        {
            ByteArray bytes = fragments.get(i);
            
            if (max < bytes.getLength())
            {
                max = bytes.getLength();
            }
        }
        
        return max;
    }

    public int put(ByteArray byteArray)
    {
        if (byteArray != null && byteArray.getLength() > 0)
        {
            // The fragmentor decides from the length and the config whether one send suffices or
            // the array must be split.
            if (getNtFragmentor().shouldFragment(byteArray, getNtConfig()))
            {
                List<ByteArray> fragments = getNtFragmentor().fragment(byteArray, getNtConfig());

                return consumesBytes(fragments);
            }
            else
            {
                return consumeBytes(byteArray);
            }
        }
        
        Log.warning(this, 2, "Empty data");
        
        return 0;
    }

    private int consumesBytes(List<ByteArray> fragments)
    {
        // With no destination nothing is sent and 0 is returned, without the empty-data warning.
        if (m_destination != null)
        {
            if (fragments.isEmpty())
            {
                Log.warning(this, 2, "Empty data");

                return 0;
            }

            int sum = 0;

            for (ByteArray buffer : fragments)
            {
                // Results are added without checking for failure, so a partly sent list reports
                // only what each put returned.
                sum += consumeBytes(buffer);
            }

            return sum;
        }

        return 0;
    }

    private int consumeBytes(ByteArray byteArray)
    {
        if (m_destination == null)
        {
            return 0;
        }

        return m_destination.put(byteArray);
    }
}
