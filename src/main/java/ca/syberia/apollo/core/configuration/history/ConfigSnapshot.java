/*
 * Wraps a configuration data packet, and optionally its meta packet, as an immutable value. The
 * constructor reads the model, band, sequence number, extension headers, time and meta band and
 * sequence once from the data packet and keeps them in final fields. Equality uses the model, the
 * extension headers and the meta band with its sequence number. The hash uses only the meta pair,
 * so snapshots that compare equal get the same hash.
 */
package ca.syberia.apollo.core.configuration.history;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.util.Log;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class ConfigSnapshot {

	private final NPPacket m_dataPacket;
	/**
	 * May be null; neither equals nor hashCode reads it.
	 */
	private final NPPacket m_metaPacket;
	/**
	 * Built from the data packet's triples.
	 */
	private final ConfigurationRdfModel m_rdfModel;
	private final BandId m_bandId;
	/**
	 * Used by toString but not by equals, so two snapshots can be equal with different data
	 * sequence numbers.
	 */
	private final int m_seqNo;
	private final List<ExtensionHeader> m_extHeaders;
	private final BandId m_metaBandId;
	private final int m_metaSeqNo;
	/**
	 * Not part of equality or the hash.
	 */
	private final long m_time;

	/**
	 * Same as passing a null meta packet.
	 */
	public ConfigSnapshot(NPPacket dataPacket) {
		this(dataPacket, null);
	}
	
	/**
	 * The data packet is required; a null one throws IllegalArgumentException before any field is
	 * read. The meta packet may be null.
	 */
	public ConfigSnapshot(NPPacket dataPacket, NPPacket metaPacket) {
		if (dataPacket == null) {
			throw new IllegalArgumentException("dataPacket can't be null");
		}

		m_dataPacket = dataPacket;
		m_rdfModel = new ResourceInfo(m_dataPacket.getTriples());
		m_bandId = m_dataPacket.getBandId();
		m_seqNo = m_dataPacket.getSeqNo();
		m_extHeaders = m_dataPacket.getExtHeaders();
		m_time = m_dataPacket.getTime();

		// The meta band comes from the packet header, while the meta sequence number comes from
		// the packet itself.
		m_metaBandId = m_dataPacket.getHeader().getMetaBandId();
		m_metaSeqNo = m_dataPacket.getMetaSeqNo();

		m_metaPacket = metaPacket; 
	}
	
	@Override
	public String toString() {
		// Names the snapshot by data band and sequence number, which are not the fields equality
		// compares.
		return Log.getSimpleName(getClass()) + "(" + m_bandId + "@" + m_seqNo + ")";
	}
	
	@Override
	public int hashCode() {
		// A snapshot without a meta band hashes to 0; with a meta band hashing to 7 and meta
		// sequence 3 the result is 31 * 7 + 3 = 220.
		int h = 0;
		if (m_metaBandId != null) {
			h = 31 * m_metaBandId.hashCode() + m_metaSeqNo;
		}
		
		return h;
	}
	
	// equality is based on the model, the extension headers and the meta band and sequence number
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof ConfigSnapshot)) {
			return false;
		}
		
		ConfigSnapshot snapshot = (ConfigSnapshot)obj;
		if (m_rdfModel == null) {
			if (snapshot.m_rdfModel != null) {
				return false;
			}
		}
		else if (!m_rdfModel.equals(snapshot.m_rdfModel)) {
			return false;
		}
		
		// A null list and an empty list count as the same, so only a non-empty list on either side
		// forces a list comparison.
		if ((m_extHeaders != null) && !m_extHeaders.isEmpty()) {
			if (!m_extHeaders.equals(snapshot.m_extHeaders)) {
				return false;
			}
		}
		else if ((snapshot.m_extHeaders != null) && !snapshot.m_extHeaders.isEmpty()) {
			return false;
		}

		// When both meta bands are null the meta sequence numbers are not compared.
		if (m_metaBandId == null) {
			if (snapshot.m_metaBandId != null) {
				return false;
			}
		}
		else if (!m_metaBandId.equals(snapshot.m_metaBandId) || (m_metaSeqNo != snapshot.m_metaSeqNo)) {
			return false;
		}
		
		return true;
	}

	public NPPacket getDataPacket() {
		return m_dataPacket;
	}
	
	public NPPacket getMetaPacket() {
		return m_metaPacket;
	}

	public ConfigurationRdfModel getRdfModel() {
		return m_rdfModel;
	}
	
	public List<ExtensionHeader> getExtHeaders() {
		return m_extHeaders;
	}
	
	public int getSeqNo() {
		return m_seqNo;
	}
	
	public int getMetaSeqNo() {
		return m_metaSeqNo;
	}
	
	public BandId getMetaBandId() {
		return m_metaBandId;
	}
	
	public long getTime() {
		return m_time;
	}
}
