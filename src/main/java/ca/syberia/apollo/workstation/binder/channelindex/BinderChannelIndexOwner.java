/*
 * Access to a binder, its updater parameters and a way to clear the index.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.binder.api.Binder;

public interface BinderChannelIndexOwner {

	Binder getBinder();

	void setParameters(BinderChannelIndexUpdaterParameters parameters);

	BinderChannelIndexUpdaterParameters getParameters();

	void clearIndex();
}
