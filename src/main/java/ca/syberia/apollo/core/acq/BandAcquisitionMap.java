/*
 * Contract for tracking the bands being acquired. It maps a BandId to an index, holds per-band
 * gap-filling start-time trackers, and supports removing single bands or clearing all. It also
 * registers DynamicBandObserver instances, optionally back-filling them while reporting to a
 * ProgressMonitor.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.GapFillingStartTimeTracker;
import ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver;
import ca.syberia.field.BandId;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Set;

public interface BandAcquisitionMap {

	public int getBandIndex(BandId bandId);

	public GapFillingStartTimeTracker getGapFillingStartTimeTracker(BandId bandId, boolean create);

	public boolean bandExists(BandId bandId);

	public void removeObserver(DynamicBandObserver observer);

	public void addObserver(DynamicBandObserver observer);

	public void addObserverAndBackFill(DynamicBandObserver observer, ProgressMonitor monitor);

	public void backFillsObservers(DynamicBandObserver observer, ProgressMonitor monitor);

	public boolean hasObservers();

	public void clearMap();

	public void removeBand(BandId bandId);

	public Set<BandId> getBands(ProgressMonitor monitor);

	public int size();

}
