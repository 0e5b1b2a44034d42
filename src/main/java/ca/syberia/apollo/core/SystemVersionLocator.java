/*
 * Supplies the running system's Version to whoever holds the locator.
 */
package ca.syberia.apollo.core;

import ca.syberia.util.Version;

public interface SystemVersionLocator {
    Version getSystemVersion();
}
