/*
 * Builds a TcpReceiverService from a network receiver resource helper of type S.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;

public interface TcpReceiverServiceFactory<S extends NetworkReceiverResourceHelper> {
    TcpReceiverService create(S resourceHelper);
}
