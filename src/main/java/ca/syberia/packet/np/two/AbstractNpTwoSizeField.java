/*
 * Packs and unpacks an NP version-two size word. The low 13 bits hold the size, bit 13 marks a
 * full band name, bit 14 an extended size and bit 15 an extension header block. Sizes above 8191
 * set bit 14 and hand the higher bits back to the caller to write elsewhere in the packet. Reading
 * those bits back needs a subclass that locates the extension bytes, and getSize joins the two
 * parts again.
 */
package ca.syberia.packet.np.two;

import ca.syberia.field.NmxField;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractNpTwoSizeField {
	
	private static final int MAX_UNEXTENDED_SIZE = 0x1fff;
	private static final short MASK_UNEXTENDED_SIZE = 0x1fff;
	private static final short MASK_HAS_EXTHDRBLOCK = (short) 0x8000;
	private static final short MASK_SIZEEXTENDED = (short) 0x4000;
	private static final short MASK_FULL_BRDF_NAME = (short) 0x2000;
	
	private int m_sizeField;
	
	protected AbstractNpTwoSizeField(
		int sizeField) {
		m_sizeField = sizeField;
	}
	
	protected AbstractNpTwoSizeField(
		int size,
		boolean hasExtensionHeaderBlock,
		boolean fullBrdfName) {
		setSizeField(size, hasExtensionHeaderBlock, fullBrdfName);
	}
	
	protected abstract int getExtendedSizeBytes(
		ByteArray guts,
		int packetOffset);
	
	public final short write(
		DataOutput stream,
		int size, 
		boolean hasExtensionHeaders, 
		boolean isFullBrdfName)
		throws IOException {
		// The word is rebuilt from the arguments, so any earlier value is replaced; the returned
		// extension is 0 exactly when the size fits in 13 bits.
		short sizeExtendedBytes = setSizeField(size, hasExtensionHeaders, isFullBrdfName);
		stream.writeShort(m_sizeField);
		return sizeExtendedBytes;
	}

	private short setSizeField(
		int size,
		boolean hasExtensionHeaders,
		boolean isFullBrdfName) {
		short sizeExtendedBytes = 0;
		m_sizeField = size;

		boolean isExtendedSize = doesNeedSizeExtended(size);
		
		if (isExtendedSize) {
			// Example: size 10000 keeps 10000 & 0x1fff = 1808 here and returns 10000 >> 13 = 1 as
			// the extension; getSize gives 1808 | (1 << 13) = 10000.
			m_sizeField = ((size & MASK_UNEXTENDED_SIZE) | MASK_SIZEEXTENDED);
			// The extension holds the bits above the low 13, as getSize reads them back.
			sizeExtendedBytes = (short)(size >> 13);
		}
		
		if (hasExtensionHeaders) {
			m_sizeField |= MASK_HAS_EXTHDRBLOCK;
		}
		
		if (isFullBrdfName) {
			m_sizeField |= MASK_FULL_BRDF_NAME;
		}
		
		return sizeExtendedBytes;
	}
	
	public int getSize(
		ByteArray guts,
		int offset) {
		if (isSizeExtended()) {
			int extendedSizeBytes = getExtendedSizeBytes(guts, offset);
			return getSize(m_sizeField, extendedSizeBytes);
		}
		
		return getUnextendedSize(m_sizeField);
	}
	
	protected static int getSize(
		int sizeField,
		int extendedSizeBytes) {
	
		int size = 
			(sizeField & MASK_UNEXTENDED_SIZE) | 
			(extendedSizeBytes << 13);
		
		return size;
	}
	
	public boolean isFullBrdfName() {
		return isFullBrdf(m_sizeField);
	}
	
	public boolean hasExtensionHeaders() {
		return hasExtensionHeaders(m_sizeField);
	}
	
	public boolean isSizeExtended() {
		return isSizeExtended(m_sizeField);
	}
	
	static boolean isSizeExtended(
		int sizeField) {
		return (((short)sizeField) & MASK_SIZEEXTENDED) == MASK_SIZEEXTENDED;
	}

	/**
	 * Returns true if the size requires extended size bytes.
	 */
	public static boolean doesNeedSizeExtended(
		int size) {
		return size > MAX_UNEXTENDED_SIZE;
	}

	static int getUnextendedSize(
		int sizeField) {
		return (((short)sizeField) & MASK_UNEXTENDED_SIZE);
	}

	static boolean hasExtensionHeaders(
		int sizeField) {
		// Casting to short makes bit 15 sign-extend the same way the short mask does, so the
		// result equals (short) 0x8000 when the bit is set.
		return (((short)sizeField) & MASK_HAS_EXTHDRBLOCK) == MASK_HAS_EXTHDRBLOCK;
	}

	static boolean isFullBrdf(
		int sizeField) {
		return (((short)sizeField) & MASK_FULL_BRDF_NAME) == MASK_FULL_BRDF_NAME;
	}

	public static boolean isFullBrdf(NmxField name) {
		// A name needs the full form when it has no token number or its number exceeds 255, so it
		// won't fit the one-byte slot; null counts as the short form.
		return name != null && (!name.isTokenReady() || name.getNumber() > 255L);
	}
	
}
