package ca.syberia.licence;

import java.io.IOException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Date;

/**
 * A set of named features plus product name, serial number and dates, saved to and read from a
 * signed file.
 */
public interface Licence {

	/**
	 * Enable or disable the specified feature.
	 * 
	 * @param name
	 * @param isEnabled
	 */
	public void setFeature(String name, boolean isEnabled);

	/**
	 * Return true if the given feature is enabled.
	 * 
	 * @param name
	 * @return boolean
	 */
	public boolean isFeatureEnabled(String name);

	/** 
	 * Return the serial number this licence should use.
	 */
	public int getSerialNumber();

	/** 
	 * Set the serial number this licence should use.
	 */
	public void setSerialNumber(int serialNumber);

	/**
	 * In ActualLicence this defaults to the time the licence object was created.
	 */
	public Date getCreationDate();

	/**
	 * Return the creation date in the format yyyy/MM/dd.
	 * 
	 * @return creation date string.
	 */
	public String getCreationDateString();

	/**
	 * Set the creation date for this licence.
	 * 
	 * @param date Creation date for this licence.
	 */
	public void setCreationDate(Date date);

	/**
	 * Set the creation date of this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @param date Creation date for this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @throws ParseException Date could not be parsed.
	 */
	public void setCreationDate(String date) throws ParseException;

	/**
	 * Null means the licence never expires. getExpirationDateMillis reports that case as
	 * Long.MAX_VALUE.
	 */
	public Date getExpirationDate();

	/**
	 * True if this licence has an expiration date.
	 */
	public default boolean licenceExpires() {
		return getExpirationDate() != null;
	}

	/**
	 * The expiration date, or null for a licence that does not expire.
	 */
	public default Date getLicenceExpirationDate() {
		return getExpirationDate();
	}

	/**
	 * Return the expiration date in the format yyyy/MM/dd.
	 * 
	 * @return expiration date string.
	 */
	public String getExpirationDateString();

	/**
	 * Return the expiration date in milliseconds, or the highest valued long if this licence
	 * does not have an expiration date.
	 */
	public long getExpirationDateMillis();

	/**
	 * Set the expiration date in this licence.
	 * 
	 * @param date Expiration date of this licence, null is valid and indicates
	 * no expiration date.
	 */
	public void setExpirationDate(Date date);

	/**
	 * Set the expiration date in this licence given a value in milliseconds.
	 * 
	 * @param millis Expiration time of this licence, Long.MAX_VALUE indicates
	 * that this licence has no expiration date.
	 */
	public void setExpirationDateMillis(long millis);

	/**
	 * Set the expiration date in this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @param date Expiration date for this licence in the format
	 * yyyy/MM/dd.
	 * 
	 * @throws ParseException Date could not be parsed.
	 */
	public void setExpirationDate(String date) throws ParseException;

	public String getProductName();

	public void setProductName(String name);

	/**
	 * In ActualLicence, while this is false, isFeatureEnabled returns true for every name.
	 */
	public boolean isEnabled();

	/**
	 * Enable/disable the licence feature all together.
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Write this licence's data to the given file and sign it.
	 *
	 * @param fileName Full path and filename of destination file.
	 * @throws IOException Could not write to disk.
	 */
	public void writeFile(String fileName) throws IOException;

	/**
	 * Read the specified licence file and populate this licence object.
	 * 
	 * @param fileName Full path to filename.
	 * @throws SignatureException File did not validate.
	 * @throws ParseException File format error.
	 * @throws IOException Could not read from disk.
	 */
	public void readFile(String fileName) throws IOException, ParseException, SignatureException;

	/**
	 * Clear any existing licence data and start fresh.
	 */
	public void clear();
}
