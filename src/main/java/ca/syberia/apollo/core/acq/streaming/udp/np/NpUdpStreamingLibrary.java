/*
 * Registers NP UDP streaming as a resource library of the streaming-data-library type, labelled
 * "NP UDP Streaming". The base class calls createTemplateOwner to get an inner template owner.
 * That owner in turn supplies an NpUdpStreamingTemplateCreator named by the table-entry token.
 * Library, owner and creator thus form a three-level chain of configuration templates, each
 * initialised right after construction.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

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

public class NpUdpStreamingLibrary extends AbstractResourceLibrary<ResourceOwnerFactoryApollo>
        implements DataStreamingLibrary
{
    public static final NmxField LIBRARY_TYPE =
            PredefinedTokens.NMX_TYPE_STREAMINGDATALIBRARY;

    /**
     * Shared by the library and its inner template owner, so both show the same label.
     */
    static final NmxField LABEL = NmxString.getLiteral("NP UDP Streaming");
    
    /**
     * init must follow construction and the constructor is private, so outside callers obtain
     * instances only through here.
     */
    public static NpUdpStreamingLibrary create( final ResourceOwnerFactoryApollo factory )
    {
        final NpUdpStreamingLibrary impl = new NpUdpStreamingLibrary();
        impl.init(true, factory);

        return impl;
    }
    
    /**
     * Fixes the resource name, type and label; subclasses choose others through the protected
     * constructor.
     */
    private NpUdpStreamingLibrary()
    {
        this( PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY, LIBRARY_TYPE, new Label(LABEL) );
    }

    protected NpUdpStreamingLibrary( final NmxField resourceName, 
                                     final NmxField type,
                                     final Label label )
    {
        super(resourceName, type, -1, label);
    }
    

    @Override
    protected AbstractTemplateOwner<ResourceOwnerFactoryApollo> createTemplateOwner( final ResourceOwnerFactoryApollo factory)
    {
        return new NpUdpStreamingTemplateOwner(factory);
    }

    /**
     * An inner, non-static class, so each owner belongs to a library instance; it runs its own
     * init in the constructor and is ready as soon as createTemplateOwner returns it.
     */
    private class NpUdpStreamingTemplateOwner extends JavaDefinedTemplateOwner<ResourceOwnerFactoryApollo>
    {
        NpUdpStreamingTemplateOwner( final ResourceOwnerFactoryApollo factory )
        {

            super(PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY_TABLE, 
                  new Label(LABEL), 
                  PredefinedTokens.NMX_TYPE_STREAMING, -1);
            init(true, factory);
        }


        /**
         * Templates made by this owner use the table-entry token as their URI, not the creator's
         * default streaming-data token.
         */
        @Override
        protected ResourceOwnerLocal<ResourceOwnerFactoryApollo> createTemplateCreator(final ResourceOwnerFactoryApollo factory)
        {
            return NpUdpStreamingTemplateCreator.create(
                    PredefinedTokens.RESOURCE_STREAMINGDATALIBRARY_TABLE_ENTRY, factory );
        }
        
    }


}
