/*
 * Feeds incoming byte arrays, with or without the sender's address, to one assembler that rebuilds
 * blocks and passes them to the registered block receivers. Each public constructor builds a new
 * NtAssemblerImpl on the given BlockService before registering receivers.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;
import java.util.Collection;

public class NtFragmentReceiver implements AddressableByteReceiver
{
	private final NtAssembler m_assembler;
	
	public NtFragmentReceiver( NtBlockReceiver receiver, BlockService blockService )
	{
		this( new NtAssemblerImpl( blockService ) );
		addBlockReceiver( receiver );
	}
	
	public NtFragmentReceiver( Collection<NtBlockReceiver> blockReceivers, BlockService blockService )
	{
		this( new NtAssemblerImpl( blockService ) );
		addBlockReceivers( blockReceivers );
	}
	
	protected NtFragmentReceiver( NtAssembler ntAssembler )
	{
		m_assembler = ntAssembler;
	}
	
	private void addBlockReceivers( Collection<NtBlockReceiver> receivers )
	{
	    for( NtBlockReceiver blockReceiver : receivers )
	    {
	        addBlockReceiver( blockReceiver );
	    }
	}

	/** {@inheritDoc} */
	@Override
	public void receive( ByteArray byteArray )
	{
	    // Null or empty arrays are dropped here, so the assembler only sees non-empty input.
	    if( byteArray != null && byteArray.getLength() > 0 )
	    {
	        getAssembler().assembleFragment( byteArray );
	    }
	}

	/** {@inheritDoc} */
	@Override
	public void receive( ByteArray byteArray, InetAddress ipAddress, int port )
	{
	    if( byteArray != null && byteArray.getLength() > 0 )
	    {
		getAssembler().assembleFragment( byteArray, ipAddress, port );
	    }
	}
	
	public void addBlockReceiver( NtBlockReceiver receiver )
	{
		// Null receivers are skipped rather than handed to the assembler.
		if( receiver != null )
		{
			getAssembler().addBlockReceiver( receiver );
		}
	}
	
	protected NtAssembler getAssembler()
	{
		return m_assembler;
	}
	
}
