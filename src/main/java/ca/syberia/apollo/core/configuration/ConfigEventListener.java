package ca.syberia.apollo.core.configuration;

/**
 * An interface for objects that listen to configuration application and committing events.
 */
public interface ConfigEventListener
{
	/**
	 * Indicates that the configuration was just applied.
	 */
	void configApplyEvent();

	/**
	 * Indicates that the configuration was just committed.
	 */
	void configCommitEvent();
}
