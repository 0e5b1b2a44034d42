/*
 * Network receiver resource helper for one instrument id and entry whose type is the UDP receiver
 * token. Instances come only from create, which runs init after construction.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.receiver.resourcehelper.AbstractNetworkReceiverResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public class UdpReceiverResourceHelper extends AbstractNetworkReceiverResourceHelper {

    public static UdpReceiverResourceHelper create(InstrumentId instrumentId, NmxField entry) {
        UdpReceiverResourceHelper helper = new UdpReceiverResourceHelper(instrumentId, entry);
        helper.init();
        return helper;
    }

    private UdpReceiverResourceHelper(InstrumentId id, NmxField entry) {
        super(id, entry);
    }

    @Override
    public NmxField getType() {
        // UdpReceiverServiceFactoryImpl compares this exact token instance before it builds a
        // service from the helper.
        return PredefinedTokens.NMX_TYPE_UDP_RECEIVER;
    }
}
