package ca.syberia.cfg;

import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * ValidValuesList is a convenience class to
 * reduce code
 *
 */
public class ValidValuesList
	extends Resource
{
   	/**
   	 * Items are stored as strings without duplicates, in insertion order.
   	 */
   	private Collection m_listItems;
   	private Collection  m_proposedListItems = null;

   	public ValidValuesList(String validatorResourceUri)
    {
       super(validatorResourceUri);

       m_listItems = new ArrayList();
       // New lists are read-only, so validate rejects any proposal until this is changed.
       super.setisChangeable(false);
    }

	/**
	 * Add a value to this valid values list
	 *
	 * @param value The value to add
	 */
	public void addValue(String value)
	{
		if (!m_listItems.contains(value))
				m_listItems.add(value);
	}

	/**
	 * Add a different resource's uri as a value
	 * to this list.
	 *
	 * @param resource Another resource
	 */
	public void addValue(Resource resource)
	{
		if (!m_listItems.contains(resource.getUri()))
			m_listItems.add(resource.getUri());
	}

	/**
	 * Is this a valid value?
	 *
	 * @param value The value to validate
	 */
	public boolean isValid(Object value)
	{
		// Matches by string form; a null value throws NullPointerException.
		return m_listItems.contains(value.toString());
	}

	/**
	 * Does nothing; the list is written out
	 * together with the resource it belongs to
	 */
	public void toRDF(ResourceInfo rdf)
	{
	}

	/**
	 * For populating an index and
	 * this valid values list
	 */
	public void toRDF(Resource targetResource, ResourceInfo rdf)
	{
		String resourceUri = targetResource.getUri();
		// Records the list's modifiability and links the target to the list. The items are then
		// written as valid values of the target resource, not of the list.
		rdf.setModifiable(getUri(), isChangeable());
		rdf.setValidValuesForResource(resourceUri, getUri());

		Iterator iter = m_listItems.iterator();
		while (iter.hasNext()) {
			rdf.initValidValueForResource(targetResource.getUri(), iter.next().toString());
		}
	}

	/**
	 * Valid values lists do not accept values
	 */
	public void setValue(String value)
		throws Exception
	{
		throw new Exception("Valid Values Resources do not accept values: "
							+ value);
	}

	/**
	 * Someone thinks they might want to change
	 * this list
	 *
	 * will get stored in proposed and stay there
	 * until its accepted or rejected
	 */
	public void proposeChanges(TurtleTriplesBundle changes)
	{
		// Proposed items are the rdf:li objects of this list's URI; a new proposal replaces the
		// previous one.
		m_proposedListItems = changes.
			getObjectsForSubjectAndPredicate(this.getUri(),
											 "http://www.w3.org/1999/02/22-rdf-syntax-ns#li");

	}

    protected void validate()
    	throws ValidationException
    {
    	if (!isChangeable()) {
    		throw new ValidationException("Can not modify read only valid values list: "
    									  + getUri());
    	}

		// Null means nothing was proposed, or the proposal was cleared.
		if (m_proposedListItems == null) {
			throw new ValidationException("Can not have null valid values list"
									      + getUri());
		}
    }

	/**
	 * Accept the proposed list
	 */
	public void acceptProposed()
	{
		// The proposed collection becomes the list as-is, without the duplicate check that
		// addValue applies. The proposal is not cleared here.
		m_listItems = m_proposedListItems;
	}

	/**
	 * Reject the proposed list
	 */
	public void clearProposed()
	{
		m_proposedListItems = null;
	}

	/**
	 * The list is a resource, not a literal value.
	 */
	public boolean isLiteral()
	{
		return false;
	}

}
