package ca.syberia.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.util.encoders.Hex;

/**
 * A text file that carries an RSA signature of its own contents. The signature (PKCS#1 v1.5 over
 * a SHA-256 digest) covers every byte before the line that starts with BEGIN_SIGNATURE; it follows
 * that line in hex, 64 digits a line, up to the END_SIGNATURE line.
 */
public class DigitalSignatureFile {

	public static final String BEGIN_SIGNATURE = "--Begin-Signature--";

	public static final String END_SIGNATURE = "--End-Signature--";

	private static final String CHARSET = "ISO-8859-1";

	private static final int HEX_DIGITS_PER_LINE = 64;

	private final File m_file;

	/**
	 * @param fileName path of the file to sign or check
	 */
	public DigitalSignatureFile(String fileName) {
		m_file = new File(fileName);
	}

	/**
	 * Signs the contents of the file and writes the signature block after them. A signature
	 * block already in the file is replaced, and contents that do not end with a line break get
	 * one before the block, which the signature covers.
	 *
	 * @param key RSA private key, as PublicKeyCryptography encodes it
	 * @throws IOException the file could not be read or written, or the key could not sign
	 */
	public void signFile(PrivateKey key) throws IOException {
		byte[] contents = getSignedContents(readFile());
		if (contents.length > 0 && contents[contents.length - 1] != '\n') {
			byte[] terminated = new byte[contents.length + 1];
			System.arraycopy(contents, 0, terminated, 0, contents.length);
			terminated[contents.length] = '\n';
			contents = terminated;
		}

		RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
		signer.init(true, PublicKeyCryptography.parsePrivateKey(key));
		signer.update(contents, 0, contents.length);
		byte[] signature;
		try {
			signature = signer.generateSignature();
		} catch (CryptoException e) {
			throw new IOException("Could not sign " + m_file + ": " + e.getMessage());
		}

		StringBuffer block = new StringBuffer();
		block.append(BEGIN_SIGNATURE).append('\n');
		String hex = new String(Hex.encode(signature), CHARSET);
		for (int i = 0; i < hex.length(); i += HEX_DIGITS_PER_LINE) {
			block.append(hex.substring(i, Math.min(hex.length(), i + HEX_DIGITS_PER_LINE))).append('\n');
		}
		block.append(END_SIGNATURE).append('\n');

		OutputStream out = new FileOutputStream(m_file);
		try {
			out.write(contents);
			out.write(block.toString().getBytes(CHARSET));
		} finally {
			out.close();
		}
	}

	/**
	 * Checks the signature block of the file against its contents.
	 *
	 * @param key RSA public key, as PublicKeyCryptography encodes it
	 * @return true only when the file has a signature block and the signature in it verifies
	 * @throws IOException the file could not be read, or the key could not be parsed
	 */
	public boolean verifySignature(PublicKey key) throws IOException {
		byte[] file = readFile();
		int begin = findSignatureBlock(file);
		if (begin < 0) {
			return false;
		}

		String[] lines = new String(file, begin, file.length - begin, CHARSET).split("\r?\n");
		StringBuffer hex = new StringBuffer();
		boolean ended = false;
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(END_SIGNATURE)) {
				ended = true;
				break;
			}
			hex.append(line);
		}
		if (!ended || hex.length() == 0 || hex.length() % 2 != 0) {
			return false;
		}
		byte[] signature;
		try {
			signature = Hex.decode(hex.toString());
		} catch (RuntimeException e) {
			// not hex digits
			return false;
		}

		RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
		verifier.init(false, PublicKeyCryptography.parsePublicKey(key));
		verifier.update(file, 0, begin);
		return verifier.verifySignature(signature);
	}

	private byte[] getSignedContents(byte[] file) {
		int begin = findSignatureBlock(file);
		if (begin < 0) {
			return file;
		}
		byte[] contents = new byte[begin];
		System.arraycopy(file, 0, contents, 0, begin);
		return contents;
	}

	/**
	 * Offset of the first line that starts with BEGIN_SIGNATURE (leading blanks allowed), or -1.
	 */
	private static int findSignatureBlock(byte[] file) {
		int lineStart = 0;
		while (lineStart < file.length) {
			int lineEnd = lineStart;
			while (lineEnd < file.length && file[lineEnd] != '\n') {
				lineEnd++;
			}
			int first = lineStart;
			while (first < lineEnd && (file[first] == ' ' || file[first] == '\t')) {
				first++;
			}
			if (startsWith(file, first, lineEnd, BEGIN_SIGNATURE)) {
				return lineStart;
			}
			lineStart = lineEnd + 1;
		}
		return -1;
	}

	private static boolean startsWith(byte[] file, int from, int to, String text) {
		if (to - from < text.length()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (file[from + i] != text.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private byte[] readFile() throws IOException {
		InputStream in = new FileInputStream(m_file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
