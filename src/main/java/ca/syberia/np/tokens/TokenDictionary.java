package ca.syberia.np.tokens;

import ca.syberia.np.exception.TokenAlreadyDefinedException;
import ca.syberia.np.exception.TokenValueInvalidException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A token dictionary is a list of token numbers and their corresponding values.
 * 
 * 
 */
public class TokenDictionary {
  /**
   * Keys are Long token numbers and values are TokenEntry objects. Only this dictionary's own
   * tokens are held here; predefined tokens live in the shared static maps.
   */
  private HashMap   m_table              = new HashMap();              //private Token hash map

  /**
   * Cached serialized size in bytes. -1 means stale and makes size() recompute it, so every
   * mutator resets it.
   */
  private int       m_byteSize           = -1;

  /**
   * Last automatically assigned number. It starts at 0, so the first assigned token is 2.
   */
  private long      m_nextAvailableToken = 0;                          // tokens are even numbers only

  /**
   * Upper bound checked by the private put(TokenEntry, long): 0xffffff is 16777215.
   */
  private static final int MAX_DEFINABLE_TOKEN = 0xffffff;

  //maps Long token number to Token
  private static HashMap PREDEFINED_DICTIONARY = null;

  //maps String token representation to Token
  private static HashMap PREDEFINED_REVERSE_DICTIONARY = null;

  /**
   * default constructor
   */
  public TokenDictionary() {

  }

  /**
   * constructor
   * 
   * @param tokens
   *          numerical token
   * @param values
   *          string token
   */
  public TokenDictionary(long[] tokens, String[] values) {
    if (tokens.length == values.length) {
      for (int i = 0; i < tokens.length; i++) {
        // Entries go straight into the table, with no size or duplicate check. Arrays of unequal
        // length leave the dictionary empty.
        m_table.put(new Long(tokens[i]), new TokenEntry(null, new LookupToken(values[i]), this));
      }
    }
  }

  /**
   * constructor
   * 
   * @param stream
   *          source stream (byte array)
   * @param size
   *          number of bytes to read
   * @throws IOException
   */
  public TokenDictionary(DataInput stream, int size) throws IOException {
    read(stream, size);
  }

  /**
   * lookup value of token number
   * 
   * @param number
   *          token number
   * @return string value of token
   */
  public String get(long number) {
    Token token = getToken(number);
    if (token == null) {
      return null;
    }
    else {
      return token.toString();
    }
  }

  /**
   * lookup token of token number
   * 
   * @param number
   *          token number
   * @return token
   */
  public Token getToken(long number) {

    //special case
    if (number == 0) {
      // 0 is reserved for the blank token and is never looked up in either map.
      return Token.BLANK_TOKEN;
    }

    if (number < 0) {
      return null;
    }

    Token token;
    // Odd numbers are answered only from the predefined map and even numbers only from the local
    // table.
    if (isPredefined(number)) {
      token = (Token) getPredefinedTokensMap().get(new Long(number));
      return token;
    }
    else if (isDefined(number)) {
      TokenEntry tokenEntry = (TokenEntry) m_table.get(new Long(number));
      if (tokenEntry == null) {
        return null;
      }
      else {
        // Builds a new token carrying the combined prefix and value string, not the stored entry.
        return new LookupToken(number, tokenEntry.toString());
      }
    }
    else {
      return null;
    }
  }

  /**
   * lookup token number of the string
   * 
   * @param s
   *          string value
   * @return token number
   */
  public long getNumber(String s) {
    Token token = getToken(s);
    if (token == null) {
      // -1 means not found. A real token number is never negative, because getToken(long) returns
      // null for those.
      return -1;
    }
    else {
      return token.getNumber();
    }
  }

