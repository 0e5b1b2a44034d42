/*
 * Receives text lines, such as the messages produced while validating records.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

public interface BinderChannelIndexReporter {
	void report(String line);
}
