package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.BandServerGatewayFactory;
import ca.syberia.field.BandId;

/**
 * Acquisition manager that resolves band server gateways by data source, so a newly seen band
 * reuses the gateway of known bands from the same source.
 */
public class SourcedAcquisitionManager extends AcquisitionManager {

    public SourcedAcquisitionManager(BandServerGatewayFactory factory, int defaultBandServerPort) {
        super(factory, new NpToNmxpPacketRetrieverFactory(), defaultBandServerPort);
    }

    /*
     * @see AcquisitionManager#getBandServerGateway(BandId)
     * 
     * Resolves the gateway per data source. If the band itself is known, its gateway is used.
     * Otherwise the gateway of another known band from the same data source is used, and null
     * is returned if those bands use different gateways.
     */
    @Override
    public BandServerGateway getBandServerGateway(BandId bandId) {
        BandServerGateway result = super.getBandServerGateway(bandId);
        if (null == result) { //we don't know this one yet, find an existing one that we know, abort if there is a conflict
            // If no known band shares the data source, result stays null.
            for (BandId newBand : getKnownBandIds()) { 
                if (newBand.getDataSource().equals(bandId.getDataSource())) {
                    if (result == null) {
                        result = super.getBandServerGateway(newBand);
                    } else if (super.getBandServerGateway(newBand) != result) { //abort this method
                        return null;
                    }
                }
            }
        }
        return result;
    }
}
