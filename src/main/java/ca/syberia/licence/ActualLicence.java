package ca.syberia.licence;

import ca.syberia.crypto.DigitalSignatureFile;
import ca.syberia.crypto.PublicKeyCryptography;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Represents a licence. This class is responsible for reading
 * and writing signed licence files.
 *
 */
public class ActualLicence implements Licence {

	public static final String KEY_FEATURE = "Feature:";

	public static final String KEY_PRODUCTNAME = "ProductName:";

	/** Disabled licence features. */
	private static final String URI_DISABLE = "http://nmx.ca/05/terms/disable";
	
	/** Enabled licence features. */
	private static final String URI_ENABLE = "http://nmx.ca/05/terms/enable";
	
	/** RDF type of a licence file. */
	private static final String URI_TYPES_LICENCE = "http://nmx.ca/05/types/licence";
	
	/** Creation date of licence. */
	private static final String URI_DATE = "http://purl.org/dc/elements/1.1/date";
	
	/** Expiration date of licence. */
	private static final String URI_EXPIRATION_DATE = "http://purl.org/dc/elements/1.1/expirationDate";
	
	/** RDF data type. */
	private static final String URI_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	
	/** Serial number given to licence. */
	private static final String URI_SERIAL_NUMBER = "http://nmx.ca/05/terms/serialNumber";

	/** Name of the product, used for identification. */
	private static final String URI_PRODUCT_NAME = "http://nmx.ca/05/terms/productName";
	
	/** Key corresponding to m_privateKey. */
	private static final String PUBLIC_KEY = "30819e300b06092a864886f70d01010103818e0030818a0281810095af249cd172684e3cdaeee0a028dc84bcc340822a5c501a91948884ad3c5eb77679a871726bb5a7b6fd9dc65ec451d9044877f2c8977a6cba8746b843655fd73628900877dad8f0f52639d3057706a99af8910593208b5a0d3015dfa7be2cdddac58585c32772cca11cdad31c3d83b8ba9ab439313f563cc98a44938b23bddb02045e32f55b";

	/** Key corresponding to m_privateKey. */
	private static final PublicKey m_publicKey = PublicKeyCryptography.createPublicKey(PUBLIC_KEY);

	/** Private key used to digitally sign a file. */
	private PrivateKey m_privateKey;
	
	/** Serial number given to licence. */
	private int m_serialNumber;

	/** Licence creation date. Defaults to now. */
	private Date m_creationDate = new Date();

	/** Licence expiration date or null for no expiration. */
	private Date m_expirationDate = null;

	/** When false, every feature is reported as enabled. */
	private boolean m_enabled = true;

	/** Human readable product name. */
	private String m_productName = null;

	/** Features that are either enabled or disabled, keyed by name. */
	private HashMap m_features = new HashMap();
	
