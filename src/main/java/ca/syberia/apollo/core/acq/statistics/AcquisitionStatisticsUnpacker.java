/*
 * Turns a statistics packet and its metadata packet into a sorted array of AcquisitionStatistic
 * entries. The metadata packet's single RDF payload is loaded into a read-only model. Each triple
 * in the statistics packet's payloads is then read as a resource (the subject) and its value (the
 * object). The model supplies the resource's units, its label, and the labels of up to three
 * ancestors found by following parent links, with an empty string for any level that is missing.
 * Warnings are always logged; other messages are logged only when logging is verbose.
 */
package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AcquisitionStatisticsUnpacker {
    private static final String CLASSNAME = Log.getSimpleName(AcquisitionStatisticsUnpacker.class);

    private AcquisitionStatisticsUnpacker(){}
    
    /**
     * Returns null when either packet is null or the metadata cannot be loaded, while a statistics
     * packet with no triples yields an empty array. Every payload is cast to BinaryRdfPayloadTwo,
     * so a payload of another type throws ClassCastException.
     */
    public static AcquisitionStatistic[] unpackPacket(NPPacket packet, NPPacket metaPacket){

        if ((packet == null)  || (metaPacket == null)) {
            logIt(Log.VERBOSE,0,"No statistics packets in Store");
            return null;
        }
        NmxRdfModelReadOnly meta = unpackMetadata(metaPacket);

        if (meta == null) {
            return null;
        }
        List<AcquisitionStatistic> list = new ArrayList<AcquisitionStatistic>();
        List<Payload> pl = packet.getPayloads();
        for (Payload rawPayload : pl) {
            BinaryRdfPayloadTwo payload = (BinaryRdfPayloadTwo)rawPayload;
            for(Triple triple:payload.getTriples()) {
                NmxField resource = triple.getSubjectField();
                NmxField value = triple.getObjectField();
                NmxField units = getUnits(resource,meta);

                String dataItemLabel = getLabelOfResource(resource,meta);

                // Each ancestor is looked up from the level below it. A level with no parent
                // leaves its label as an empty string and logs a warning.
                NmxField resourceParent = getParentOfResource(resource,meta);
                String dataTypeStatisticsLabel = "";
                if(resourceParent!= null) {
                 dataTypeStatisticsLabel = getLabelOfResource(resourceParent, meta);
                }
                NmxField grandParent = getParentOfResource(resourceParent,meta);
                String dataSourceStatisticsLabel = "";
                if(grandParent!= null) {
                dataSourceStatisticsLabel=getLabelOfResource(getParentOfResource(resourceParent,meta),meta);
                }
                NmxField matriarch = getParentOfResource(grandParent,meta);
                String acquisitionStatisticsLabel = "";
                if(matriarch!= null) {
                 acquisitionStatisticsLabel = getLabelOfResource(matriarch,meta);
                }

                AcquisitionStatistic statistic = new AcquisitionStatistic(acquisitionStatisticsLabel,
                  dataSourceStatisticsLabel,
                  dataTypeStatisticsLabel,
                  dataItemLabel,
                  units,
                  value);

                list.add(statistic);
            }
        }

        // The returned order is whatever AcquisitionStatistic's natural ordering defines.
        Collections.sort(list);
        AcquisitionStatistic[] statistics = new AcquisitionStatistic[list.size()];

        for (int i = 0; i < statistics.length; i++) {
            statistics[i] = list.get(i);
        }
        return statistics;
    }

    private static String getLabelOfResource(NmxField resource, NmxRdfModelReadOnly meta ) {

        NmxField label = meta.getLabelField(resource);
        if(label != null){
        return label.toString();
        }
        else {
            return "";
        }
    }

    /**
     * When the model lists several parents, only the first one yielded by its iteration is used.
     * With none, a warning naming the resource (or "Null Resource") is logged and null is
     * returned.
     */
    private static NmxField getParentOfResource(NmxField resource, NmxRdfModelReadOnly meta ) {

        for (NmxField field : meta.getParents(resource)) {
            return field;
        }
        String resourceInfo = "Null Resource";
        if(resource != null) {
            resourceInfo = resource.toString();
        }
        logIt(Log.WARNING, 3, "Failed to retrieve parent for resource ", resourceInfo);
        return null;
    }

    /**
     * Units are the object of the resource's units triple. If the model holds more than one units
     * value, a warning is logged and null is returned rather than picking one.
     */
    private static NmxField getUnits(NmxField resource, NmxRdfModelReadOnly meta ) {

        try {
            return meta.getObjectWithSubjectPredicate(resource,PredefinedTokens.NMX_TERMS_UNITS);
        } catch (MultipleValuesException e) {
            logIt(Log.WARNING, 3, "Failed to retrieve parent for resource ", resource.toString());
        }
        return null;
    }

    /**
     * Only a metadata packet with exactly one payload is accepted. Zero payloads log two warnings,
     * more than one logs only the second, and both cases return null. The single payload must be
     * an RDFPayload, and its model is loaded as an Nmx model through RdfModelFactory.
     */
    private static NmxRdfModelReadOnly unpackMetadata(NPPacket metaPacket) {

        List<Payload> payloads = metaPacket.getPayloads();
        if (payloads.isEmpty()) {
            logIt(Log.WARNING, 5, "No metadata payloads in statistics metadata.");
        }
        RDFPayload metaPayload = null;
        if(payloads.size() == 1) {
            metaPayload = (RDFPayload) payloads.get(0);
        }
        if (metaPayload == null) {
            logIt(Log.WARNING, 4, "No metadata for acquisition statistics.");
            return null;
        }
        return RdfModelFactory.loadNmxRdfModel((RdfModelReadOnly) metaPayload.getRdfModel());
    }

    /**
     * Message parts are joined with no separators, so callers must supply their own spacing. The
     * number is passed through to Log.report together with the class's simple name.
     */
    private static void  logIt(int level,int number, String ... message) {
        if(level == Log.WARNING || Log.isVerbose()) {
           StringBuilder sb = new StringBuilder(); 
           for(String element: message){
               sb.append(element);
           }
            Log.report(CLASSNAME,number,level, sb.toString());
        }
    }

}
