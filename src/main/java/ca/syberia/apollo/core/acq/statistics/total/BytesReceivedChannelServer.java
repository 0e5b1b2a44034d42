/*
 * Exposes the total bytes received, taken from a shared total acquisition statistics object, as a
 * channel measured in bytes. The constructor prefixes the parent field with the bytes-received
 * resource token to form the resource name. It passes the statistics and index to the totals base
 * class, which stores the statistics reference and supplies the payload name.
 */
package ca.syberia.apollo.core.acq.statistics.total;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class BytesReceivedChannelServer extends AbstractTotalAcquisitionStatisticsChannelServer {
    public BytesReceivedChannelServer(InstrumentId describedDataSource, AcquisitionStatistics currentStatistics, NmxField parentNmxField, int index) {
        super(describedDataSource, 
              NmxFieldFactory.makePrefixedField(parentNmxField, PredefinedTokens.RESOURCE_BYTES_RECEIVED),
              parentNmxField, currentStatistics, index);
    }
    
    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_TOTAL_BYTES_RECEIVED;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_BYTES_RECIEVED;
    }

    @Override
    public NmxField getValue() throws ChannelServerException {
        // The counter is read on each call, so this reports the running total that
        // incrementTotalBytesReceived builds up, or zero after clear.
        return NmxNumber.get(getAcquisitionStatistics().getTotalBytesReceived());
    }
    
    @Override
    public NmxField getUnits() {
        // The bytes unit applies to the raw long from getValue, which is wrapped with no scaling.
        return PredefinedTokens.NMX_UNIT_BYTES;
    }
}
