/*
 * Answers every configuration event by doing nothing.
 */
package ca.syberia.apollo.core.configuration;

public class NullConfigEventListener implements ConfigEventListener {

	public void storeOpenedEvent() {}
	public void configApplyEvent() {}
	public void configCommitEvent() {}
}
