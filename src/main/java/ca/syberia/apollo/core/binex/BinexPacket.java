/*
 * Pairs a decoded BINEX header with the packet's raw bytes. Equality and hashing depend only on
 * those bytes, so packets with identical bytes are equal even if their header objects differ.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.util.ByteArray;

public class BinexPacket {
	
	private final BinexPacketHeader m_header;
	private final ByteArray m_allPacketBytes;

	public BinexPacket(BinexPacketHeader header, ByteArray allPacketBytes) {
		m_header = header;
		m_allPacketBytes = allPacketBytes;
	}

	public BinexPacketHeader getHeader() {
		return m_header;
	}
	
	public ByteArray getAllPacketBytes() {
		return m_allPacketBytes;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same byte array that equals compares, keeping the two consistent.
		return getAllPacketBytes().hashCode();
	}

	@Override
	public boolean equals(Object otherGuy) {
		if (this == otherGuy) {
			return true;
		}
		
		// instanceof is false for null, so a null argument returns false here.
		if (otherGuy instanceof BinexPacket == false) {
			return false;
		}
		
		final ByteArray otherPacketBytes = ((BinexPacket)otherGuy).getAllPacketBytes();
		
		return getAllPacketBytes().equals(otherPacketBytes);
	}
	
}
