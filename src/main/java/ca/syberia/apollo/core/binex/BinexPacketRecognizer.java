package ca.syberia.apollo.core.binex;

/**
 * Reads Binex packets one at a time from a byte source, so that clients can handle
 * individual packets.
 * 
 * @see ca.syberia.apollo.core.binex.BinexPacket
 *
 */
public class BinexPacketRecognizer {
	
	private final ByteRetriever m_byteRetriever;
	private final BinexPacketHeaderBuilder m_headerBuilder;
	

	/**
	 * Wraps a {@link ByteRetriever} around a ByteSource.
	 * @param source
	 */
	public BinexPacketRecognizer(ByteSource source) {
		this(new ByteRetriever(source));
	}

	/**
	 * The bytestream is streamed from this source.
	 * 
	 * @param retriever a retriever for a given byte source - not null
	 */
	public BinexPacketRecognizer(ByteRetriever retriever) {
		if (retriever == null) {
			throw new IllegalArgumentException("Retriever cannot be null");
		}
		m_byteRetriever = retriever;
		// The builder shares this retriever, so the header bytes it reads are part of the bytes
		// consumed for the packet.
		m_headerBuilder = new BinexPacketHeaderBuilder(m_byteRetriever);
	}

	/**
	 * <p>
	 * Attempts to build a valid Binex packet header.
	 * 
	 * @return a valid packet header
	 * @throws PacketAlignmentException
	 * @throws ByteSourceException
	 */
	private BinexPacketHeader getPacketHeader() throws PacketAlignmentException, ByteSourceException{
		return m_headerBuilder.build();
	}

	/**
	 * <p>
	 * Decodes the next packet header, and returns it, moving the position of the
	 * byte source to the end of the packet, ignoring the contents of the packet.
	 * 
	 * @throws PacketAlignmentException
	 * @throws ByteSourceException
	 */
	private BinexPacketHeader getPacketHeaderAndMoveToNextPacket() throws PacketAlignmentException, ByteSourceException{
		final BinexPacketHeader header = getPacketHeader();
		// Skips the message, CRC and any reverse footer without checking them. For example, a
		// 207-byte packet with a 4-byte header consumes 203 more bytes.
		m_byteRetriever.consume(header.getTotalPacketSizeInBytes() - header.getHeaderSizeInBytes());

		return header;
	}

	/**
	 * <p>
	 * Returns the next packet from the byte source
	 * 
	 * @return the next packet from the byte source
	 * @throws PacketAlignmentException - The packet header couldn't be validated
	 * @throws ByteSourceException due to some other problem with the byte source
	 */
	public BinexPacket getPacket() throws PacketAlignmentException, ByteSourceException{
		// Java evaluates arguments left to right, so the whole packet is consumed before
		// getConsumedBytes is called.
		return new BinexPacket(getPacketHeaderAndMoveToNextPacket(), m_byteRetriever.getConsumedBytes());
	}

	public static class BufferUnderflowException extends RuntimeException {

		BufferUnderflowException(String message) {
			super(message);
		}

	}

	/**
	 * Checked, so callers must deal with a misaligned stream. The bad byte has already been
	 * consumed, so calling getPacket again starts at the next byte.
	 */
	public static class PacketAlignmentException extends Exception {
		PacketAlignmentException(String message) {
			super(message);
		}
	}

}
