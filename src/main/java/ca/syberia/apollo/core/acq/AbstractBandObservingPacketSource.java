/*
 * Packet source that observes the band acquisition map of the store acquisition located through
 * StoreAcquisitionFinder. When the store opens, it registers itself and has existing bands
 * replayed to it, flagging that period as backfilling; when the store closes, it unregisters. Map
 * access goes through getBandAcquisitionMap, which throws when no map exists, so callers check
 * doesBandAcquisitionMapExist first.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractPeriodicInternalPacketSource;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

public abstract class AbstractBandObservingPacketSource extends AbstractPeriodicInternalPacketSource implements DynamicBandObserver {

    private boolean m_backfilling;

	public AbstractBandObservingPacketSource() {
	}

    public AbstractBandObservingPacketSource(InstrumentId id) {
        super(id);
    }

	@Override
    public void storeOpenedEvent(ProgressMonitor monitor) {
        super.storeOpenedEvent(monitor);
	    if (doesBandAcquisitionMapExist()) {
            // True only while addObserverAndBackFill replays existing bands, which lets subclasses
            // tell replayed bands from newly added ones, for instance to skip per-band logging.
            m_backfilling = true;
            if (Log.isDebug()) {
	            Log.debug(this, 1, "Creating channel servers for all existing bands in Store " + getBandId());
	        }
	        getBandAcquisitionMap().addObserverAndBackFill(this, monitor);
            m_backfilling = false;
	    }
	    // Marks the monitor done for this source unless the backfill already completed it.
	    if (!monitor.isComplete()) {
            monitor.setDone(this);
        }
    }

    protected boolean isBackfilling() {
        return m_backfilling;
    }

    @Override
    public void storeClosedEvent() {
        super.storeClosedEvent();
        if (doesBandAcquisitionMapExist()) {
            getBandAcquisitionMap().removeObserver(this);
        }
    }

    boolean doesBandAcquisitionMapExist() {
        return StoreAcquisitionFinder.get().getBandAcquisitionMap() != null;
    }

    /**
     * Throws IllegalArgumentException rather than returning null when the store has no band map.
     */
    public BandAcquisitionMap getBandAcquisitionMap() {
        BandAcquisitionMap bandAcquisitionMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
        if (bandAcquisitionMap  == null) {
            throw new IllegalArgumentException("BandAcquisitionMap must not be null!");
        }
        else {
        	return bandAcquisitionMap;
        }
    }
}
