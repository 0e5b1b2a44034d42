/*
 * Reassembles NT fragments into blocks and passes each finished block to every registered
 * receiver. Each incoming byte array is parsed as a fragment, and the fragment is added to the
 * block the BlockService returns for it. Once that block is good and complete, it is delivered and
 * then removed from the service. Byte arrays that do not parse as a fragment are wrapped whole and
 * delivered at once. Delivery reaches only the receivers already in the list, so they must be
 * added before data arrives.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NtAssemblerImpl implements NtAssembler
{
    private final List<NtBlockReceiver> m_receivers = new ArrayList<NtBlockReceiver>();
    private final BlockService m_blockService;
    
    public NtAssemblerImpl(BlockService blockService)
    {
        // Every fragment goes through the service, so a null one would fail on the first fragment;
        // it is rejected here instead.
        if (blockService == null)
        {
            throw new IllegalArgumentException("Null BlockService will cause data loss");
        }
        
        m_blockService = blockService;
    }
    
    public void assembleFragment(ByteArray byteArray, InetAddress address, int port)
    {
        // Null or empty input is dropped without any log entry.
        if (byteArray != null && byteArray.getLength() > 0)
        {
            NtFragment ntFragment = NtFragment.loadFragment(byteArray);
        
            if (ntFragment != null)
            {
                FragmentedBlockData dataBlock = getBlockService().getFragmentedBlock(ntFragment, address, port);
    
                // A null block is treated as the service's buffer being full, so the fragment is
                // logged and discarded.
                if (dataBlock == null)
                {
                    Log.warning(this, 1, "BlockService buffer has been full, Discarding Fragment " + ntFragment.getBlockId().toString());
                    return;
                }
                
                dataBlock.addFragment(ntFragment);
    
                processIfBlockComplete(dataBlock);
            }
            else
            {
                processNonNtBlock(byteArray, address, port);
            }
        }
    }

    /**
     * The data is delivered at once without the BlockService, so nothing is stored or removed for
     * it.
     */
    private void processNonNtBlock(ByteArray byteArray, InetAddress address, int port)
    {
        BlockData blockData = new UnfragmentedBlockData(byteArray, address, port);

        processData(blockData);
    }

    private BlockService getBlockService()
    {
        return m_blockService;
    }

    private long getMaxWaitingTime()
    {
        return getBlockService().getMaxWaitingTime();
    }

    private void processIfBlockComplete(FragmentedBlockData block)
    {
        // Completion is checked after each added fragment, using the service's maximum waiting
        // time. Removal comes after delivery, so the block stays in the service until every
        // receiver has been called.
        if (block.isGoodAndCompleteBlock(getMaxWaitingTime()))
        {
            processData(block);
            
            // Remove this completed block from our buffer:
            getBlockService().removeDataBlock(block.getBlockId());
        }
    }

    private void processData(NtBlock dataBlock)
    {
        for (NtBlockReceiver receiver : m_receivers)
        {
            receiver.receiveBlock(dataBlock);
        }
    }
    
    @Override
    public void addBlockReceiver(NtBlockReceiver receiver)
    {
        m_receivers.add(receiver);
    }

    @Override
    public void assembleFragment(ByteArray byteArray)
    {
        // With no sender, the address is null and the port is -1; both go on to the BlockService
        // and to any unfragmented block.
        assembleFragment(byteArray, null, -1);
    }
}