	/** Date format to use for file manipulation. */
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Create an empty licence.
	 */
	public ActualLicence() {
		super();
		// Dates are kept as yyyy/MM/dd in GMT, so they read and write the same on any host time
		// zone. A parsed date is midnight GMT of that day.
		m_dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Create a new, empty licence that is capable of writing signed
	 * licence files.
	 * 
	 * @param privateKey The private key in hex format that this licence will use
	 * to sign licence files.
	 */
	public ActualLicence(String privateKey) {
		this();
		// m_privateKey is set only here. readFile needs only the static public key.
		m_privateKey = PublicKeyCryptography.createPrivateKey(privateKey);
	}

	/**
	 * Enable or disable the specified feature.
	 * 
	 * @param name
	 */
	public void setFeature(String name, boolean isEnabled) {
		// The flag is stored as a Boolean by autoboxing, and isFeatureEnabled casts it back.
		m_features.put(name, isEnabled);
	}
	
	/**
	 * Return true if the given feature is enabled, or if the licence
	 * itself is disabled.
	 * 
	 * @param name
	 * @return boolean
	 */
	public boolean isFeatureEnabled(String name) {
		
		// if licence is disabled return true for everything
		if (!m_enabled) {
			return true;
		}
		
		Boolean isEnabled = (Boolean) m_features.get(name);
		// Unknown feature names are reported as disabled.
		return isEnabled != null ? isEnabled.booleanValue() : false;
	}
	
	/** 
	 * Return the serial number this licence should use.
	 */
	public int getSerialNumber() {
		return m_serialNumber;
	}
	
	/**
	 * Set the serial number this licence should use.
	 */
	public void setSerialNumber(int serialNumber) {
		m_serialNumber = serialNumber;
	}

	public Date getCreationDate() {
		return m_creationDate;
	}

	/**
	 * Return the creation date in the format yyyy/MM/dd.
	 * 
	 * @return creation date string.
	 */
	public String getCreationDateString() {
		return m_dateFormat.format(m_creationDate);
	}
	
	/**
	 * Set the creation date for this licence.
	 * 
	 * @param date Creation date for this licence.
	 */
	public void setCreationDate(Date date) {
		m_creationDate = date;
	}
	
	/**
	 * Set the creation date of this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @param date Creation date for this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @throws ParseException Date could not be parsed.
	 */
	public void setCreationDate(String date) throws ParseException {
		m_creationDate = m_dateFormat.parse(date);
	}
	
	public Date getExpirationDate() {
		return m_expirationDate;
	}
	
	/**
	 * Return the expiration date in the format yyyy/MM/dd.
	 * 
	 * @return expiration date string.
	 */
	public String getExpirationDateString() {
		if (m_expirationDate == null) {
			return "";
		}
		return m_dateFormat.format(m_expirationDate);
	}
	
	/**
	 * Return the expiration date in milliseconds, or the highest valued long if this licence
	 * does not have an expiration date.
	 */
	public long getExpirationDateMillis() {
		if (m_expirationDate == null) {
			// Long.MAX_VALUE stands for "no expiration" and is turned back into null by
			// setExpirationDateMillis.
			return Long.MAX_VALUE;
		}
		return m_expirationDate.getTime();
	}
	
	/**
	 * Set the expiration date in this licence.
	 * 
	 * @param date Expiration date of this licence, null is valid and indicates
	 * no expiration date.
	 */
	public void setExpirationDate(Date date) {
		m_expirationDate = date;
	}
	
	/**
	 * Set the expiration date in this licence given a value in milliseconds.
	 * 
	 * @param millis Expiration time of this licence, Long.MAX_VALUE indicates
	 * that this licence has no expiration date.
	 */
	public void setExpirationDateMillis(long millis) {
		if (millis == Long.MAX_VALUE) {
			m_expirationDate = null;
			return;
		}
		m_expirationDate = new Date(millis);
	}
	
	/**
	 * Set the expiration date in this licence in the format
	 * yyyy/MM/dd. A null or blank value clears the expiration date.
	 * 
	 * @param date Expiration date for this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @throws ParseException Date could not be parsed.
	 */
	public void setExpirationDate(String date) throws ParseException {
		// A whitespace-only string also clears the date.
		if ((date == null) || date.trim().length() == 0) {
			m_expirationDate = null;
		} else {
			m_expirationDate = m_dateFormat.parse(date);
		}
	}
	
	public String getProductName() {
		return m_productName;
	}
	
	public void setProductName(String name) {
		m_productName = name;
	}

	public boolean isEnabled() {
		return m_enabled;
	}
	
	/**
	 * Enable/disable the licence feature all together.
	 */
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}
	
	/**
	 * Write this licence's data to the given file and sign it with the private key.
	 *
	 * @param fileName Full path and filename of destination file.
	 * @throws IOException Could not write to disk.
	 */
	public void writeFile(String fileName) throws IOException {
		boolean enabledAtStart = m_enabled;
		// The subject is productName/serialNumber/licence, e.g. "P/7/licence" for product "P" and
		// serial 7.
		String subject = m_productName + "/" + m_serialNumber + "/licence";
		TriplesBundle triples = TriplesBundle.load(50);
		
		// any file we save should be immediately usable disregarding the enabled flag
		m_enabled = true;
		
		triples.addTriple(new Triple(subject, URI_PRODUCT_NAME, m_productName));
		triples.addTriple(new Triple(subject, URI_SERIAL_NUMBER, String.valueOf(m_serialNumber), true));
		triples.addTriple(new Triple(subject, URI_TYPE, URI_TYPES_LICENCE));
		triples.addTriple(new Triple(subject, URI_DATE, m_dateFormat.format(m_creationDate), true));
		// The expiration triple is omitted when there is none. getObject treats its absence as no
		// expiration.
		if (m_expirationDate != null) {
			triples.addTriple(new Triple(subject, URI_EXPIRATION_DATE, m_dateFormat.format(m_expirationDate), true));
		}
		
		Iterator iter = m_features.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			// m_enabled was forced to true above, so this writes each stored flag. Otherwise a
			// disabled licence would write every feature as enabled.
			triples.addTriple(new Triple(subject, isFeatureEnabled(name) ? URI_ENABLE : URI_DISABLE, name));
		}
		
