package ca.syberia.field;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintain a collection of terms and their corresponding tokens.
 */
public class TokenDictionary {
	
	/** Largest token value that can be defined, $FFFFFF inclusive. */
	private static final int MAX_DEFINABLE_TOKEN = 0xFFFFFF;
	
	/** Last predefined even token is $FE inclusive. Anything less than or equal to this is predefined. */
	private static final int PREDEFINED_BOUNDARY = 0xFF;
	
	/** Predefined tokens, keyed by token number (Long). */
	private static HashMap PREDEFINED_DICTIONARY = null;
	
	/** 
	 * The reverse lookup version of PREDEFINED_DICTIONARY. This map
	 * has the string value as the key and the Token instance as the value.
	 */
	private static HashMap PREDEFINED_REVERSE_DICTIONARY = null;

	/** Complete URIs start with the following. */
	private static final String HTTP_PREFIX = "http://";

	/** Main dictionary table maps token (Long) to TokenEntry. */
	private final HashMap m_table = new HashMap();
	
	/** The byte size of this dictionary. */
	private int m_byteSize = -1;
	
	/**
	 * Next user defined token. Tokens less than or equal to 255
	 * are reserved, and so is anything else that is odd.
	 */
	private long m_nextAvailableToken = 256;

	/**
	 * Create an empty dictionary.
	 */
	public TokenDictionary() {
		
	}
	
	/**
	 * Create a dictionary initialized with token/string pairs.
	 * Each defined token should have a corresponding string value
	 * at the same index as the token. 
	 * 
	 * @param tokens Tokens to set.
	 * @param values Corresponding strings to set.
	 */
	public TokenDictionary(long[] tokens, String[] values) {
		// Each tokens[i] is paired with values[i]. Entries go straight into the table with no
		// range, parity or duplicate check, so a later duplicate token replaces an earlier one.
		if (tokens.length != values.length) {
			return; // this should throw an exception
		}
		for (int i = 0; i < tokens.length; i++) {
			m_table.put(new Long(tokens[i]), new TokenEntry(null, new NmxString(values[i]), this));
		}
	}
	
	/**
	 * Create a Dictionary object from data coming from the given source.
	 * 
	 * @param stream Source to read.
	 * @param size How many bytes to read.
	 * @throws IOException
	 */
	public TokenDictionary(DataInput stream, int size) throws IOException {
		// The table is filled entirely from the stream. See read for how size bounds the loop.
		read(stream, size);
	}

	/**
	 * Given a token, return the string value or null if the token is
	 * not defined. This will return the empty string if existing token
	 * maps to the empty string.
	 * 
	 * @param number Token to lookup.
	 * @return String value, or null if the token is not defined.
	 */
	public String get(long number) {
		NmxField token = getToken(number);
		if (token == null) {
			return null;
		}
		return token.toString();
	}
	
	/**
	 * Given a token, return the corresponding Token if it exists.
	 * 
	 * @param number Token number to lookup.
	 * @return Token or null if the token does not exist in this dictionary.
	 */
	public Token getToken(long number) {
		// Zero always maps to the blank token, before any other check.
		if (number == 0) {
			return Token.BLANK_TOKEN;
		}
		
		// Negative numbers never resolve. That is why -1 can serve as the "not found" result of
		// getNumber.
		if (number < 0) {
			return null;
		}
		
		// Anything classed as predefined (zero, below 255, or odd) is looked up only in the
		// predefined map, even if m_table holds the same number. The result is null if
		// PredefinedTokens has no such token.
		if (isPredefined(number)) {
			return (Token) getPredefinedTokensMap().get(new Long(number));
		}
		
		// Only even numbers above 255 reach the user table, e.g. 258 but not 257.
		if (isDefined(number)) {	
			TokenEntry entry = (TokenEntry) m_table.get(new Long(number));
			if (entry == null) {
				return null;
			}
			// A new LookupToken is built on each call. Its absolute flag comes from the resolved
			// prefix+value string.
			return new LookupToken(number, entry.toString(), isAbsolute(entry.toString()));
		}
		
		return null;
	}
	
