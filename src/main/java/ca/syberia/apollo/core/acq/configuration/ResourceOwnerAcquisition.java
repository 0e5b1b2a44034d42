/*
 * Marks the acquisition resource owner group without adding members to ResourceOwner.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.cfg.ResourceOwner;

public interface ResourceOwnerAcquisition extends ResourceOwner
{
}