  /**
   * lookup token of the string
   * 
   * @param s
   *          string value
   * @return token
   */
  public Token getToken(String s) {
    // The empty string maps to the blank token before any search.
    if (s.length() == 0) {
      return Token.BLANK_TOKEN;
    }

    // Local entries are searched before predefined ones, so a local string that equals a
    // predefined one resolves to the local number.
    Iterator keyIterator = m_table.keySet().iterator();
    while (keyIterator.hasNext()) {
      Long key = (Long) keyIterator.next();
      TokenEntry tokenEntry = (TokenEntry) m_table.get(key);

      //this is a linear search 
      if (s.equals(tokenEntry.toString())) {
        return new LookupToken(key.longValue(), tokenEntry.toString());
      }
    }
    return (Token) getPredefinedTokensReverseMap().get(s);

  }

  /**
   * put a new entry into dictionary, the token number is automatically assigned
   * 
   * @param value
   *          string value
   * @return the unique token number assigned
   */
  public long put(String value) {
    m_byteSize = -1;

    // An already known string, local or predefined, keeps its number, so this never adds a
    // duplicate string.
    long token = getNumber(value);
    if (token != -1) {
      return token;
    }

    token = this.getNextAvailableToken();
    this.put(token, null, new LookupToken(value));
    return token;
  }

  /**
   * adds a new entry, replacing any entry with the same token number
   * 
   * @param token
   *          token number to use
   * @param prefix
   *          prefix string value, can be null
   * @param value
   *          literal string value
   * @return token number
   */
  public long put(long token, Token prefix, Token value) {
    m_byteSize = -1;

    TokenEntry tokenEntry = new TokenEntry(prefix, value, this);
    put(tokenEntry, token);

    return token;
  }

  /**
   * is token odd number?
   * 
   * @param token
   * @return boolean
   */
  public boolean isPredefinedToken(long token) {
    // Java's % keeps the sign: -3 % 2 is -1, so only positive odd numbers pass.
    return ((token % 2) == 1);
  }

  private void put(TokenEntry tokenEntry, long token) {
    // Only the upper bound is checked here.
    if (token > MAX_DEFINABLE_TOKEN) {
      throw new TokenValueInvalidException("Token is too big: " + token);
    }

    m_table.put(new Long(token), tokenEntry);
  }

  private long getNextAvailableToken() {
    // Steps by 2 so generated tokens stay even, giving 2, 4, 6 and skipping numbers already
    // defined. put() throws once the step passes MAX_DEFINABLE_TOKEN.
    m_nextAvailableToken = m_nextAvailableToken + 2;
    while (isDefined(m_nextAvailableToken)) {
      m_nextAvailableToken = m_nextAvailableToken + 2;
    }

    return m_nextAvailableToken;
  }

  private void put(String value, long token)
      throws TokenAlreadyDefinedException {
    m_byteSize = -1;

    // Odd numbers and 0 belong to the predefined set and are refused. A null value is refused with
    // the same exception.
    if (value == null || isPredefined(token)) {

      throw new TokenAlreadyDefinedException("" + token + ": " + this.get(token));
    }
    else {
      Long key = new Long(token);
      TokenEntry prevValue = (TokenEntry) m_table.get(key);
      // Unlike put(long, Token, Token), an existing entry is kept and the call throws.
      if (prevValue != null) {
        throw new TokenAlreadyDefinedException("" + token + ": " + this.get(token));
      }
      m_table.put(key, new TokenEntry(null, new LookupToken(value), this));
    }
  }

  /**
   * Puts token definition in the dictionary.
   * 
   * @param tokens
   *          Value of the tokens to be entered.
   * @param values
   *          Strings of the defined tokens.
   */
  public void put(long[] tokens, String[] values) {
    m_byteSize = -1;

    // Unequal lengths are ignored silently. If one pair throws, the pairs before it stay stored.
    if (tokens.length != values.length) {
      return;
    }

    for (int i = 0; i < tokens.length; ++i) {
      this.put(values[i], tokens[i]);
    }

  }

