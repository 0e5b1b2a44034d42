package ca.syberia.apollo.core.binex;

public interface BinexPacketHeader {

	SynchByte getSynchByte();

	UnsignedBinexInteger getRecordId();

	UnsignedBinexInteger getRecordMessageLength();

	UnsignedBinexInteger getXor();

	/**
	 * Total size in bytes of the packet as per the header.
	 * <ul>
	 * <li>To obtain only the size of the header, use <code>getHeaderSizeInBytes()</code></li>
	 * </ul>
	 */
	int getTotalPacketSizeInBytes();

	/**
	 * Get the size of the header portion.
	 * <p>
	 * This is the actual header only, it excludes all other portions of the packet such as data and CRC.
	 */
	int getHeaderSizeInBytes();

	/**
	 * To determine what type of CRC and the CRC length of a packet at runtime
	 * per octets-in-range.
	 * <p>
	 * Type of CRC:
	 * <ul>
	 * <li>REGULAR</li>
	 * <li>ENHANCED</li>
	 * </ul>
	 * Octets-in-range is defined as the number of bytes from the recordId field up through the message field (but
	 * without the CRC field itself
	 * and no XOR field in regular packets).
	 */
	enum CrcType {
		REGULAR(REGULAR_CRC_SIZE_CALCULATOR),
		ENHANCED(ENHANCED_CRC_SIZE_CALCULATOR);

		private final CrcSizeCalculator m_calculator;

		private CrcType(CrcSizeCalculator calculator) {
			m_calculator = calculator;
		}

		/**
		 * bytesCovered is the octets-in-range count described above.
		 */
		public short calculateSize(int bytesCovered) {
			return m_calculator.calculateCrcSize(bytesCovered);
		}
	}

	/**
	 * Regular CRC width by octets-in-range: 100 gives 1, 128 gives 2, 4096 gives 4, and 1048576 or
	 * more gives 16.
	 */
	public static final CrcSizeCalculator REGULAR_CRC_SIZE_CALCULATOR = new CrcSizeCalculator() {

		@Override
		public short calculateCrcSize(int bytesCovered) {
			if (bytesCovered <= 127) {
				// 1-byte CRC
				return 1;
			}

			if (bytesCovered <= 4095) {
				// 2-byte CRC
				return 2;
			}

			if (bytesCovered <= 1048575) {
				// 4-byte CRC
				return 4;
			}

			// 16-byte CRC for anything larger
			return 16;
		}
	};

	/**
	 * The enhanced CRC has no 1-byte form. 100 gives 2, 128 gives 4, and 1048576 or more gives 16.
	 */
	public static final CrcSizeCalculator ENHANCED_CRC_SIZE_CALCULATOR = new CrcSizeCalculator() {

		@Override
		public short calculateCrcSize(int bytesCovered) {
			if (bytesCovered <= 127) {
				// 2-byte CRC
				return 2;
			}

			if (bytesCovered <= 1048575) {
				// 4-byte CRC
				return 4;
			}

			// 16-byte CRC for anything larger
			return 16;
		}
	};

	interface CrcSizeCalculator {
		short calculateCrcSize(int bytesCovered);
	}

	/**
	 * AKA Byte order
	 */
	enum Endian {
		/**
		 * The header builder rejects little-endian packets with UnsupportedBinexFormatException.
		 */
		BIG_ENDIAN(true),// supported
		LITTLE_ENDIAN(false);// NOT supported

		private final boolean m_supported;

		private Endian(boolean supported) {
			m_supported = supported;
		}

		public boolean isSupported() {
			return m_supported;
		}
	}

	enum ReadDirection {
		FORWARD, REVERSE
	};

	/**
	 * The synch byte that starts a packet, giving its read direction, byte order and CRC type.
	 */
	enum SynchByte {
		F_LE_RCRC((byte) 0xC2, ReadDirection.FORWARD, Endian.LITTLE_ENDIAN, CrcType.REGULAR,
				"synch forward little endian record message, regular CRC"),
		F_BE_RCRC((byte) 0xE2, ReadDirection.FORWARD, Endian.BIG_ENDIAN, CrcType.REGULAR,
				"synch forward big endian record message, regular CRC"),
		F_LE_ECRC((byte) 0xC8, ReadDirection.FORWARD, Endian.LITTLE_ENDIAN, CrcType.ENHANCED,
				"synch forward little endian record message, enhanced CRC"),
		F_BE_ECRC((byte) 0xE8, ReadDirection.FORWARD, Endian.BIG_ENDIAN, CrcType.ENHANCED,
				"synch forward big endian record message, enhanced CRC"),
		R_LE_RCRC((byte) 0xD2, ReadDirection.REVERSE, Endian.LITTLE_ENDIAN, CrcType.REGULAR,
				"synch reverse little endian record message, regular CRC"),
		R_BE_RCRC((byte) 0xF2, ReadDirection.REVERSE, Endian.BIG_ENDIAN, CrcType.REGULAR,
				"synch reverse big endian record message, regular CRC"),
		R_LE_ECRC((byte) 0xD8, ReadDirection.REVERSE, Endian.LITTLE_ENDIAN, CrcType.ENHANCED,
				"synch reverse little endian record message, enhanced CRC"),
		R_BE_ECRC((byte) 0xF8, ReadDirection.REVERSE, Endian.BIG_ENDIAN, CrcType.ENHANCED,
				"synch reverse big endian record message, enhanced CRC");

		private final byte m_rawSynchByte;
		private final String m_label;
		private final CrcType m_crcType;
		private final ReadDirection m_direction;
		private final Endian m_endian;

		private SynchByte(byte rawByte, ReadDirection direction, Endian endian, CrcType crcType, String label) {
			m_rawSynchByte = rawByte;
			m_label = label;
			m_crcType = crcType;
			m_direction = direction;
			m_endian = endian;
		}

		/**
		 * Returns null for a byte that is no synch byte. The builder reports that as a packet
		 * alignment error.
		 */
		public static SynchByte get(byte b) {
			for (SynchByte synchByte : values()) {
				if (synchByte.matches(b)) {
					return synchByte;
				}
			}
			return null;
		}

		public CrcType getCrcType() {
			return m_crcType;
		}

		public boolean matches(byte value) {
			return (m_rawSynchByte == value);
		}

		@Override
		public String toString() {
			return m_label;
		}

		public ReadDirection getDirection() {
			return m_direction;
		}

		public Endian getEndian() {
			return m_endian;
		}

		public byte getRawByte() {
			return m_rawSynchByte;
		}
	}

	/**
	 * Unchecked, so build() throws it without declaring it.
	 */
	class UnsupportedBinexFormatException extends RuntimeException {
		UnsupportedBinexFormatException(String message) {
			super(message);
		}
	}
}
