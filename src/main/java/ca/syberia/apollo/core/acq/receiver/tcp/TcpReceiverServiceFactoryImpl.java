/*
 * Selects the TCP receiver implementation from the resource's raw data type. Only BINEX data is
 * supported.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.acq.tcp.binex.BinexTcpDataReceiverService;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Log;

public class TcpReceiverServiceFactoryImpl implements TcpReceiverServiceFactory<RawTcpReceiverResourceHelper> {
    @Override
    public TcpReceiverService create(RawTcpReceiverResourceHelper entry) {
        NmxField rawDataType = entry.getResourceRawDataType();
        // The comparison is by reference, so the type must be the PredefinedTokens instance
        // itself.
        if (rawDataType == PredefinedTokens.NMX_BINEX_DATA) {
            return new BinexTcpDataReceiverService(entry);
        } else {
            Log.error(this, 1, "Could not create TCP receiver service -- only BINEX is supported, not " + rawDataType);
            // Any other type is logged as an error and yields null, so callers must check the
            // result.
            return null;
        }
    }
}
