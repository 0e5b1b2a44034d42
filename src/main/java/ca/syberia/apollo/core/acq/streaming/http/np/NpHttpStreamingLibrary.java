/*
 * Defines the resource library for NP HTTP streaming. Its resource name and type come from
 * predefined streaming tokens with this library's suffix appended. The library supplies a template
 * owner for the library table, and that owner supplies a template creator for table entries. The
 * same label is shared by the library and its template owner.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.udp.DataStreamingLibrary;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class NpHttpStreamingLibrary
    extends AbstractResourceLibrary<ResourceOwnerFactoryApollo>
    implements DataStreamingLibrary
{
    /**
     * Public, so other code can recognise resources of this library's type.
     */
    public static final NmxField LIBRARY_TYPE =
            NpHttpStreamingTemplateCreator.addSuffix(PredefinedTokens.NMX_TYPE_STREAMINGDATALIBRARY);


    static final NmxField LABEL = NmxString.getLiteral("NP HTTP Streaming");


    /**
     * The constructor is private, so this is the only way to get an instance, and it guarantees
     * init runs before the library is used.
     */
    public static NpHttpStreamingLibrary create(ResourceOwnerFactoryApollo factory)
    {
        NpHttpStreamingLibrary impl = new NpHttpStreamingLibrary();
        impl.init(true, factory);
        return impl;
    }


    private NpHttpStreamingLibrary()
    {
        this(NpHttpStreamingTemplateCreator.addSuffix(PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY), LIBRARY_TYPE, new Label(LABEL));
    }


    /**
     * Protected, so a subclass can supply its own name, type and label while keeping the rest.
     */
    protected NpHttpStreamingLibrary(NmxField resourceName, NmxField type, Label label)
    {
        super(resourceName, type, -1, label);
    }


    @Override
    protected AbstractTemplateOwner<ResourceOwnerFactoryApollo> createTemplateOwner(ResourceOwnerFactoryApollo factory)
    {
        // Called with the factory given to init, which supplies the owner for the library's table.
        return new NpHttpStreamingTemplateOwner(factory);
    }


    /**
     * A non-static inner class, so each owner is tied to the library instance that created it.
     */
    private class NpHttpStreamingTemplateOwner
        extends JavaDefinedTemplateOwner<ResourceOwnerFactoryApollo>
    {

        NpHttpStreamingTemplateOwner(ResourceOwnerFactoryApollo factory)
        {
            super(NpHttpStreamingTemplateCreator.addSuffix(PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY_TABLE),
                    new Label(LABEL),
                    NpHttpStreamingTemplateCreator.addSuffix(PredefinedTokens.NMX_TYPE_STREAMING), -1);
            // Initialised in the constructor, because the owner is only built through
            // createTemplateOwner.
            init(true, factory);
        }


        @Override
        protected ResourceOwnerLocal<ResourceOwnerFactoryApollo>
                createTemplateCreator(ResourceOwnerFactoryApollo factory)
        {
            return NpHttpStreamingTemplateCreator.create(
                    NpHttpStreamingTemplateCreator.addSuffix(PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY_TABLE_ENTRY),
                    factory);
        }

    }

}
