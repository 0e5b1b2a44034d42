/*
 * Builds the metadata packet that describes how alert data is laid out. The constructor hands the
 * sequence numbers, time, local position and the alert-meta band of the given data source to the
 * base packet, then fills one zipped metadata payload. That payload is a tree of resources rooted
 * at a blank token. The root carries the instrument type, and a chain of part-of links runs
 * controller, processor, application and alert. The alert band's payload is tied to the alert
 * node, and each alert kind (power-up, power-down, data gap, config, error) hangs its own small
 * subtree below it.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.MyPosition;
import ca.syberia.packet.np.two.NpTwoPacket;
import ca.syberia.packet.payload.core.MetadataPayload;

/**
 * This is a meta-data NP packet used by all Alerts.
 */
public class AlertMetaNPPacket extends NpTwoPacket {

    /**
     * The meta band comes from the dataSource argument. The alert band linked inside addPayloads
     * is built from MyInstrumentId instead, so the two can name different instruments.
     */
    public AlertMetaNPPacket(int seqNo, int meta, long time, InstrumentId dataSource) {
        super(seqNo, meta, time, MyPosition.get(), BandId.get(dataSource, PredefinedTokens.BAND_ALERT_META), null);
        // Runs only after super(...) has set up the header, because the payload is built from
        // getHeader().
        addPayloads();
    }

    private void addPayloads() {
        // The payload shares this packet's header, and setZipped marks it for compressed encoding.
        MetadataPayload payload = new MetadataPayload(getHeader(), PredefinedTokens.PAYLOAD_META);
        payload.setZipped();

        // The blank token is the tree's root: the instrument type and the controller node are both
        // attached to it.
        NmxField root = TokenConstants.BLANK_TOKEN;
        payload.addType(root, MyInstrumentId.get().getInstrumentType());
        // Each call links a child resource to a parent with a type and a label. In the shown code
        // a parent is always added before its children.
        payload.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_CONTROLLER,
                PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_PPC,
                PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC);

        // The controller holds two children, the processor node above and this application node,
        // which in turn becomes the parent of the alert node.
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                PredefinedTokens.RESOURCE_CONTROLLER_APOLLO, PredefinedTokens.NMX_TYPE_APPLICATION,
                PredefinedTokens.LABEL_CONTROLLER_APOLLO);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_APOLLO,
                PredefinedTokens.RESOURCE_APOLLO_ALERT, PredefinedTokens.NMX_TYPE_ALERT,
                PredefinedTokens.LABEL_APOLLO_ALERT);
        // Binds the alert band (own instrument plus BAND_ALERT) and its payload type to the alert
        // resource, so packets on that band are described by this tree.
        payload.addBandPayload(PredefinedTokens.RESOURCE_APOLLO_ALERT,
                BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_ALERT), PredefinedTokens.PAYLOAD_ALERT);
        // Each helper below attaches its subtree under RESOURCE_APOLLO_ALERT, which was added just
        // above.
        addPowerUpMetadata(payload);
        addPowerDownMetadata(payload);
        addDataGapMetadata(payload);
        addConfigMetadata(payload);
        addErrorMetadata(payload);
        // The payload is attached to the packet only after every node has been added.
        addPayload(payload);

    }

    /**
     * Adds alert, then config node, then config state. ConfigAlert records its state in a triple
     * whose subject is RESOURCE_CONFIG_STATE, and it looks the state up by NMX_TYPE_CONFIG_STATE.
     */
    private void addConfigMetadata(MetadataPayload payload) {
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_CONFIG, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_CONFIG,
                PredefinedTokens.LABEL_APOLLO_ALERT_CONFIG);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_CONFIG,
                PredefinedTokens.RESOURCE_CONFIG_STATE, PredefinedTokens.NMX_TYPE_CONFIG_STATE,
                PredefinedTokens.LABEL_CONFIG_STATE);

    }

    /**
     * The data-gap info node is added as a group rather than a part. It carries five parts: band
     * id, start time, end time, first seq no and last seq no.
     */
    private void addDataGapMetadata(MetadataPayload payload) {

        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP,
                PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP);
        payload.addGroupOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_INFO, PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_INFO);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_BANDID,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID,
                PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_BANDID);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME,
                PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_STARTTIME);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME,
                PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_ENDTIME);
        // The FIRSTSEQNO and LASTSEQNO resources are paired with the STARTSEQNO and ENDSEQNO types
        // and labels.
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO,
                PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_STARTSEQNO);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_INFO,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO,
                PredefinedTokens.LABEL_APOLLO_ALERT_DATAGAP_ENDSEQNO);

    }

    /**
     * Power-down carries a single child, the reason.
     */
    private void addPowerDownMetadata(MetadataPayload payload) {

        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN,
                PredefinedTokens.LABEL_APOLLO_ALERT_POWERDOWN);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN_REASON,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON,
                PredefinedTokens.LABEL_APOLLO_ALERT_POWERDOWN_REASON);
    }

    /**
     * Power-up carries a single child, the mode.
     */
    private void addPowerUpMetadata(MetadataPayload payload) {

        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP,
                PredefinedTokens.LABEL_APOLLO_ALERT_POWERUP);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP_MODE,
                PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP_MODE, PredefinedTokens.LABEL_APOLLO_ALERT_POWERUP_MODE);

    }

    /**
     * Obsolete!
     */
    @Deprecated
    private void addErrorMetadata(MetadataPayload payload) {

        // Adds only the error node, with no children.
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_APOLLO_ALERT,
                PredefinedTokens.RESOURCE_APOLLO_ALERT_ERROR, PredefinedTokens.NMX_TYPE_APOLLO_ALERT_ERROR,
                PredefinedTokens.LABEL_APOLLO_ALERT_ERROR);

    }
}
