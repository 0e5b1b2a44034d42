package ca.syberia.apollo.core.nt;

/**
 * Combines raw byte sending and whole-block sending in one type.
 */
public interface BlockSender extends ByteConsumer, BlockConsumer
{
	// Data may have a crc check computed
	// total data sent is max fragment size minus CRC_SIZE
	// only include the crc size when crc is set
	public static final int LENGTH_CRC32_CHECKSUM = 4;	
	
}
