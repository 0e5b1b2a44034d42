package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.field.NmxField;

/**
 * A basic resource template that contains a resource type.
 */
public interface ResourceHelper {
	/**
	 * Type token that identifies this resource.
	 */
	public NmxField getType();
}
