/*
 * Base for updaters that keep a binder's channel index current by resolving where and when channel
 * groups were available into binder records. The parameters decide whether a static or a dynamic
 * network resolver is built. The parameters, resolver and previous index are replaced or read
 * under one shared lock. An update asks the subclass's PositionTimeRangesSupplier for new
 * position-time ranges relative to the previous index, merges resolved records into an index the
 * supplier provides, and lets the supplier tidy it. The result is kept as the new previous index,
 * and callers receive a copy of it. initFromParameters or setParameters must run before updating,
 * because the previous index and the resolver start null.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.apollo.workstation.binder.channelindex.resolver.DynamicNetworkBinderRecordResolver;
import ca.syberia.apollo.workstation.binder.channelindex.resolver.StaticNetworkBinderRecordResolver;
import ca.syberia.binder.api.Binder;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

public abstract class AbstractBinderChannelIndexUpdater implements BinderChannelIndexUpdater {

	public static final String DEFAULT_PROGRESSMONITOR_NAME = "default_getBinderIndex";
	private final Binder m_binder;
	@GuardedBy("m_parametersLock")
	private volatile BinderRecordResolver m_resolver;
	private final Object m_parametersLock = new Object();
	@GuardedBy("m_parametersLock")
	private volatile BinderChannelIndexUpdaterParameters m_parameters;
	@GuardedBy("m_parametersLock")
	private BinderChannelIndex m_previousIndex;

	protected AbstractBinderChannelIndexUpdater(Binder binder) {
		m_binder = binder;
	}

	/**
	 * Lets callers synchronize on the same monitor the updater uses.
	 */
	public final Object getParametersLock() {
		return m_parametersLock;
	}

	protected abstract PositionAndAvailabilitySupplier initPositionAndAvailabilitySupplier(BinderChannelIndexUpdaterParameters parameters);

	protected abstract PositionTimeRangesSupplier createPositionTimeRangesSupplier() throws BinderChannelIndexUpdaterException;

	/**
	 * Replaces the parameters, the previous index and the resolver together under the lock, so an
	 * update never pairs a resolver with an index built from other parameters. The position source
	 * is created first, because the dynamic resolver takes it.
	 */
	protected final void initFromParameters(BinderChannelIndexUpdaterParameters parameters){
		synchronized (m_parametersLock){
			m_parameters = parameters;
			m_previousIndex = new BinderChannelIndexImpl(parameters);
			PositionAndAvailabilitySupplier source = initPositionAndAvailabilitySupplier(parameters);
			BinderRecordResolver resolver = createResolver(parameters, source);
			m_resolver = resolver;
		}
	}

	private BinderRecordResolver createResolver(BinderChannelIndexUpdaterParameters parameters,
			PositionAndAvailabilitySupplier source) {
		BinderRecordResolver resolver;
		// Only the dynamic resolver receives the position source; both resolvers take the
		// tolerance in metres.
		if(parameters.isNetworkStatic()){
			resolver = createStaticNetworkResolver(getBinder(), parameters);
		}else{
			resolver = createNonStaticNetworkResolver(getBinder(), source, parameters);
		}
		return resolver;
	}

	private
			BinderRecordResolver createNonStaticNetworkResolver(Binder binder,
					PositionAndAvailabilitySupplier source,
					BinderChannelIndexUpdaterParameters parameters) {
		return new DynamicNetworkBinderRecordResolver(binder, source, parameters.getToleranceMetres());
	}

	private BinderRecordResolver createStaticNetworkResolver(Binder binder,
			BinderChannelIndexUpdaterParameters parameters) {
		return new StaticNetworkBinderRecordResolver(binder, parameters.getToleranceMetres());
	}



	@Override
	public final BinderChannelIndex updateIndex() throws BinderChannelIndexUpdaterException, IOException {
		return doUpdateIndex();
	}

	@Override
	public final BinderChannelIndex updateIndex(ProgressMonitor progress) throws BinderChannelIndexUpdaterException,IOException {
		return doUpdateIndex(progress);
	}

	protected final BinderChannelIndex doUpdateIndex() throws BinderChannelIndexUpdaterException, IOException {
		return doUpdateIndex(new ProgressMonitor(DEFAULT_PROGRESSMONITOR_NAME));
	}

	/**
	 * Progress is split 75 percent for collecting position ranges and 25 percent for merging. The
	 * whole update holds the parameters lock, so updates and parameter changes run one at a time.
	 */
	protected final BinderChannelIndex doUpdateIndex(ProgressMonitor progress) throws BinderChannelIndexUpdaterException,IOException {
		boolean abnormalTermination = false;
		final BinderChannelIndex index;
		try {
			synchronized (m_parametersLock) {
				final PositionTimeRangesSupplier source = createPositionTimeRangesSupplier();

				final Map<ChannelGroup, PositionTimeRangeList> positionTimesForKeys = source.getUpdatedPositionTimeRanges(new ProgressMonitor("Update Available Positions", progress, 75.0f), m_previousIndex);
				progress.setMessage("preparing to get binder records");
				progress.setPercentDone(this, 75);

				final BinderChannelIndex mergeIndex = source.getCurrentIndexToMergeInto(m_previousIndex);
				mapPositionTimesToRecordsAndMerge(positionTimesForKeys, mergeIndex, new ProgressMonitor("Merge Records", progress, 25.0f, false));

				// The cleaned index becomes the base that the next update compares against.
				m_previousIndex = source.cleanupIndexAfterMerge(mergeIndex);
				index = m_previousIndex.copy();
			}
		} catch (PositionTimeRangesException e) {
			// Position-range failures are wrapped; the other two exception types are rethrown
			// unchanged. Unchecked exceptions set no flag, so they end the monitor without the
			// abnormal message.
			abnormalTermination = true;
			throw new BinderChannelIndexUpdaterException("Error updating index", e);
		}catch (BinderChannelIndexUpdaterException e) {
			abnormalTermination = true;
			throw e;
		}catch (IOException e) {
			abnormalTermination = true;
			throw e;
		}
		finally {
			if(abnormalTermination){
				progress.setMessage("terminated abnormally");
			}
			// Marks progress done on every exit path.
			progress.setDone(this);
		}
		return index;
	}

	private void mapPositionTimesToRecordsAndMerge(final Map<ChannelGroup, PositionTimeRangeList> positionTimesForKeys, BinderChannelIndex copyIndex, ProgressMonitor progress) throws BinderChannelIndexUpdaterException, IOException, PositionTimeRangesException {
		try{
			final Set<Map.Entry<ChannelGroup, PositionTimeRangeList>> entrySet = positionTimesForKeys.entrySet();
			// Gives each channel group an equal, truncated share of the merge monitor: 3 groups
			// get 33 each, and 4 get 25. With no groups, the loop does not run.
			final int range = (int) (100./ (double) entrySet.size());
			// Threaded through every resolve call and replaced by what each call returns, so at
			// most one exception is reported to the binder, after all groups are merged.
			ChannelRecordNotFoundException unknownRecordException = null;
			for(Map.Entry<ChannelGroup, PositionTimeRangeList> positionTimeRangesForKey: entrySet){
				final ChannelGroup key = positionTimeRangesForKey.getKey();
				unknownRecordException = getResolver().resolveAllAndMerge(key,
						new ProgressMonitor("Merge records for " + key, progress, range, false),
						positionTimeRangesForKey.getValue(),
						unknownRecordException,
						copyIndex);
			}
			if(unknownRecordException != null){
				getBinder().reportError(unknownRecordException);
			}
		}finally{
			progress.setDone(this);
		}
	}

	@Override
	public void clearIndex() {
		synchronized (m_parametersLock) {
			m_previousIndex.clear();
		}
		// Runs after the lock is released.
		m_binder.update();
	}

	@Override
	public final Binder getBinder(){
		return m_binder;
	}

	protected final BinderRecordResolver getResolver() {
		return m_resolver;
	}

	protected final void setResolver(BinderRecordResolver resolver) {
		m_resolver = resolver;
	}

	@Override
	public void setParameters(BinderChannelIndexUpdaterParameters parameters) {
		// The lock is reentrant, so clearIndex can take it again here. On the first call there is
		// no previous index, so nothing is cleared.
		synchronized (m_parametersLock) {
			if(m_previousIndex != null){
				clearIndex();
			}
		}
		initFromParameters(parameters);
	}

	@Override
	public BinderChannelIndexUpdaterParameters getParameters() {
		return m_parameters;
	}
}
