/*
 * Supplies a template whose base type and index are fixed at construction and whose parts come
 * from a template-creator resource owner, created on first use by the subclass. The template reads
 * RDF through this owner's getCachedRdf(). When fresh RDF or view RDF is written, the creator's
 * RDF or view is written too and linked as this owner's template. Child resources are written in
 * URI order. The entry limits, -1 for the maximum and 0 for the minimum by default, go into the
 * fresh RDF.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class TemplateOwnerLocal extends TemplateOwner
{
	/**
	 * Package-visible together with the index below; the anonymous template reads both through the
	 * outer instance.
	 */
	final NmxField m_templateBaseType;

	final int m_templateBaseTypeIndex;

	private int m_maxEntries = -1;
	
	private int m_minEntries = 0;

	/**
	 * Created on first use by getTemplateCreator(), so createTemplate() and both RDF writers share
	 * one creator.
	 */
	private ResourceOwner m_templateCreator;

	protected TemplateOwnerLocal(NmxField relativeUri, Label label,
			NmxField templateBaseType, int templateBaseTypeIndex)
	{
		super(relativeUri, label);
		m_templateBaseType = templateBaseType;
		m_templateBaseTypeIndex = templateBaseTypeIndex;
	}

	public ResourceOwner getTemplateCreator()
	{
		if (m_templateCreator == null)
			m_templateCreator = createTemplateCreator();
		return m_templateCreator;
	}

	protected abstract ResourceOwnerLocal createTemplateCreator();


	protected Template createTemplate()
	{
		RdfGetter rdfGetter = new RdfGetter()
		{
			// getCachedRdf() is called on each request, so the template holds no ResourceInfo of
			// its own.
			public ResourceInfo getRdf()
			{
				return TemplateOwnerLocal.this.getCachedRdf();
			}
		};

		// The creator's URI is read here, so building the template also builds the creator.
		return new AbstractTemplate(getInstrumentId(), rdfGetter,
				getTemplateCreator().getUri())
		{
			public NmxField getBaseType()
			{
				return TemplateOwnerLocal.this.m_templateBaseType;
			}

			public int getBaseTypeIndex()
			{
				return TemplateOwnerLocal.this.m_templateBaseTypeIndex;
			}
		};
	}

	/*
	 * @see ca.syberia.cfg.ResourceOwnerLocal#addMyFreshRdf(ca.syberia.cfg.ResourceInfo)
	 */
	protected void addMyFreshRdf(ResourceInfo rdf)
	{
		super.addMyFreshRdf(rdf);
		//need to add the template creator resource and its view
		ResourceOwner template = getTemplateCreator();
		rdf.addTemplate(getUri(), template.getUri());

		// A failure while writing the creator's RDF is only logged, so the entry limits below are
		// still written.
		try
        {
            template.addRdf(rdf, null);
        }
        catch (Exception e)
        {
            Log.error(this, 101, "Could not add template RDF");
        }
		rdf.setMaxEntries(getUri(), getMaxEntries());
		rdf.setMinEntries(getUri(), getMinEntries());
	}


	/*
	 * @see ca.syberia.cfg.ResourceOwnerLocal#addResourcesFreshRdf(ca.syberia.cfg.ResourceInfo,
	 *      java.util.Collection)
	 */
	protected void addResourcesFreshRdf(ResourceInfo result, Collection resources)
	{
		// A copy is sorted by URI so children are written in a stable order; the caller's
		// collection stays unsorted.
		List sortedResources = new ArrayList(resources);
		Collections.sort(sortedResources, new ResourceComparator());
		super.addResourcesFreshRdf(result, sortedResources);
	}

	/*
	 * @see ca.syberia.cfg.ResourceOwnerLocal#addResourcesViewRdf(ca.syberia.cfg.ResourceInfo,
	 *      ca.syberia.cfg.ViewGuru, ca.syberia.field.NmxField,
	 *      java.util.Collection)
	 */
	protected void addResourcesViewRdf(ResourceInfo rdf, ViewGuru viewGuru,
			NmxField myViewUri, Collection resources)
	{
		List sortedResources = new ArrayList(resources);
		Collections.sort(sortedResources, new ResourceComparator());
		super.addResourcesViewRdf(rdf, viewGuru, myViewUri, sortedResources);
	}

	/*
	 * @see ca.syberia.cfg.ViewOwner#addViewRdf(ca.syberia.cfg.ResourceInfo,
	 *      ca.syberia.cfg.ViewGuru, ca.syberia.field.NmxField)
	 */
	public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru,
			NmxField defaultParentView)
	{
		//add the template creator's view first
		getTemplateCreator().addViewRdf(rdf, viewGuru, null);
		// The creator's view URI is linked as the template of this owner's view before the parent
		// writes this owner's own view.
		rdf.addTemplate(getViewUri(), getTemplateCreator().getViewUri());
		super.addViewRdf(rdf, viewGuru, defaultParentView);
	}

	static class ResourceComparator implements Comparator
	{

		/*
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2)
		{
			// Uses the URIs' own compareTo, and every element must be a Resource or the cast
			// fails.
			return ((Resource) o1).getUri().compareTo(((Resource) o2).getUri());
		}
	}

	public void setMaxEntries(int maxEntries)
	{
		// Takes effect only when addMyFreshRdf() next writes the limits.
		m_maxEntries  = maxEntries;
	}

	public int getMaxEntries()
	{
		return m_maxEntries;
	}
	
	public void setMinEntries(int min)
	{
		m_minEntries = min;
	}
	
	public int getMinEntries()
	{
		return m_minEntries;
	}
}
