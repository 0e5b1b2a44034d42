package ca.syberia.apollo.workstation.binder.channelindex.config;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.workstation.binder.channelindex.BackgroundBinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexObserver;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterFactory;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterParameters;
import ca.syberia.binder.api.Binder;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.util.function.UnaryOperator;

/**
 * The workstation's binder channel index: the binder records of the time-series channels of the
 * store registry's stores, updated in the background. It is made from the binder settings once
 * the binder is up, made again when they are applied, and its parameters follow the exhaustive
 * search, time resolution and range settings.
 */
public class BinderChannelIndexServiceImpl extends AbstractBinderChannelIndexService<BinderChannelIndexConfigurationReadOnlyImpl>
		implements BinderChannelIndexObserver {

	private BackgroundBinderChannelIndexUpdater m_updater;

	public BinderChannelIndexServiceImpl(BinderChannelIndexConfigurationReadOnlyImpl binderConfig) {
		super(binderConfig);
	}

	/**
	 * @return the index of the registry's stores, or null while no binder is enabled
	 */
	public synchronized BinderChannelIndexUpdater getBinderChannelIndexUpdater() {
		return m_updater;
	}

	@Override
	public void initialize() {
		super.initialize();
		createUpdater();
	}

	@Override
	protected void doHandleConfigApplyEvent() {
		createUpdater();
	}

	@Override
	protected void handleExhaustiveSearchChange(boolean exhaustiveSearch) {
		changeParameters(builder -> builder.setIsSearchExhaustive(exhaustiveSearch));
	}

	/**
	 * @param timeResolution in minutes, as the setting holds it
	 */
	@Override
	protected void handleTimeResolutionChange(double timeResolution) {
		changeParameters(builder -> builder.setTimeResolutionNanos((long) Time.minutesToNanos(timeResolution)));
	}

	/**
	 * @param range in metres, as the setting holds it
	 */
	@Override
	protected void handleRangeChange(double range) {
		changeParameters(builder -> builder.setToleranceMetres(range));
	}

	/**
	 * Gives the index its parameters with the one change; without an index there is nothing to
	 * change, and the next one is made from the settings.
	 */
	private void changeParameters(UnaryOperator<BinderChannelIndexUpdaterParameters.Builder> change) {
		BinderChannelIndexUpdater updater = getBinderChannelIndexUpdater();
		if (updater != null) {
			updater.setParameters(change.apply(BinderChannelIndexUpdaterParameters.copiedBuilder(updater.getParameters())).build());
		}
	}

	@Override
	public void binderIndexUpdated() {
		if (Log.isVerbose()) {
			Log.verbose(this, 2, "Binder channel index updated");
		}
	}

	/**
	 * Stops the index made from the earlier settings, and makes one of the registry's store
	 * specifications with the binder and parameters that the settings give now.
	 */
	private synchronized void createUpdater() {
		if (m_updater != null) {
			m_updater.stop();
			m_updater = null;
		}
		Binder binder = getBinder();
		if (binder != null) {
			BinderChannelIndexConfigurationReadOnlyImpl configuration = getBinderConfiguration();
			BinderChannelIndexUpdaterParameters parameters = BinderChannelIndexUpdaterParameters.defaultBuilder()
					.setIsSearchExhaustive(configuration.isExhaustiveSearch())
					.setTimeResolutionNanos(Time.minutesToNanos((long) configuration.getTimeResolution()))
					.setToleranceMetres(configuration.getRange())
					.build();
			m_updater = BinderChannelIndexUpdaterFactory.createBackgroundChannelIndexUpdater(
					BinderChannelIndexUpdaterFactory.createTimeSeriesBinderChannelIndexUpdater(binder, parameters,
							StoreRegistryFinder.get().getStoreSpecifications()), this);
		}
	}
}
