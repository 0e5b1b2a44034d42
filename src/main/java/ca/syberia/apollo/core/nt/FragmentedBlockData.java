/*
 * Reassembles one block from fragments that may arrive in any order, storing each in an array slot
 * chosen by its sequence number. addFragment accepts only fragments whose block id, total count,
 * sequence number and CRC flag match this block; a conflicting fragment marks the whole block for
 * discard, while an identical repeat is ignored. Each accepted fragment adds its data length to a
 * running total and restarts the staleness clock. Once every slot is filled, getBytes joins the
 * data parts once and caches the result, and isStaleOrBad and isGoodAndCompleteBlock weigh age,
 * the discard flag, completeness and an optional trailing CRC32.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;
import ca.syberia.util.ByteArrayHelper;
import ca.syberia.util.MonotonicTime;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentedBlockData extends BlockData
{
    private final BlockId m_blockId;
    private final NtFragment[] m_ntFragment;
    private final int m_totalFragments;
    private final boolean m_hasCRC;
    /**
     * Monotonic mark of the last accepted fragment, or of construction; isStale measures elapsed
     * time from it.
     */
    private volatile long m_touchTimeMark;
    private volatile boolean m_shouldbeDiscarded;
    /**
     * Sum of the data lengths of accepted fragments; it sizes the assembled buffer and, with a
     * CRC, locates the last 4 bytes.
     */
    private volatile int m_totalDataSize;
    /**
     * All fragment data joined, including the trailing CRC; built lazily by getBytes once the
     * block is complete and reused afterwards.
     */
    private volatile ByteArray m_byteDataWithCRC;

    public FragmentedBlockData(BlockId blockId, int totalFragments, boolean crc, InetAddress address, int port)
    {
        super(address, port);

        m_blockId = blockId;
        m_totalFragments = totalFragments;
        
        // A non-positive count can never form a block, so it starts out discarded and the array
        // below is empty.
        if (totalFragments <= 0)
        {
            m_shouldbeDiscarded = true;
        }
        else
        {
            m_shouldbeDiscarded = false;
        }
        
        m_ntFragment = new NtFragment[Math.max(totalFragments, 0)];
        m_hasCRC = crc;
        m_totalDataSize = 0;
        touch();
    }

    public BlockId getBlockId()
    {
        return m_blockId;
    }

    /**
     * Synchronized so concurrent arrivals cannot interleave the slot write with the size sum. Null
     * fragments and fragments for another block are ignored silently; an identical repeat is
     * ignored without restarting the clock.
     */
    public synchronized void addFragment(NtFragment ntFragment)
    {
        if ((ntFragment != null) && (ntFragment.getBlockId().equals(getBlockId()))
                && isValidAndNew(ntFragment))
        {
            m_ntFragment[ntFragment.getSeqNo()] = ntFragment;
            m_totalDataSize += ntFragment.getDataLength();

            touch();
        }
    }

    private boolean isValidAndNew(NtFragment ntFragment)
    {
        // The header check runs first and can set the discard flag as a side effect, so a
        // conflicting fragment poisons the block even though it is also rejected here.
        return !checkHeaderHealth(ntFragment) && !duplicateFragmentWithSeqNo(ntFragment);
    }

    private boolean checkHeaderHealth(NtFragment ntFragment)
    {
        boolean fragmentHeaderCorrupted = isFragmentHeaderCorrupted(ntFragment);

        if (fragmentHeaderCorrupted)
        {
            m_shouldbeDiscarded = true;
        }

        return fragmentHeaderCorrupted;
    }

    private boolean duplicateFragmentWithSeqNo(NtFragment ntFragment)
    {
        int seqNo = ntFragment.getSeqNo();

        NtFragment existFragment = getFragment(seqNo);
        
        if (existFragment != null)
        {
            return ntFragment.equals(existFragment);
        }
        
        return false;
    }

    private boolean isFragmentHeaderCorrupted(NtFragment ntFragment)
    {
        // Example: for a 3-fragment block, a fragment claiming totalSeq 4, seqNo 3 or a different
        // CRC flag is corrupt, as is a fragment at seqNo 1 that differs from the one already
        // stored there.
        return ((ntFragment.getTotalSeq() != totalFragments())
                || (ntFragment.getSeqNo() >= totalFragments())
                || existSeqButDiffFrag(ntFragment) || (m_hasCRC != ntFragment.hasCRC()));
    }

    private int totalFragments()
    {
        return m_totalFragments;
    }

    private boolean existSeqButDiffFrag(NtFragment ntFragment)
    {
        int seqNo = ntFragment.getSeqNo();

        NtFragment existFragment = getFragment(seqNo);
        
        if (existFragment != null)
        {
            return !ntFragment.equals(existFragment);
        }

        return false;
    }

    // check if all fragments exist for the data block.
    protected boolean containsAllFragments()
    {
        // With a total of zero this returns true, but such a block is already flagged for discard.
        for (int i = 0; i < totalFragments(); i++)
        {
            if (!(existSeqNo(i)))
            {
                return false;
            }
        }

        return true;
    }

    private boolean existSeqNo(int index)
    {
        return (getFragment(index) != null);
    }

    private NtFragment getFragment(int index)
    {
        return m_ntFragment[index];
    }

    // check if the data block is older than maxWaitingTime or invalid
    public boolean isStaleOrBad(long maxWaitingTime)
    {
        if (isStale(maxWaitingTime))
        {
            return true;
        }
        
        if (!isValidBlockData())
        {
            return true;
        }
        
        return false;
    }

    //set the touchTimeMark to the current time
    private void touch()
    {
        m_touchTimeMark = MonotonicTime.mark();
    }

    private boolean isStale(long maxWaitingTimeMillis)
    {
        // Strictly greater: a block touched exactly maxWaitingTimeMillis ago is not yet stale.
        return MonotonicTime.elapsedMillis(m_touchTimeMark) > maxWaitingTimeMillis;
    }

    //the block is invalid on either
    // a)an invalid fragment or
    // b)missing fragment or
    // c)a failed CRC check.
    private boolean isValidBlockData()
    {
        if(!shouldBeDiscarded() && containsAllFragments())
        {
            //check the CRC only if the block has it.
            if (m_hasCRC)
            {
                return doCRCCheck();
            }

            return true;
        }

        return false;
    }

    //compare the CRC32 of the data against the trailing CRC value
    private boolean doCRCCheck()
    {
        ByteArray dataBytes = getBytes();//this excludes CRC data

        if (dataBytes == null)
        {
            return false;
        }

        long crc = ByteArrayHelper.getCRC32(dataBytes);

        // getCRC32 reads from the cache that getBytes just filled, so this order matters. getInt
        // gives a signed int that widens with sign extension; the mask restores the unsigned
        // value, so a stored -1 becomes 4294967295.
        if (crc != (getCRC32() & 0xFFFFFFFFL))
        {
            return false;
        }

        return true;
    }

    ///if this block should be discarded, return true
    protected boolean shouldBeDiscarded()
    {
        return m_shouldbeDiscarded;
    }

    public boolean isGoodAndCompleteBlock(long maxWaitingTime)
    {
        // isStaleOrBad already checks completeness; this leading call only returns false early for
        // incomplete blocks.
        return containsAllFragments() && !isStaleOrBad(maxWaitingTime);
    }

    private int numOfFragments()
    {
        return totalFragments();
    }

    @Override
    public boolean isFragmented()
    {
        return true;
    }

    protected byte[] getData()
    {
        ByteArray array = getBytes();
        // toArray turns the view into a byte array, so with a CRC the trailing 4 bytes are
        // excluded.
        return (array == null ? null : array.toArray());
    }

    public ByteArray getBytes()
    {
        // Only a complete block produces a cached value; while fragments are missing, this is
        // retried on each call and null is returned.
        if (m_byteDataWithCRC == null)
        {
            m_byteDataWithCRC = getByteDataWithCrc();   //this includes crc data
        }
        
        if (m_byteDataWithCRC == null)
        {
            return null;
        }

        //check if the data has a trailing crc
        if (m_hasCRC)
        {
            // Fewer than 4 bytes cannot hold the CRC. Example: fragments of 100 and 50 bytes give
            // 150, so the view covers bytes 0-145 and the CRC sits at 146-149.
            if (m_totalDataSize < 4)
            {
                return null;
            }

            //returns the data without the trailing 4 bytes of CRC data
            return new ByteArray(m_byteDataWithCRC, 0, m_totalDataSize - 4);
        }

        return m_byteDataWithCRC;
    }

    //get byte content for each fragment and append them together
    private ByteArray getByteDataWithCrc()
    {
        if (containsAllFragments())
        {
            // Fragments are copied in sequence order at cumulative offsets; the sizes add up to
            // m_totalDataSize because each accepted fragment added its own length.
            ByteArray data = new ByteArray(new byte[m_totalDataSize]);
            int offset = 0;

            for (int i = 0; i < numOfFragments(); i++)
            {
                NtFragment ntFragment = getFragment(i);
                data.set(ntFragment.getDataBuffer(), offset);
                
                offset += ntFragment.getDataLength();
            }

            return data;
        }

        return null;
    }

    public List<ByteArray> getFragments()
    {
        if (!containsAllFragments())
        {
            return Collections.<ByteArray>emptyList();
        }

        List<ByteArray> fragments = new ArrayList<ByteArray>(totalFragments());

        for (int i = 0; i < totalFragments(); i++)
        {
            // Takes each fragment's whole buffer from getBuffer, not the data part used for
            // reassembly; NtBlockSenderImpl forwards these lists unchanged.
            fragments.add(getFragment(i).getBuffer());
        }

        return fragments;
    }

    private long getCRC32()
    {
        // Valid only after getBytes has filled m_byteDataWithCRC and confirmed at least 4 bytes;
        // doCRCCheck calls it in that order.
        return m_byteDataWithCRC.getInt(m_totalDataSize - 4);
    }
}
