package ca.syberia.apollo.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest (RFC 1321). Bytes are added with update, and md5final writes the 16-byte
 * digest, after which the next digest starts empty.
 */
public class MD5 {

    private static final int DIGEST_LENGTH = 16;

    private final MessageDigest m_digest;

    public MD5() {
        try {
            m_digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5.
            throw new IllegalStateException("No MD5 digest on this platform: " + e.getMessage());
        }
    }

    /**
     * Drops any bytes added since the last digest.
     */
    public void reset() {
        m_digest.reset();
    }

    public void update(byte[] input) {
        m_digest.update(input);
    }

    /**
     * Completes the digest.
     * @param digest receives the 16 bytes of the digest, from index 0
     */
    public void md5final(byte[] digest) {
        System.arraycopy(m_digest.digest(), 0, digest, 0, DIGEST_LENGTH);
    }
}