  /**
   * Writes the token dictionary in the form of byte array to the given DataOutput
   */
  public void write(DataOutput stream) throws IOException {
    if (m_table == null) {
      return;
    }
    // Each record is written as number, prefix, value, the order read() expects. HashMap iteration
    // leaves the record order unspecified.
    Iterator keyIt = m_table.keySet().iterator();
    while (keyIt.hasNext()) {
      Long key = (Long) keyIt.next();
      TokenEntry tokenEntry = (TokenEntry) m_table.get(key);
      (new LookupToken(key.longValue())).write(stream);
      tokenEntry.getPrefix().write(stream);
      tokenEntry.getValue().write(stream);
    }
  }

  /**
   * Reads in the token dictionary from the given DataInput.
   */
  public void read(DataInput stream, int size) throws IOException {
    m_byteSize = -1;

    int readBytes = 0;
    while (readBytes < size) {
      // Each record is a key, a prefix and a value. The key's first byte is read here and passed
      // to readNPInt.
      long key = Token.readNPInt(stream.readByte(), stream);
      Token prefix = Token.load(stream);
      Token value = Token.load(stream);
      m_table.put(new Long(key), new TokenEntry(prefix, value, this));
      // The loop stops on the byte count, so size must equal the summed record sizes. A record
      // that runs past size is still stored.
      readBytes += Token.getByteSize(key) + prefix.getByteSize() + value.getByteSize();
    }
  }

  /**
   * The size which the token dictionary takes up.
   */
  public int size() {
    // Sums key, prefix and value bytes for each entry, matching what write() emits.
    if (m_byteSize < 0) {
      m_byteSize = 0;
      Iterator keyIt = m_table.keySet().iterator();
      while (keyIt.hasNext()) {
        Long key = (Long) keyIt.next();
        TokenEntry tokenEntry = (TokenEntry) m_table.get(key);
        m_byteSize += tokenEntry.size();

        m_byteSize += Token.getByteSize(key.longValue());
      }
    }
    return m_byteSize;
  }

  /**
   * The number of tokens contained in the dictionary.
   * 
   * @return int
   */
  public int numTokens() {
    // Adds every predefined token, so even an empty dictionary counts them.
    return getPredefinedTokensMap().size() + m_table.size();
  }

  public long[] getTokens() {
    long[] tokens = new long[m_table.size()];
    int i = 0;

    Iterator keyIt = m_table.keySet().iterator();
    while (keyIt.hasNext()) {
      tokens[i] = ((Long) keyIt.next()).longValue();
      ++i;
    }
    return tokens;
  }

  /**
   * clear the token dictionary
   */
  public void clear() {
    m_byteSize = -1;

    m_table.clear();
  }

  /**
   * is it entered in the dictionary?
   * 
   * @param token
   *          token number
   * @return boolean
   */
  private boolean isDefined(long token) {
    // Odd numbers are never considered defined, even if they are present in the table.
    return ((token % 2 == 0) && m_table.containsKey(new Long(token)));
  }

  /**
   * is it predefined token (0 or odd token numbers)?
   * 
   * @param token
   *          token number
   * @return boolean
   */
  private boolean isPredefined(long token) {
    return ((token % 2 == 1) || (token == 0));
  }

  private static HashMap getPredefinedTokensReverseMap() {
    // Called for its side effect: building the forward map also fills the reverse map.
    getPredefinedTokensMap();
    return PREDEFINED_REVERSE_DICTIONARY;
  }

