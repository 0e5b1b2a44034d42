/*
 * Supplies the collected metadata packets as buffers, reporting progress through the given
 * monitor.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;

public interface MetadataGrabGateway
{
	String METADATA_PACKETS = "metadata";

	Collection<DataBuffer> getMetadataPacketsBuffer(ProgressMonitor monitor);
}
