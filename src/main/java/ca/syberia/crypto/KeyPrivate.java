package ca.syberia.crypto;

import java.security.PrivateKey;

/**
 * An RSA private key held as the DER bytes of a PKCS#8 PrivateKeyInfo, as
 * PublicKeyCryptography builds and parses them.
 */
public class KeyPrivate implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private final byte[] m_encoded;

	/**
	 * @param encoded DER encoded PrivateKeyInfo; the array is copied
	 */
	public KeyPrivate(byte[] encoded) {
		m_encoded = (byte[]) encoded.clone();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	/**
	 * Returns a copy of the encoded key.
	 */
	public byte[] getEncoded() {
		return (byte[]) m_encoded.clone();
	}
}
