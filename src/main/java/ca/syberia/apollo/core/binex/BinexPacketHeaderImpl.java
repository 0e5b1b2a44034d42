package ca.syberia.apollo.core.binex;

class BinexPacketHeaderImpl implements BinexPacketHeader {
	private final SynchByte m_synchByte;
	private final UnsignedBinexInteger m_messageLength;
	private final UnsignedBinexInteger m_recordId;
	private final UnsignedBinexInteger m_xor;

	public BinexPacketHeaderImpl(SynchByte synchByte,
	                             UnsignedBinexInteger recordId,
	                             UnsignedBinexInteger messageLength,
	                             UnsignedBinexInteger xor) {
		super();
		m_synchByte = synchByte;
		m_recordId = recordId;
		m_messageLength = messageLength;
		m_xor = xor;
	}

	@Override
	public SynchByte getSynchByte() {
		return m_synchByte;
	}

	@Override
	public UnsignedBinexInteger getRecordId() {
		return m_recordId;
	}

	@Override
	public UnsignedBinexInteger getRecordMessageLength() {
		return m_messageLength;
	}

	@Override
	public UnsignedBinexInteger getXor() {
		return m_xor;
	}

	/**
	 * Size from the synch byte to the end of the message, i.e. the header plus the number of bytes
	 * given in the message length field.
	 * <ul>
	 * <li>Requires that m_messageLength is not null</li>
	 * </ul>
	 */
	int sizeToEndOfMessageInBytes() {
		if (m_messageLength == null) {
			throw new IllegalStateException(
				"Can't calculate length to end of message without knowing the message length");
		}

		// Example: a 1-byte synch, 1-byte record id and 2-byte length field holding 200 give a
		// 4-byte header and 204 bytes to the end of the message.
		return sizeOfHeaderInBytes() + m_messageLength.getValue();
	}

	/**
	 * Calculates the bytes taken by the header fields, not including the message itself and the checksum.
	 */
	int sizeOfHeaderInBytes() {

		/*
		 * Synch byte, message length field and record id field
		 */
		int total = 1 + m_messageLength.getNumberOfBytes() + m_recordId.getNumberOfBytes();

		// Regular-CRC headers have no XOR field, so m_xor is not needed here.
		if (m_synchByte.getCrcType() == CrcType.REGULAR) {
			return total;
		}

		if (m_xor == null) {
			throw new IllegalStateException("Can't calculate header size for enhanced CRC packet without XOR");
		}

		/*
		 * Add the enhanced crc xor field
		 */
		return total + m_xor.getNumberOfBytes();
	}

	int sizeOfCrcInBytes() {

		// Counts the record id field, the message length field and the message. The synch byte and
		// XOR field are excluded. Example: 1 + 1 + 100 = 102, which gives a 1-byte regular CRC.
		int bytesCovered = m_recordId.getNumberOfBytes() + m_messageLength.getValue()
			+ m_messageLength.getNumberOfBytes();

		return m_synchByte.getCrcType().calculateSize(bytesCovered);
	}

	/**
	 * Forward packets have no footer. For reverse packets the footer is sized from the number of bytes
	 * from the synch byte through the CRC, plus one byte.
	 * <p>
	 * 
	 * @return number of bytes comprising the footer
	 */
	int sizeOfFooterInBytes() {
		// For reverse packets, the footer is the byte count needed to encode the size up to the
		// end of the CRC, plus one.
		return m_synchByte.getDirection() == ReadDirection.FORWARD ? 0 : UnsignedBinexInteger
			.bytesNeededForValue(sizeToEndOfMessageInBytes() + sizeOfCrcInBytes()) + 1;
	}

	@Override
	public int getTotalPacketSizeInBytes() {
		// Header, then message, then CRC, then the reverse footer if any.
		return sizeToEndOfMessageInBytes() + sizeOfCrcInBytes() + sizeOfFooterInBytes();
	}

	public void checkSupport() throws UnsupportedBinexFormatException {
		if (m_synchByte.getEndian().isSupported() == false) {
			throw new UnsupportedBinexFormatException(m_synchByte.getEndian().toString());
		}
	}

	@Override
	public int getHeaderSizeInBytes() {
		return sizeOfHeaderInBytes();
	}

}
