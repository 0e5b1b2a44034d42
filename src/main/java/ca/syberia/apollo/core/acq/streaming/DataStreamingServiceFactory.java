/*
 * Builds a data streaming service from an instrument configuration and a keyspace URL field.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.NmxField;

public interface DataStreamingServiceFactory {

   DataStreamingService create(InstrumentConfigService config, NmxField keyspaceUrl);

}
