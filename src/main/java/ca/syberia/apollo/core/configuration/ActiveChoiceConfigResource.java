package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * A distinct ConfigResource type for active choices; every constructor argument is passed
 * unchanged to ConfigResource.
 */
public class ActiveChoiceConfigResource extends ConfigResource {




	/**
	 * Create an active choice resource
	 *
	 * @param id the instrument id that owns this resource
	 * @param resourceUri the full uri of the resource
	 * @param type the type of the resource
	 * @param valueLiteral true if the default value is to be a literal
	 */
	public ActiveChoiceConfigResource(InstrumentId id, NmxField resourceUri, NmxField type, boolean valueLiteral) {
		super(id, resourceUri, type, valueLiteral);

	}

}
