package ca.syberia.apollo.workstation.store.registry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A network store is given by "address[:port]"; an expression that names no usable store is
 * refused with IllegalArgumentException, so that the store list skips it.
 */
public class NetworkStoreSpecificationTest
{
    @Test
    public void anAddressWithAColonButNoPortIsRefusedAsAnIllegalArgument()
    {
        assertEquals("127.0.0.1:8080", NetworkStoreSpecification.createEndpoint("127.0.0.1:8080").toString());
        try
        {
            NetworkStoreSpecification.createEndpoint("127.0.0.1:");
        }
        catch (IllegalArgumentException refused)
        {
            return;
        }
        throw new AssertionError("accepted 127.0.0.1:");
    }
}
