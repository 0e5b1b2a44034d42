package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Sizable;

import java.util.Collection;
import java.util.List;

/**
 * NP packet. The header-level values (version, size, sequence numbers, time, location, band ID)
 * are exposed here alongside payloads, tokens and extension headers.
 */
public interface NPPacket extends Packet, NmxPacket, Sizable {
    BandId getBandId();
    boolean isRetx();
    boolean isCalibrating();
    List<Payload> getPayloads();
    TriplesBundle getTriples();

    /**
     * Token dictionary used by headers to resolve token-coded data sources.
     */
    TokenDictionary getTokens();

    NpHeader getNpHeader();

    /**
     * The header, which is an NP header.
     */
    NpHeader getHeader();
    PacketRange getPacketRange();
    boolean isContiguous();

   int getVersion();
   int getSize();
   int getSeqNo();
   void setSeqNo(int newSeqNo);
   int getMetaSeqNo();
   long getTime();
   long getEndTime();
   void addPayload(Payload payload);
   TimeRange getTimeRange();
   void setMetaPacket(NPPacket metaPacket);
   MapLocation getLocation();
   List getPayloadsByType(NmxField type);
   NPPacket createPacket(NPPacket fakeSnp);
   /**
    * Reuses this packet object for new bytes; offsetPayloadHint is passed through to the
    * implementation.
    */
   NPPacket resetToSimilarPacket(ByteArray guts, int offsetPayloadHint);

   List<NmxField> getPayloadNames();
   List getPayloadsByName(NmxField name);
   List getExtHeaders();

   void addExtHeader(ExtensionHeader extHdr);
   void validate() throws NPException;

   /**
    * Marks the packet as retransmitted (or not), in its header.
    */
   void setRetx(boolean flag);

   /**
    * The data source named in the header.
    */
   InstrumentId getDataSource();

   /**
    * Where the packet was recorded, from the header location.
    */
   Position getPosition();

   /**
    * The triples of the packet's RDF payloads and of its meta packet, duplicates kept.
    */
   Collection<Triple> getTriplesCollection();

   /**
    * Adds the packet's triples (as getTriples gives them) to the given model and returns it.
    */
   RdfModel getTriples(RdfModel model);
}
