/*
 * Builds an NpOne retransmission request as a small RDF model and returns it serialized as Turtle
 * text in a ByteArray. The message subject is made from the message resource, the requesting IP
 * and the current time in seconds. The triples give the request type, the band id, the sequence
 * range, the time range and the time the request was sent. The port is used only in the debug log.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.field.IntegerField;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.text.ParseException;

public class NpOneReTxSerializer implements ReTxSerializer {

    public ByteArray getRequestPacketBytes(DataRequest request, String ip, int port) {
        if (Log.isDebug()) Log.debug(this,777, "Requesting NpOne packets from " + ip + ':'+port+ " for <" + request + '>');
        // Only the IP goes into the message; the port appears only in the log line above.
        RdfModel rdf = getNpReTxRdf(request, ip);
        return new ByteArray(new TurtleWriter().write(rdf));
    }

    private RdfModel getNpReTxRdf(DataRequest request, String ip) {
        // One clock reading feeds both the seconds in the subject and the nanosecond sent-time, so
        // the two always agree.
        long millis = System.currentTimeMillis();
        long seconds = Time.millisToSeconds(millis);
        NmxField subject;
        try {
            // The subject is a multi-part field of message resource, parsed IP address and seconds
            // since the epoch.
            subject = MultiField.get(new NmxField[]{PredefinedTokens.RESOURCE_MESSAGE, IpAddressField.get(ip), IntegerField.get(seconds)});
        } catch (ParseException e) {
            Log.debug(this,5, "Invalid IP address: " + ip, e);
            // If the IP does not parse, the subject is built from a plain resource path of the
            // same three parts joined by slashes, so a bad IP is logged but still sent.
            subject = NmxFieldFactory.loadResource(PredefinedTokens.RESOURCE_MESSAGE.toString() +'/' + ip + '/' + seconds);
        }
        RdfModel msgRdf = RdfModelFactory.load(10);
        Triple triple = TripleFactory.triple(subject, PredefinedTokens.RDF_TYPE,
                PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST, false);
        msgRdf.addTriple(triple);

        // band id, always with a trailing slash
        triple = TripleFactory.triple(subject, PredefinedTokens.NMX_TERMS_BAND,
                getOldBandId(request),
                Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE);
        msgRdf.addTriple(triple);

        // Sequence numbers are written as decimal string literals.
        triple = TripleFactory.triple(subject, PredefinedTokens.NMX_DATA_START_SEQ_NO,
                NmxString.getLiteral(Integer.toString(request.getStartSeqNo())), true);
        msgRdf.addTriple(triple);

        triple = TripleFactory.triple(subject, PredefinedTokens.NMX_DATA_END_SEQ_NO,
                NmxString.getLiteral(Integer.toString(request.getEndSeqNo())), true);
        msgRdf.addTriple(triple);

        long startTime = request.getStartTime();
        long endTime = request.getEndTime();
        // no time range given: request everything
        if (startTime == -1L && endTime == -1L) {
            startTime = 0;
            endTime = Long.MAX_VALUE;
        }
        triple = TripleFactory.triple(subject, PredefinedTokens.NMX_DATA_START_TIME,
                NmxString.getLiteral(Long.toString(startTime)), true);
        msgRdf.addTriple(triple);

        triple = TripleFactory.triple(subject, PredefinedTokens.NMX_DATA_END_TIME,
                NmxString.getLiteral(Long.toString(endTime)), true);
        msgRdf.addTriple(triple);

        triple = TripleFactory.triple(subject, PredefinedTokens.NMX_DATA_TIME_REQUEST_SENT,
                NmxString.getLiteral(Long.toString(Time.millisToNanos(millis))), true);
        msgRdf.addTriple(triple);

        return msgRdf;
    }

    private NmxField getOldBandId(DataRequest request) {
        NmxField result = request.getBandId().toField();
        String string = result.toString();
        // Appends a slash only when missing: a band id of band/7 becomes band/7/, while band/7/ is
        // returned as is.
        if (string.charAt(string.length()-1) != '/') return NmxString.get(string + '/', true);
        return result;
    }

    public String getVersion() {
        return "NpOne";
    }
}
