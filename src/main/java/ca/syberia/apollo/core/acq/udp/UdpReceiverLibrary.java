/*
 * Defines the resource library that groups UDP receiver templates under a fixed URI, type token
 * and label. An instance is built only through create, which constructs it and runs init with the
 * given factory before returning it. The library's createTemplateOwner override supplies an inner
 * template owner that uses the same label literal, initializes itself with the same factory, and
 * produces its templates through NpUdpReceiverTemplateCreator.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class UdpReceiverLibrary extends AbstractResourceLibrary<ResourceOwnerFactory> {
    public static final NmxField TYPE_UDP_RECEIVER_LIBRARY = PredefinedTokens.NMX_TYPE_UDP_RECEIVER_LIBRARY;
    public static final NmxField UDP_RECEIVER_RESOURCE_URI = PredefinedTokens.RESOURCE_UDP_RECEIVER_LIBRARY;
    public static final NmxField UDP_RECEIVER_RESOURCE_TABLE_URI = PredefinedTokens.RESOURCE_UDP_RECEIVER_LIBARY_TABLE;
    static final NmxField LABEL = NmxString.getLiteral("NP UDP Receiving");
    
    /**
     * The constructor is private, so this is the only way to obtain an instance, and init has
     * always run before the caller sees it.
     */
    public static UdpReceiverLibrary create(ResourceOwnerFactory factory) {
        UdpReceiverLibrary impl = new UdpReceiverLibrary();

        impl.init(true, factory);
        return impl;
    }
    
    private UdpReceiverLibrary() {
        super(UDP_RECEIVER_RESOURCE_URI, TYPE_UDP_RECEIVER_LIBRARY, -1, new Label(LABEL));
    }

    @Override
    protected UdpReceiverTemplateOwner createTemplateOwner(ResourceOwnerFactory factory) {
        return new UdpReceiverTemplateOwner(factory);
    }

    /**
     * Non-static inner class, so each owner belongs to an enclosing library; createTemplateOwner
     * supplies that enclosing instance implicitly.
     */
    protected class UdpReceiverTemplateOwner extends JavaDefinedTemplateOwner<ResourceOwnerFactory> {
        
        public UdpReceiverTemplateOwner(ResourceOwnerFactory factory) {
            super(UDP_RECEIVER_RESOURCE_TABLE_URI, new Label(LABEL),  PredefinedTokens.NMX_TYPE_UDP_RECEIVER, -1);
            // Runs init inside the constructor, right after the superclass is set up, so the owner
            // is ready as soon as it is returned.
            init(true, factory);
        }

        @Override
        protected ResourceOwnerLocal<ResourceOwnerFactory> createTemplateCreator(ResourceOwnerFactory factory) {
            return NpUdpReceiverTemplateCreator.create(factory);
        }
    }
}
