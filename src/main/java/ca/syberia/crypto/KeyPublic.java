package ca.syberia.crypto;

import java.security.PublicKey;

/**
 * An RSA public key held as the DER bytes of a SubjectPublicKeyInfo, as
 * PublicKeyCryptography builds and parses them.
 */
public class KeyPublic implements PublicKey {
	private static final long serialVersionUID = 1L;

	private final byte[] m_encoded;

	/**
	 * @param encoded DER encoded SubjectPublicKeyInfo; the array is copied
	 */
	public KeyPublic(byte[] encoded) {
		m_encoded = (byte[]) encoded.clone();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * Returns a copy of the encoded key.
	 */
	public byte[] getEncoded() {
		return (byte[]) m_encoded.clone();
	}
}
