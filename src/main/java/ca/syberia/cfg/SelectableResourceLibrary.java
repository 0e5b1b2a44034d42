package ca.syberia.cfg;

import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.rdf.schema.Label;

/**
 * A SelectableResourceLibrary provides functionality for choosing an active
 * entry from among the templated entries.  Subclasses indicate the validator
 * used for the active entry.
 */
public abstract class SelectableResourceLibrary extends ResourceLibrary 
{	
	public static final NmxField TYPE_ACTIVECHOICE = ConfigSchema.TYPE_ACTIVECHOICE;

	private ConfigResource m_activeChoice;

	
	/**
	 * Constructor.  Passes parameters to the super.
	 * 
	 * @param uri
	 * @param type
	 * @param typeIndex
	 * @param label
	 */
	protected SelectableResourceLibrary(NmxField uri, NmxField type, int typeIndex, Label label)
	{
		super(uri, type, typeIndex, label);
	}

	
	/**
	 * Return the relative URI of the ConfigResource for specifying the active choice.
	 * This URI will be used to create a fully-qualified URI, so do no provide a
	 * namespace prefix for it.
	 * 
	 * @return the relative URI of the ConfigResource for specifying the active choice.
	 */
	protected abstract NmxField getActiveChoiceRelativeUri();

	protected abstract NmxField getActiveChoiceComment();

	/**
	 * Retrieves the Label for the active choice.
	 * 
	 * @return the Label for the active choice.
	 */
	protected abstract NmxField getActiveChoiceLabel();
	
	/**
	 * The sort order of the validator for the active choice.
	 * 
	 * @return the sort order for the active choice validator.
	 */
	protected abstract NmxField getActiveChoiceSortOrder();

	/** 
	 * Adds the active choice resource.
	 */
	protected final void addOtherResources()
	{
		// Final, so a subclass cannot leave out the active choice resource.
		addActiveChoice();
	}

	
	private void addActiveChoice()
	{
		// Validator, label and comment are all set before the resource is added to this owner.
		m_activeChoice = createActiveChoice();
		m_activeChoice.setValidator(getActiveChoiceValidator());
		m_activeChoice.setLabel(getActiveChoiceLabel());
		m_activeChoice.setComment(getActiveChoiceComment());
		addConfigurableResource(m_activeChoice);
	}
	
	/**
	 * Creates the ConfigResource used to select the active choice.
	 * @return the ConfigResource used to select the active choice.
	 */
	protected ConfigResource createActiveChoice()
	{
		// The active choice starts with the blank token as its value.
		return new ConfigResource(getActiveChoiceRelativeUri(), TYPE_ACTIVECHOICE, Token.BLANK_TOKEN, false, new Label(getActiveChoiceLabel()));
	}

	/**
	 * Retrieves a ValidValuesList for valid values of the active choice.  The ValidValuesList
	 * is created from the valid values for the locally-named members of the templated entries.
	 * 
	 * @return a ValidValuesList for valid values of the active choice.
	 */
	protected ValidValuesList getActiveChoiceValidator()
	{
		// The entries' validators are looked up under the key formed from the active choice
		// relative URI and the validator suffix. Extra choices are added next, and the sort order
		// is set last.
		ValidValuesList validator = getEntriesValidator(new MultiField(new NmxField[] {getActiveChoiceRelativeUri(), PredefinedTokens.SUFFIX_VALIDATOR}));
		addActiveChoices(validator);
		validator.setSortOrder(getActiveChoiceSortOrder());
		return validator;
	}
	
	/**
	 * Adds additional active choices to the specified validator.
	 * The validator has template entry values already registered to
	 * it.
	 * 
	 * @param validator the validator.
	 */
	protected void addActiveChoices(ValidValuesList validator)
	{}
	

	/**
	 * Subclasses can use this method to retrieve the ConfigResource
	 * of the active choice.
	 * 
	 * @return the active choice ConfigResource.
	 */
	protected ConfigResource getActiveChoiceResource()
	{
		return m_activeChoice;
	}

	protected NmxField getActiveChoice()
	{
		// Only valid after addOtherResources has run. Before that the field is null and this
		// throws NullPointerException.
		return m_activeChoice.getValue();
	}

	/**
	 * Attempt to delete an entry of this library.  Deletion is prevented if the
	 * entry is the active choice.
	 */
	public ConfigResponse deleteTemplatedEntry(NmxField entryToDelete)
	{
		// A null entry skips the active check and goes straight to the library's delete. The
		// current active value must not be null, because equals is called on it.
		if (entryToDelete != null && getActiveChoice().equals(entryToDelete))
		{
			return new ConfigResponse(ConfigResponse.ERROR, ConfigResponse.DELETE, getLabelString(), "Cannot delete currently active choice!");
		}
		else
			return super.deleteTemplatedEntry(entryToDelete);
	}
	
	

}