  /**
   * Create (if it has not already been created) and determine the hashmap of predefined tokens.
   * requires reading the PredefinedTokens class and creating a map of the tokens and also a reverse map
   * Obtain the token dictionary of the tokens. since all of the predefined tokens can be loaded at once,
   * a dictionary the size of the number of tokens defined will be created. the dictionary can be accessed
   * by the token number or the token's literal string value.
   */
  private static HashMap getPredefinedTokensMap() {
    //The dictionary has already been created, no need to create a new one
    if (PREDEFINED_DICTIONARY != null) {
      return PREDEFINED_DICTIONARY;
    }

    // Both maps are assigned before reflection runs, so after a failure they stay empty or partly
    // filled and are not rebuilt.
    PREDEFINED_DICTIONARY = new HashMap();
    PREDEFINED_REVERSE_DICTIONARY = new HashMap();
    //if it has not been created, collect the public fields of PredefinedTokens
    try {
      Class predefinedTokensClass = Class.forName("ca.syberia.np.tokens.PredefinedTokens");
      Field[] fields = predefinedTokensClass.getDeclaredFields();
      for (int i = 0; i < fields.length; ++i) {

        // Public fields are read statically with get(null) and cast to Token.
        if (Modifier.isPublic(fields[i].getModifiers())) {
          Token predefinedToken = (Token) fields[i].get(null);

          PREDEFINED_DICTIONARY.put(new Long(predefinedToken.getNumber()), predefinedToken);
          PREDEFINED_REVERSE_DICTIONARY.put(predefinedToken.getString(), predefinedToken);

        }
      }

    }
    //something went wrong, we must be able to get the default class description to get tokens
    catch (ClassNotFoundException e) {
      // Errors are only printed; lookups then see whatever the maps already hold.
      e.printStackTrace();
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    catch (SecurityException e) {
      e.printStackTrace();
    }
    return PREDEFINED_DICTIONARY;
  }

  /**
   * Utility class which contains a single entry in the private token dictionary.
   * Contains the prefix and the suffix for that particular token
   */
  private static class TokenEntry {
    private Token           m_prefix;
    private Token           m_value;

    private TokenDictionary m_dictionary;

    /**
     * Without a dictionary, getPrefix and getValue never call setTokens.
     */
    TokenEntry(Token prefix, Token value) {
      setPrefix(prefix);
      setValue(value);
    }

    TokenEntry(Token prefix, Token value, TokenDictionary dictionary) {
      setPrefix(prefix);
      setValue(value);
      m_dictionary = dictionary;
    }

    Token getPrefix() {
      // A missing prefix reads as the blank token, so this never returns null.
      if (m_prefix == null) {
        return Token.BLANK_TOKEN;
      }
      else {

        // Tokens that are not ready yet are bound to the owning dictionary on first access.
        if (!m_prefix.isReady() && m_dictionary != null) {
          m_prefix.setTokens(m_dictionary);
        }
        return m_prefix;
      }
    }

    void setPrefix(Token prefix) {
      // A null prefix leaves the current prefix unchanged.
      if (prefix != null) {
        m_prefix = prefix;
      }
    }

    Token getValue() {
      if (m_value == null) {
        return null;
      }
      else {

        if (!m_value.isReady() && m_dictionary != null) {
          m_value.setTokens(m_dictionary);
        }
        return m_value;
      }
    }

    void setValue(Token value) {
      m_value = value;
    }

    public String toString() {
      return getPrefix().getString() + (getValue().getString());
    }

    int size() {
      int size = 0;

      // Counts a missing prefix as a blank token, the same way getPrefix reports it.
      if (m_prefix == null) {
        size += Token.BLANK_TOKEN.getByteSize();
      }
      else {
        size += m_prefix.getByteSize();
      }
      size += m_value.getByteSize();
      return size;
    }

  }

  /**
   * Overrides the equals method in Object class.
   * 
   * @param o
   *          another token dictionary
   */
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    if (!(o instanceof TokenDictionary)) {
      return false;
    }

    TokenDictionary td = (TokenDictionary) o;

    // Counts are compared first. After that, only this dictionary's keys are checked, against
    // td.get.
    if (td.numTokens() != numTokens()) {
      return false;
    }

    Iterator keyIt = m_table.keySet().iterator();
    while (keyIt.hasNext()) {
      Long key = (Long) keyIt.next();
      TokenEntry myEntry = (TokenEntry) m_table.get(key);
      String myString = myEntry.getPrefix().getString() + (myEntry.getValue().getString());
      if (!(myString.equals(td.get(key.longValue())))) {
        return (false);
      }
    }

    return true;
  }

}