		String contents = new TurtleWriter().getTurtle(triples);
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
		writer.write(contents);
		writer.close();
		// The file is written and closed first, then signed in place, so the signature covers the
		// written Turtle text.
		DigitalSignatureFile file = new DigitalSignatureFile(fileName);
		file.signFile(m_privateKey);

		// restore the original enabled setting
		m_enabled = enabledAtStart; 
	}

	/**
	 * Read the specified licence file and populate this licence object.
	 * 
	 * @param fileName Full path to filename.
	 * @throws IOException Could not read from disk.
	 * @throws ParseException File format error.
	 * @throws SignatureException File did not validate.
	 */
	public void readFile(String fileName) throws IOException, ParseException, SignatureException {
		
		DigitalSignatureFile file = new DigitalSignatureFile(fileName);
		// The signature is checked against the built-in public key before any content is parsed.
		if (!file.verifySignature(m_publicKey)) {
			throw new SignatureException("Signature did not verify");
		}
		
		BufferedReader fileReader = new BufferedReader(new FileReader(fileName));
		StringBuffer turtle = new StringBuffer();
		String line = fileReader.readLine();
		while (line != null) {
			line = line.trim();
			// Lines are trimmed and only those before the signature marker are parsed as Turtle.
			if (line.startsWith("--Begin-Signature--")) {
				break;
			}
			turtle.append(line);
			turtle.append("\n");
			line = fileReader.readLine();
		}
		fileReader.close();
		
		TriplesBundle triples = new TurtleReader(turtle.toString()).getTriples();
		// A licence file must describe exactly one subject.
		if (triples.getSubjects().size() != 1) {
			throw new IOException("No subject found");
		}
		
		String subject = ((NmxField) triples.getSubjects().iterator().next()).getString();
		getObject(triples, subject, URI_TYPE).equals(URI_TYPES_LICENCE);
		
		m_productName = getObject(triples, subject, URI_PRODUCT_NAME);
		// A non-numeric serial number throws NumberFormatException, which is not among the
		// declared exceptions.
		m_serialNumber = Integer.parseInt(getObject(triples, subject, URI_SERIAL_NUMBER));
		m_creationDate = m_dateFormat.parse(getObject(triples, subject, URI_DATE));
		String expDate = getObject(triples, subject, URI_EXPIRATION_DATE);
		if (expDate != null) {
			m_expirationDate = m_dateFormat.parse(expDate);
		}
		
		// parse enabled and disabled features
		parseFeatures(triples, subject, URI_ENABLE, true);
		// Enabled features are applied first, so a name listed under both predicates ends up
		// disabled. Features merge into the current map rather than replacing it.
		parseFeatures(triples, subject, URI_DISABLE, false);
	}

	private void parseFeatures(TriplesBundle triples, String subject, String predicate, boolean enable) {
		Collection features = triples.getObjectsWithSubjectPredicate(new NmxString(subject), new NmxString(predicate));
		Iterator iter = features.iterator();
		while (iter.hasNext()) {
			String feature = ((NmxField) iter.next()).getString();
			setFeature(feature, enable);
		}
	}

	private String getObject(TriplesBundle triples, String subject, String predicate) throws IOException {
		try {
			NmxField value = triples.getObjectWithSubjectPredicate(NmxFieldFactory.load(subject), NmxFieldFactory.load(predicate));
			// Expiration is the only optional predicate. Any other missing predicate is a format
			// error.
			if (predicate.equals(URI_EXPIRATION_DATE) && (value == null)) {
				return null;
			}
			if (value == null) {
				throw new IOException("No " + predicate + " object found");
			}
			return value.getString();
		} catch (MultipleValuesException e) {
			// More than one object for a predicate is also a format error.
			throw new IOException("Multiple " + predicate + " objects found");
		}
	}

	/**
	 * Clear any existing licence data and start fresh.
	 */
	public void clear() {
		// The expiration date, enabled flag and private key are left as they are.
		m_creationDate = new Date();
		m_features.clear();
		m_productName = null;
		m_serialNumber = 0;
	}
}
