/*
 * Base for internal packet sources. It forwards packets to data acquisition while reporting is on,
 * registers itself once with a packet source registry, and resets its metadata sequencer whenever
 * a store opens. Subclasses supply the metadata generator and frequency, which feed a lazily
 * created MetadataSequencerImpl. The constructor does nothing, so registerAsStoreEventListener
 * must be called separately for store events to arrive.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.meta.MetadataSequencerImpl;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

public abstract class AbstractInternalPacketSource implements InternalPacketSource, PacketProcessor, StoreEventListener
{
	/**
	 * Guards registerWithPacketSourceRegistry so only the first call registers.
	 */
	private boolean m_registered = false;
	private boolean m_reporting = true;
	
    private MetadataSequencer m_metadataSequencer = null;

    protected AbstractInternalPacketSource()
    {
    }

    /**
     * Failures are logged rather than thrown, so a source that cannot register keeps processing
     * packets but never receives store events.
     */
    public void registerAsStoreEventListener()
    {
		try
		{
			StoreControl storeControl = ((StoreControlLocator)GlobalServiceLocator.getServiceLocator()).getStoreControl();
			if (storeControl == null)
			{
				Log.error(this, 6, "Failed to add StoreEventListener in " + getClass().getName() + " constructor.");
			}
		    else
			{
				((StoreControlLocator)GlobalServiceLocator.getServiceLocator()).getStoreControl().addStoreEventListener(this);
			}
		}
		catch(Exception e)
		{
			Log.error(this, 5, "Failed to add " + getClass().getName() + " to StoreControl event listeners.", e);
		}
    }

	/**
	 * Final so that subclasses customize through createMetadataSequencer; the sequencer is created
	 * on first use and then reused.
	 */
	public final MetadataSequencer getMetadataSequencer()
    {
        if (m_metadataSequencer == null)
        {
            m_metadataSequencer = createMetadataSequencer();
        }
        return m_metadataSequencer;
    }
    
    protected MetadataSequencer createMetadataSequencer()
    {
    	// Passes this source together with the subclass's generator and frequency.
    	return new MetadataSequencerImpl(this, createMetadataGenerator(), getMetadataFrequency());
    }

    protected abstract MetadataGenerator createMetadataGenerator();
    protected abstract int getMetadataFrequency();
    
	public void processPacket(NPPacket packet)
	{
        // While reporting is off, packets are dropped without notice.
        if (isReportingEnabled() )
        {
            DataAcquisitionFinder.get().processPacket(packet, this);
        }
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource#registerWithPacketSourceRegistry(ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry)
	 */
	public void registerWithPacketSourceRegistry(PacketSourceRegistry registry)
	{
		// The flag is set only after registerPacketSource returns, so if that call throws, a later
		// call tries again; after success, calls with any registry are ignored.
		if (!m_registered)
		{
			registry.registerPacketSource(this);
			m_registered = true;
		}
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource#turnOffReporting()
	 */
	public void turnOffReporting()
	{
		m_reporting = false;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource#turnOnReporting()
	 */
	public void turnOnReporting()
	{
		m_reporting = true;
	}

    public boolean isReportingEnabled()
    {
        return m_reporting;
    }
    
    public String toString()
    {
    	return "Packet Source for " + getBandId();
    }

	public void storeClosedEvent() 
	{
	}

	public void storeOpenedEvent(ProgressMonitor monitor)
	{
		MetadataSequencer metadataSequencer = getMetadataSequencer();
        // Restarts the metadata counter for the newly opened store; the null check allows
        // subclasses whose createMetadataSequencer returns null.
        if (metadataSequencer != null)
            metadataSequencer.resetCounter();		
	}
}
