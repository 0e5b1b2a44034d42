/*
 * Builds its template from a modelled resource reached through a subclass-supplied getter and
 * model URI. When it writes its fresh RDF, it names that model as its template and sets an
 * infinite maximum number of entries.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.List;

public abstract class TemplateOwnerProxy extends TemplateOwner
{

	public TemplateOwnerProxy(NmxField relativeUri, Label label)
	{
		super(relativeUri, label);
	}

	protected abstract NmxField getTemplateModelUri();

	protected abstract RdfGetter getProxiedResourceOwner();

	protected Template createTemplate()
	{
		return new ModelledResourceTemplate(getInstrumentId(), getProxiedResourceOwner(),
				getTemplateModelUri());
	}

	protected void addMyFreshRdf(ResourceInfo rdf)
	{
		super.addMyFreshRdf(rdf);
		rdf.addTemplate(getUri(), getTemplateModelUri());
		rdf.setMaxEntriesInfinite(getUri());
	}

	public void commit(List messages) throws CommitException
	{
		super.commit(messages);


	}


}
