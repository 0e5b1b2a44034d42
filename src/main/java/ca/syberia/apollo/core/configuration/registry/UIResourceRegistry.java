/*
 * Declares a read-only registry view that exposes only the UI resource owner.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.cfg.InstrumentResourceRegistry;

public interface UIResourceRegistry extends
        InstrumentResourceRegistry {

    ResourceOwnerUI getUiResourceOwner();
}
