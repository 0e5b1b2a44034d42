/*
 * Rebuilds the binder's channel index, with or without a progress monitor, and returns the result;
 * a failure is reported as an exception.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public interface BinderChannelIndexUpdater extends BinderChannelIndexOwner {

	BinderChannelIndex updateIndex(ProgressMonitor pm) throws BinderChannelIndexUpdaterException, IOException;

	BinderChannelIndex updateIndex() throws BinderChannelIndexUpdaterException, IOException;
}
