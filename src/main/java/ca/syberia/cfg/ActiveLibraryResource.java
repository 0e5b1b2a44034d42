package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.List;

public class ActiveLibraryResource extends ConfigResource {

    private final ResourceOwner m_realResourceOwner;

    public ActiveLibraryResource( ResourceOwner proxy, NmxField relativeUri, NmxField type, Label label ) {
        super( relativeUri, type, false, label );

        m_realResourceOwner = proxy;
    }

    public void verify() throws ValidationException {
        super.verify();
    }

    /**
     * The real resource owner is validated only after this resource's own accept succeeds.
     */
    public boolean accept( List messages ) throws ValidationException {
        // Save the current ProxyUri value of this property
        // in case the accept of the real resource owner fails below.
        NmxField currentValue = getValue();

        // first validate our selves ...
        boolean result = super.accept( messages );
        if ( result ) {
            // then validate our underlying resource ...
            result &= m_realResourceOwner.accept( messages );

            if ( !result ) {
                // If the accept of the real resource owner fails then
                // revert the ProxyUri of this property to the previous value.
                // This prevents an erroneous new ProxyUri value from being
                // stored that would cause the next page load to fail.
                setValueIfValid( currentValue );
            }
        }
        return result;
    }
}
