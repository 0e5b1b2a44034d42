package ca.syberia.apollo.core.binex;

import ca.syberia.apollo.core.binex.BinexPacketHeader.CrcType;
import ca.syberia.apollo.core.binex.BinexPacketHeader.SynchByte;
import ca.syberia.apollo.core.binex.BinexPacketHeader.UnsupportedBinexFormatException;
import ca.syberia.apollo.core.binex.BinexPacketRecognizer.PacketAlignmentException;

/**
 * Used to build a {@link BinexPacketHeader}.
 *
 */
class BinexPacketHeaderBuilder {
	
	private static final byte HIGH_BIT = (byte) 0x80;
	private final ByteRetriever m_byteRetriever;
	
	/**
	 * @param byteRetriever source of bytes
	 */
	public BinexPacketHeaderBuilder(ByteRetriever byteRetriever) {
		m_byteRetriever = byteRetriever;
	}

	/**
	 * @throws PacketAlignmentException If the first byte is not a synch byte
	 * @return BinexPacketHeader - header for the next packet in the stream
	 */
	BinexPacketHeader build() throws PacketAlignmentException {
		// Java evaluates constructor arguments left to right, so fields are read in stream order:
		// synch byte, record id, message length, then the XOR field for enhanced CRC only.
		SynchByte syncByte = readSynchByte();
		// Checked before reading any other field, so a rejected packet consumes only its synch
		// byte.
		checkSupport(syncByte);

		BinexPacketHeader packetHeader = new BinexPacketHeaderImpl(syncByte, readRecordId(), readMessageLength(),
			readXor(syncByte));

		return packetHeader;
	}

	/**
	 * Attempts to get a valid synch byte from the buffer.
	 * 
	 * @return a valid synch byte
	 * @throws PacketAlignmentException if the current byte cannot be matched to a synch byte
	 */
	private SynchByte readSynchByte() throws PacketAlignmentException{
		
		// The byte is consumed even when it does not match. A retry therefore starts at the
		// following byte.
		final byte binexByte = m_byteRetriever.consume();
		final SynchByte synchByte = SynchByte.get(binexByte);
		
		if (synchByte == null) {
			throw new PacketAlignmentException("Found non-synch byte at beginning of packet, probably because of a packet alignment error "+binexByte);
		}

		return synchByte;
	}

	private void checkSupport(SynchByte synchByte) throws UnsupportedBinexFormatException {
		if (synchByte.getEndian().isSupported() == false) {
			throw new UnsupportedBinexFormatException(synchByte.getEndian().toString());
		}
	}

	
	private UnsignedBinexInteger readRecordId() {
		return readFourByteVariableField();
	}

	private UnsignedBinexInteger readMessageLength() {
		return readFourByteVariableField();
	}

	private UnsignedBinexInteger readXor(SynchByte synchByte) {
		if (synchByte.getCrcType() == CrcType.ENHANCED) {
			return readFourByteVariableField();
		}

		// Regular-CRC packets carry no XOR field.
		return null;
	}

	/**
	 * Reads up to 4 bytes and stops after a byte whose high bit is clear. The first three bytes
	 * give 7 bits each and the fourth gives all 8 bits, for at most 29 bits. For example, 0x81
	 * 0x05 gives (1 << 7) + 5 = 133 in 2 bytes.
	 */
	private UnsignedBinexInteger readFourByteVariableField() {
		int value = 0;

		int i = 0;
		boolean shouldTakeAnotherByte = true;
		while (shouldTakeAnotherByte && i < 4) {
			int currentByte = m_byteRetriever.consume();
			shouldTakeAnotherByte = shouldTakeNextByte(currentByte);

			if (i < 3) {
				currentByte = currentByte & 0x7F;
				value = (value << 7) + currentByte;
			} else {
				// The fourth byte is always the last one, whatever its high bit.
				value = (value << 8) + (currentByte & 0xFF);
			}

			i += 1;
		}
		return new UnsignedBinexInteger(value, i);
	}

	/**
	 * An uint32 or an csize will have the high (8th) bit on if another byte should be taken.
	 * Only the low 7 bits of each byte are used if appending more bytes. Only the 4th byte
	 * uses all 8 bits.
	 * 
	 * @param thisByte
	 * @return true if the high bit of thisByte is 1
	 */
	private boolean shouldTakeNextByte(int thisByte) {
		// This relies on sign extension of the consumed byte. 0x81 becomes 0xFFFFFF81, masking
		// gives 0xFFFFFF80, and that equals HIGH_BIT widened to int. A value given as 0..255 would
		// never match.
		return ((thisByte & ~0x7F) == HIGH_BIT);
	}
}
