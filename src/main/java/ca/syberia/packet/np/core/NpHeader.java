/*
 * Describes an NP header whose fields can be read lazily from a byte array and changed through
 * setters. Band IDs can be fetched directly or through a known structure. The interface also
 * covers extension headers and the retransmitted and calibrating flags.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.util.ByteArray;

import java.util.List;

/**
 * Generic representation of a header for NP.
 */
public interface NpHeader extends NmxHeader {
    // getter methods

    NpStructure getStructure(NpStructure previousStructure);

    /**
     * Rebinds the header to another packet's bytes and clears the cached fields.
     */
    void reset(NPPacket packet, ByteArray guts);

    int getVersion();
    int getMetaSeqNo();
    MapLocation getLocation();
    BandId getBandId(NpStructure knownStructure);

    BandId getBandId();

    int getExtHdrBlkSize();
    List getExtHeaders();

    // setters

    void setSeqNo(int seqNo);
    void setTime(long time);
    void setMetaSeqNo(int metaSeqNo);
    /**
     * A true result means the band ID was stored directly or the byte array was dropped.
     */
    boolean setBandId(BandId bandId);
    void setLocation(MapLocation location);

    boolean setDataSource(InstrumentId meta);
    boolean setBandName(NmxField bandName); // returns true if the byte array was reset

    boolean addExtHeader(ExtensionHeader extHdr);

    NPPacket getPacket();

    boolean isRetx();
    void setRetx(boolean flag);

    boolean isCalibrating();
    void setCalibrating(boolean flag);

    BandId getMetaBandId();
}
