package ca.syberia.miniSeed.compression;

/**
 * The control codes of one block of compressed data: a fixed number of codes of a fixed width in
 * bits, each telling how the data element at its index is packed (for Steim, 16 codes of 2 bits
 * in the first word of a frame). The codes are written with code 0 in the most significant bits.
 */
public class ControlCodeInfo {
    private final int[] m_codes;
    private final int m_codeWidth;

    /**
     * @param numberOfCodes how many codes the block has
     * @param codeWidth width of each code in bits
     */
    public ControlCodeInfo(int numberOfCodes, int codeWidth) {
        m_codes = new int[numberOfCodes];
        m_codeWidth = codeWidth;
    }

    public void setControlCode(int index, int code) {
        m_codes[index] = code;
    }

    /**
     * Packs the codes into bytes, code 0 first in the most significant bits. Two-bit codes: 4
     * codes make one byte, 16 make four.
     *
     * @throws UnhandledDDLException when the codes do not fill whole bytes, or a code does not fit
     * in the code width
     */
    public byte[] writeControlCodes() throws UnhandledDDLException {
        int totalBits = m_codes.length * m_codeWidth;
        if (m_codeWidth < 1 || m_codeWidth > 8 || totalBits % 8 != 0) {
            throw new UnhandledDDLException(m_codes.length + " control codes of " + m_codeWidth + " bits do not fill whole bytes");
        }
        int maximum = (1 << m_codeWidth) - 1;
        byte[] bytes = new byte[totalBits / 8];
        int bit = 0;
        for (int i = 0; i < m_codes.length; i++) {
            int code = m_codes[i];
            if (code < 0 || code > maximum) {
                throw new UnhandledDDLException("Control code " + code + " at " + i + " does not fit in " + m_codeWidth + " bits");
            }
            for (int b = m_codeWidth - 1; b >= 0; b--) {
                if (((code >> b) & 1) != 0) {
                    bytes[bit / 8] |= (byte) (0x80 >>> (bit % 8));
                }
                bit++;
            }
        }
        return bytes;
    }
}