	/**
	 * Return true if the given string is absolute.
	 * 
	 * @param theString
	 * @return true if the string has a protocol prefix like "http://" so can't be prefixed.
	 */
	public boolean isAbsolute(String theString) {
		if (theString.startsWith(HTTP_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Search this dictionary for the given string and return the corresponding token if
	 * it's in this dictionary.
	 * 
	 * @param string the term to search for.
	 * @return -1 if the requested string has no token in this dictionary.
	 */
	public long getNumber(String string) {
		// A missing string gives -1, which getToken(long) never resolves.
		Token token = getToken(string);
		if (token == null) {
			return -1;
		}
		return token.getNumber();
	}
	
	/**
	 * Search this dictionary for the given string and return the corresponding Token if
	 * it's in this dictionary.
	 * 
	 * @param string the term to search for.
	 * @return null if the string is not in this dictionary's token table.
	 */
	public Token getToken(String string) {
		
		// The empty string always maps to the blank token (number 0) and never reaches the tables.
		if (string.length() == 0) {
			return Token.BLANK_TOKEN;
		}
		
		// This is a linear scan over resolved strings. User entries are checked first, so one
		// whose string equals a predefined term wins over the predefined token.
		Iterator keyIterator = m_table.keySet().iterator();
		while (keyIterator.hasNext()) {
			Long key = (Long) keyIterator.next();
			TokenEntry entry = (TokenEntry) m_table.get(key);
			if (string.equals(entry.toString())) {
				return new LookupToken(key.longValue(), entry.toString(), isAbsolute(entry.toString()));
			}
		}
		
		// check predefined tokens, they have a reverse lookup map
		Token predefinedToken = (Token) getPredefinedTokensReverseMap().get(string);
		// Null when neither table holds the string.
		return predefinedToken;
	}

	/**
	 * Put the given string into this dictionary's token table
	 * if it not already present. If a token already exists
	 * for the string no change will be made. If the string
	 * does not exist in this dictionary's token table, it is
	 * assigned the next available, unused token.
	 * 
	 * @param string Value to set.
	 * @return Token assigned.
	 */
	public long put(String string) {
		// Any put invalidates the cached byte size.
		m_byteSize = -1;

		// this will return a predefined only if the string and it's
		// predefined are the same.
		long token = getNumber(string);
		// Existing strings, predefined terms included, keep their token and no entry is added.
		if (token != -1) {
			return token;
		}
		
		// New strings always get an even number above 256.
		token = getNextAvailableToken();		
		put(token, null, new NmxString(string));
		return token;
	}
	
	/**
	 * This method ensures that the correct values get set and the table is in a
	 * consistent state.
	 * 
	 * @param key Token to set.
	 * @param prefix Prefix for prefix and suffix mechanism, can be null.
	 * @param value Value for the prefix/suffix mechanism that corresponds to key.
	 * @return Token just added. 
	 */
	public long put(long key, Token prefix, NmxField value) {
		// There is no predefined or duplicate check here, so an existing entry under key is
		// replaced. Only the upper bound is enforced, in put(TokenEntry, long).
		TokenEntry entry = new TokenEntry(prefix, value, this);
		put(entry, key);
		return key;
	}
	
	/**
	 * A token is predefined if it is odd or if it is less than or equal
	 * to PREDEFINED_BOUNDARY.
	 * 
	 * @param token Token to check.
	 * @return true if it is a predefined token.
	 */
	public boolean isPredefinedToken(long token) {
		// Example: 0x80 and 0x101 are predefined, 0x100 is not. This agrees with isPredefined
		// despite its < test, because 255 is odd.
		return token <= TokenDictionary.PREDEFINED_BOUNDARY || token % 2 == 1;
	}
	
	private void put(TokenEntry entry, long key) {
		m_byteSize = -1;
		
		// 0xFFFFFF is 16777215. Larger keys throw before the table changes.
		if (key > MAX_DEFINABLE_TOKEN) {
			throw new TokenValueInvalidException("Token is too big: " + key);
		}
		
		m_table.put(new Long(key), entry);	
	}
	
	private long getNextAvailableToken() {
		// Stepping by 2 from an even start means odd (predefined) numbers are never handed out.
		// The counter starts at 256 and is advanced before use, so the first call yields 258.
		// Numbers already in the table are skipped.
		m_nextAvailableToken += 2;
		while (isDefined(m_nextAvailableToken)) {
			m_nextAvailableToken += 2;
		}
		return m_nextAvailableToken;
	}

	/**
	 * Create a token entry with the given values. Fails if the token
	 * is predefined or already present.
	 * 
	 * @param string Value to set.
	 * @param number Token to set.
	 * @throws TokenAlreadyDefinedException If the value is null, or the token is predefined or already defined.
	 */
	private void put(String string, long number) throws TokenAlreadyDefinedException {
		m_byteSize = -1;
		
		// A null string or a predefined number is rejected before the table is touched.
		if ((string == null) || (isPredefined(number))) {
			throw new TokenAlreadyDefinedException(number + ": " + get(number));
		}
		
		Long key = new Long(number);
		TokenEntry prevValue = (TokenEntry) m_table.get(key);
		// Existing entries are never overwritten here, unlike put(long, Token, NmxField).
		if (prevValue != null) {
			throw new TokenAlreadyDefinedException(number + ": " + get(number));
		}
		
		m_table.put(key, new TokenEntry(null, new NmxString(string), this));
	}
	
	/**
	 * Add token map data to our dictionary.
	 * 
	 * @param tokens Tokens to add.
	 * @param values Corresponding strings to set.
	 * @throws TokenAlreadyDefinedException If predefined token set.
	 */
	public void put(long[] tokens, String[] values) {
		// default the byte size so it will be calculated
		m_byteSize = -1;
		
		if (tokens.length != values.length) {
			return; // this should throw an exception
		}
		// Pairs are added in order. If one throws, the pairs before it stay added.
		for (int i = 0; i < tokens.length; i++) {
			put(values[i], tokens[i]);
		}
	}

	/**
	 * Write this token dictionary to the given output.
	 * 
	 * @param stream Destination to write to.
	 * @throws IOException
	 */
	public void write(DataOutput stream) throws IOException {
		
		if (m_table == null) {
			return;
		}

		// Each entry is written as key token, prefix (blank token when none), then value, in
		// unspecified HashMap order. read expects this three-field layout.
		Iterator keyIt = m_table.keySet().iterator();
		while (keyIt.hasNext()) {
			Long key = (Long) keyIt.next();
			TokenEntry entry = (TokenEntry) m_table.get(key);
			new LookupToken(key.longValue(), true).write(stream);
			entry.getPrefix().write(stream);
			entry.getValue().write(stream);
		}
	}
	
	/**
	 * Read size bytes to populate this token dictionary.
	 * 
	 * @param stream Data source.
	 * @param size Number of bytes to read.
	 * @throws IOException
	 */
	public void read(DataInput stream, int size) throws IOException {
		m_byteSize = -1;
		int readBytes = 0;
		
		// Each record's encoded size is added after it is read. The loop therefore ends once the
		// total reaches or passes size, and a record straddling size is read whole. Keys are
		// stored without range or parity checks and overwrite existing entries.
		while (readBytes < size) {
			long key = NmxField.readNPInt(stream.readByte(), stream);
			NmxField prefix = NmxFieldFactory.load(stream);
			NmxField value = NmxFieldFactory.load(stream);
			m_table.put(new Long(key), new TokenEntry(prefix, value, this));
			readBytes += 
				NmxField.getByteSize(key) + prefix.getByteSize() + value.getByteSize();
		}
	}
	
	/**
	 * Return the byte size of this dictionary. This will not set the prefix and value
	 * tokens if they are not already cached. If you call this method before disassembling
	 * strings, it will not be very accurate. TODO: fix this.
	 * 
	 * @return byte size of this dictionary.
	 */
	public int size() {

		// A negative value means stale. Every mutating method resets it to -1 so the next call
		// recomputes.
		if (m_byteSize < 0) {
			
			m_byteSize = 0;
	
			Iterator keyIt = m_table.keySet().iterator();
			while (keyIt.hasNext()) {
				Long key = (Long) keyIt.next();
				TokenEntry entry = (TokenEntry) m_table.get(key);
				// Per entry, this adds the entry size (prefix, or blank token when absent, plus
				// value) and the encoded size of the key.
				m_byteSize += entry.size();
				m_byteSize += NmxField.getByteSize(key.longValue());
			}
		}
		
		return m_byteSize;
	}
	
	/**
	 * Return the number of predefined and user-defined tokens in this dictionary.
	 * 
	 * @return Number of tokens in this dictionary.
	 */
	public int numTokens() {
		// The count includes the predefined map, loaded on first use, so an empty dictionary still
		// reports the predefined count.
		return getPredefinedTokensMap().size() + m_table.size();
	}

	/**
	 * Return an array of the non predefined tokens.
	 * 
	 * @return Array of tokens.
	 */
	public long[] getTokens() {
		// Only user-table keys are returned, in HashMap iteration order.
		long[] tokens = new long[m_table.size()];
		int i = 0;
		Iterator keyIt = m_table.keySet().iterator();
		while (keyIt.hasNext()) {		
			tokens[i] = ((Long) keyIt.next()).longValue();
			i += 1;
		}
		return tokens;
	}
	
	/**
	 * Clear this dictionary's token table.
	 */
	public void clear() {
		m_byteSize = -1;
		// Predefined tokens are static and unaffected. m_nextAvailableToken is not reset, so
		// assigned numbers keep rising after a clear.
		m_table.clear();
	}

	/**
	 * Return true if the given token is a user-defined token present
	 * in this dictionary's table.
	 * 
	 * @param token Token to check.
	 * @return true if token is defined, false otherwise.
	 */
	private boolean isDefined(long token) {
		// The number must be even and above 255, so a table entry under a predefined number is
		// never reported as defined.
		return ((token > PREDEFINED_BOUNDARY) && (token % 2 == 0) && (m_table.containsKey(new Long(token))));
	}

	/**
	 * Return true if the given token is predefined and read only.
	 * 
	 * @param token Token to check.
	 * @return true if token is predefined, false otherwise.
	 */
	private boolean isPredefined(long token) {
		// Zero is already covered by the < test. Odd numbers of any size are predefined, e.g.
		// 0x1001.
		return (token == 0) || (token < PREDEFINED_BOUNDARY) || (token % 2 == 1);
	}
	
	/**
	 * Access the reverse mapping of string to corresponding predefined Token.
	 */
	private static Map getPredefinedTokensReverseMap() {
		// The reverse map is filled only inside getPredefinedTokensMap, so that call must come
		// first.
		getPredefinedTokensMap(); // force the reverse map to be loaded
		return PREDEFINED_REVERSE_DICTIONARY;
	}
	
	/**
	 * This loads the predefined token mapping. Whenever the PredefinedTokens class is
	 * found, the cross reference is retrieved via reflection.
	 */
	private static HashMap getPredefinedTokensMap() {
		// Both maps are created before reflection runs. On any failure they stay empty rather than
		// null, and loading is not retried.
		if (PREDEFINED_DICTIONARY == null) {
			PREDEFINED_DICTIONARY = new HashMap();
			PREDEFINED_REVERSE_DICTIONARY = new HashMap();
			try {
				Class predefinedTokensClass = Class.forName("ca.syberia.field.PredefinedTokens");
				Field[] fields = predefinedTokensClass.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					// Only public fields of type Token are collected. get(null) reads them as
					// static fields.
					if (Modifier.isPublic(fields[i].getModifiers())) {
						if (fields[i].getType().equals(Token.class)) {
							Token predefinedToken = (Token) fields[i].get(null);
							PREDEFINED_DICTIONARY.put(new Long(predefinedToken.getNumber()), predefinedToken);
							// If two tokens share a string, the later one stays in the reverse
							// map. Which is later follows getDeclaredFields order, which is
							// unspecified.
							PREDEFINED_REVERSE_DICTIONARY.put(predefinedToken.getString(), predefinedToken);
						}
					}
				}
			} catch (ClassNotFoundException notFound) {
				notFound.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return PREDEFINED_DICTIONARY;
	}
	
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof TokenDictionary)) {
			return false;
		}
		
		TokenDictionary td = (TokenDictionary) o;
		// Both sides add the same predefined count, so this in effect compares user-table sizes.
		if (td.numTokens() != this.numTokens()) {
			return false;
		}
		
		Iterator keyIt = m_table.keySet().iterator();
		while (keyIt.hasNext()) {
			Long key = (Long) keyIt.next();
			TokenEntry myEntry = (TokenEntry) m_table.get(key);
			// Each own entry's resolved string must match what the other dictionary returns for
			// the same key. get returns null for a missing key, which never equals a string.
			String myString = myEntry.getPrefix().getString() + myEntry.getValue().getString();
			if (!myString.equals(td.get(key))) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Private inner class for token entry values to hide the prefix from
	 * clients and manage token prefixing from within.
	 */
	private static class TokenEntry {
		private NmxField m_prefix;
		private NmxField m_value;
		private TokenDictionary m_dictionary;
		
		/**
		 * Entries built here never resolve tokens, since m_dictionary stays null.
		 */
		TokenEntry(NmxField prefix, NmxField value) {
			setPrefix(prefix);
			setValue(value);
		}
		
		TokenEntry(NmxField prefix, NmxField value, TokenDictionary dictionary) {
			setPrefix(prefix);
			setValue(value);
			m_dictionary = dictionary;
		}
		
		/**
		 * A null prefix reads as the blank token. Unresolved fields are resolved against the
		 * owning dictionary on first read.
		 */
		NmxField getPrefix() {
			if (m_prefix == null) {
				return Token.BLANK_TOKEN;
			}
			if (!m_prefix.isStringReady() && (m_dictionary != null)) {
				m_prefix.setTokens(m_dictionary);
			}
			return m_prefix;
		}
		
		void setPrefix(NmxField prefix) {
			// A null argument leaves the current prefix in place, so this method can never clear
			// it.
			if (prefix != null) {
				m_prefix = prefix;					
			}
		}
		
		/**
		 * Return the value of this token entry. By design, value fields
		 * are translated if they are not. The entire premise of tokens and prefixing
		 * is to give the illusion that it is not even there at all.
		 * 
		 * @return Translated suffix.
		 */
		NmxField getValue() {
			if (m_value == null) {
				return null;
			}
			if (!m_value.isStringReady() && (m_dictionary != null)) {
				m_value.setTokens(m_dictionary);
			}
			return m_value;
		}
		
		void setValue(NmxField value) {
			m_value = value;
		}
		
		public String toString() {
			return getPrefix().getString() + getValue().getString();
		}

		/**
		 * Uses the stored fields as they are, without the resolution that getPrefix and getValue
		 * perform.
		 */
		int size() {
			int size = 0;
			if (m_prefix == null) {
				size += Token.BLANK_TOKEN.getByteSize();
			} else {
				size += m_prefix.getByteSize();
			}
			size += m_value.getByteSize();
			return size;
		}
	}

}
