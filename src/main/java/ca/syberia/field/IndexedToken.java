package ca.syberia.field;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * This token consists of an index of an NmxField.
 * Here's the layout of the encoding number:
 *    Bits 0 - 7:  the index
 *    Bits 8 - 20: the number of the token pointed to
 *    Bit 23:      the separator string
 *       0 = #_ eg. Earthwork #_4
 *       1 = blank eg. 9877 ST2
 *
**/
public class IndexedToken extends AlgorithmToken {

   /**
    * Values index SEPARATOR and are stored in bit 23 of the encoding number, so the array order is
    * part of the encoding.
    */
   public static final int SEPARATOR_HASH_UNDERSCORE = 0;
   public static final int SEPARATOR_BLANK = 1;
   private static final String[] SEPARATOR = {"#_", " "};

   private static final byte ALGORITHM_ID = 2;
   /**
    * The encoding number is 24 bits: index in bits 0-7, field number in bits 8-20, separator in
    * bit 23. For example, field 5 with index 3 gives 5 << 8 | 3 = 0x503 = 1283.
    */
   private static final long SEPARATOR_MASK = 0x800000;
   private static final int SEPARATOR_SHIFT = 23;
   private static final long FIELD_MASK = 0x1FFF00;
   private static final int FIELD_SHIFT = 8;
   private static final long INDEX_MASK = 0xFF;
   private static final int MAX_TOKEN_NUMBER = 8191; // 13 ones in binary (FIELD MASK right shifted 8)
   private static final int MAX_INDEX = 255; // 8 (0 - 7) ones in binary (INDEX_MASK)

   private NmxField m_field;
   /**
    * -1 means "not computed yet". Each getter decodes its part lazily from this number when the
    * token was built from a number.
    */
   private long m_encodingNumber = -1L;
   private byte[] m_encoding = null;
   private int    m_index = -1;
   private int    m_separator = -1;

   /**
    * Creates a token for the given field and index, using the "#_" separator.
    *
    **/
   public IndexedToken (NmxField token, int index) throws TokenException {
      this (token, index, SEPARATOR_HASH_UNDERSCORE);
   }

   public IndexedToken (NmxField token, int index, int separator) {
      setField (token);
      setIndex (index);
      setSeparator (separator);
   }

   public IndexedToken (String string, int index) {
      this(new NmxString(string), index);
   }

   /**
    * Recreates a token of this type from its encoding number.
    *
    **/
   public IndexedToken (long number) {
      super();
      setNumber (number);
   }

   /**
    * Recreates a token of this type from a string.  The string must be of the form
    * field + separator + index
    *
    **/
   public IndexedToken (String string) throws TokenFormatException {
      parseToken (string);
   }

   public static IndexedToken get(NmxField field, int index) {
      return new IndexedToken(field, index);
   }

   public static IndexedToken get(NmxField field, int index, int separator) {
      return new IndexedToken(field, index, separator);
   }

   public static IndexedToken get(String string, int index) {
      return new IndexedToken(string, index);
   }

   /**
    * Returns the algorithm id
    *
    * @return byte
    **/
   public byte getAlgorithmId() { return ALGORITHM_ID; }

   private String getSeparator() {
      
      // Only the number constructor leaves the separator unset, so it is then decoded from bit 23.
      if (m_separator < 0) {
         m_separator = (int)((m_encodingNumber & SEPARATOR_MASK) >>> SEPARATOR_SHIFT);
      }

      return SEPARATOR[m_separator];
   }

   protected int getSeparatorNumber() { return m_separator; }

   private void setSeparator (int number) { m_separator = number; }

   /**
    * Returns the number of bytes to use to encode this token.
    *
    * @return int the number of bytes.
    **/
   protected int getNumBytesToUse(long number) {

      // A field with a positive number always encodes in a fixed 4 bytes. Otherwise the size
      // depends on the number.
      if (isTokenReady()) {
         return 4;
      }
      else {
         return getNumBytesToUseForNumber(number);
      }
   }

   public int getIndex() {

      // Decodes the index from the low 8 bits only when it was not set directly.
      if (m_index == -1 && m_encodingNumber != -1) {
         m_index = (int)(m_encodingNumber & INDEX_MASK);
      }

      return m_index;
   }

   public NmxField getField() {

      if (m_field == null && m_encodingNumber != -1) {
         // Bits 8-20 hold the field's token number, so encoding 0x000503 points to token 5.
         long tokenNumber = (m_encodingNumber & FIELD_MASK) >>> FIELD_SHIFT;

         m_field =  Token.getDefaultToken (tokenNumber);
      }

      return m_field;
   }

   /**
    * Returns the number of the field of this token.
    *
    * @return long containing the number of the field.
    **/
   public long getNumber() {
      return getField().getNumber();
   }

   /**
    * Returns the byte array encoding of this token.
    *
    * @return byte[] representation of the encoding
    *
    **/
   public byte[] getEncoding() {

      if (m_encoding == null) {
         long number = getEncodingNumber();
         int numBytesToUse = getNumBytesToUse(number);
         byte buffer[] = new byte[numBytesToUse];

         switch (numBytesToUse) {

            case 1:
               buffer[0] = (byte) getEncodingNumber();
               break;

            case 2:
               // The low bytes of the number are written big-endian. The cases must match the
               // sizes getNumBytesToUse can return.
               BigEndian.writeShort (buffer, 0, (short) number);
               break;

            case 4:
               BigEndian.writeInt (buffer, 0, (int) number);
               break;

            case 8:
               BigEndian.writeLong (buffer, 0, number);
               break;
         }

         m_encoding = buffer;
      }

      return m_encoding;
   }

   private long getEncodingNumber() {

      if (m_encodingNumber == -1) {
         // The field number is shifted above the 8 index bits and the index is ORed into the low
         // byte.
         m_encodingNumber = getField().getNumber() << FIELD_SHIFT;
         m_encodingNumber |= getIndex();
         m_encodingNumber |= ((long) Math.max(0, m_separator) << SEPARATOR_SHIFT) & SEPARATOR_MASK;
      }

      return m_encodingNumber;
   }

   /**
    * Sets the field for this channel token.  Should use only for cloning.
    *
    * @param newField the field to set this indexed token to.
    *
    **/
   public void setField (NmxField newField)
      throws TokenException {

      // Field numbers must fit the 13 bits at 8-20, so 8191 is the largest accepted.
      if (newField.getNumber() > MAX_TOKEN_NUMBER) {

         throw new TokenException(newField.getNumber() + " is too big for a IndexedToken.");
      }

      clearEncoding();
      m_field = newField;
   }

   private void clearEncoding() {
      // Decodes the parts still held only in the number before the cached encoding is dropped.
      if (m_encodingNumber != -1) {
         getField();
         getIndex();
         getSeparator();
      }
      m_encodingNumber = -1;
      m_encoding = null;
   }

   /**
    * Sets the index for this channel indexed token.  Should use only for cloning.
    *
    * @param newIndex the index to set this indexed token to.
    *
    **/
   public void setIndex (int newIndex)
      throws TokenException {

      // The index must fit the low 8 bits, so it must be from 0 to 255.
      if (newIndex < 0) {

         throw new TokenException(newIndex + " is a negative index");
      }
      if (newIndex > MAX_INDEX) {

         throw new TokenException(newIndex + " is too big of an index");
      }

      // Clears the cached number so the next getEncodingNumber() rebuilds it with the new index.
      clearEncoding();
      m_index = newIndex;
   }

   /**
    *
    * @param guts about to get the array we need written to
    * @param token the token being written
    **/
   protected void writeToken (ByteArray guts, int offset, long token) {

      if (!writeNPInt (guts, offset, getEncodingNumber(), true, true, getAlgorithmId())) {

         throw new FieldException("Token too big: " + getEncodingNumber());
      }
   }

   /**
    *
    * @param stream about to get the array we need written to
    * @param token the token being written
    **/
   protected void writeToken (DataOutput stream, long token)
      throws IOException {

      if (!writeNPInt (stream, getEncodingNumber(), true, isAlgorithm(), getAlgorithmId())) {

         throw new FieldException("Token too big: " + getEncodingNumber());
      }
   }

   public boolean isComplete() {
      return getField().isComplete();
   }

   public boolean isTokenReady() {

      return getField().getNumber() > 0;
   }

   /**
    * Sets the encoding number for this token.  Should use only for cloning.
    *
    * @param newNumber the encoding number to set this indexed token to.
    *
    **/
   protected void setNumber(long newNumber) {
      // Bits above 23 are dropped, because the layout only defines bits 0-23.
      m_encodingNumber = newNumber & 0x00FFFFFF; // keep the low 24 bits
   }

   /**
    *
    * @param string to parse
    * @throws TokenFormatException when the string can't be parsed into a token.
    */
   protected void parseToken (final String string)
      throws TokenFormatException {

      int[] helper = getSeparatorHelper(string);
      int indexOfSeparator = helper[0];

      if (indexOfSeparator < 0) {

         throw new TokenFormatException(string);
      }

      // This must come before getSeparator() below. Otherwise the separator would be decoded from
      // the unset encoding number.
      setSeparator(helper[1]);

      try {
         String tokenString = string.substring(0, indexOfSeparator);
         // A trailing "/" is dropped, so "Earthwork#_4/" parses to index 4.
         int endIndex = string.endsWith("/")
            ? string.length() - 1
            : string.length();

         int index = Integer.parseInt(string.substring(indexOfSeparator +
                                                       getSeparator().length(),
                                                       endIndex));
         // The index is validated before the field is loaded, so an index over 255 fails without
         // loading the field.
         setIndex (index);
         NmxField token =
            NmxFieldFactory.load(tokenString, false, true);
         setField (token);
      }
      catch (NumberFormatException nfe) {
         // Non-numeric index text is reported as a format error, not a number error.
         throw new TokenFormatException("Not a Numbered Token: " + string);
      }
   }

   /**
    * Returns this string rep of the token.
    *
    * @return what I said.
    **/
   protected String createString() {
      // Builds field + separator + index, for example "Earthwork#_4", which parseToken reads back.
      StringBuffer buffer = new StringBuffer(getField().toString());
      buffer.append(getSeparator());
      buffer.append(getIndex());

      return buffer.toString();
   }

   protected boolean optimizedEquals (Object obj) {

      if (obj instanceof IndexedToken) {
         IndexedToken that = (IndexedToken)obj;

         return
            (that.getIndex () == getIndex() &&
             that.getField ().equals (getField()));
      }
      else {

         return false;
      }
   }

   /**
    * Order of comparison is as follows:
    * 1. indexed tokens with the same field are ordered by index
    * 2. other indexed tokens are ordered by their strings
    * 3. anything else is compared by the super class
    *
    * @param obj <code>Object</code>
    * @returns -1 if this object is < than the obj object
    * 0 if they are equal,
    * 1 if this object is > the obj object.
    *
    **/
   public int compareTo (Object obj) {

      if (obj != null) {

         if (obj instanceof IndexedToken) {
            IndexedToken that = (IndexedToken)obj;

            // Tokens with the same field sort numerically, so index 2 comes before 10. Tokens with
            // different fields compare by their strings.
            if (that.getField().equals(getField())) {

               if (that.getIndex() < getIndex()) {

                  return 1;
               }
               else if (that.getIndex() > getIndex()) {

                  return -1;
               }
               else {

                  return 0;
               }
            }
            else {
               return getString().compareTo(obj.toString());
            }
         }
         else {

            return super.compareTo (obj);
         }
      }
      else {

         // A null argument is rejected with ClassCastException rather than NullPointerException.
         throw new ClassCastException();
      }
   }

   public int
   getHashCode()
   {
	   int num = (int)getField ().getNumber();
      // Uses the same parts as optimizedEquals. For example, index 3 and field number 5 give 31 *
      // 3 + 5 = 98.
      return 31 * getIndex () + num;
   }

   /**
    * Parses the given string and returns the index (right side) if the string.
    *
    * @param string to parse
    * @returns the index of this string encoding
    */
   public static int getIndex (String string)
      throws TokenFormatException {

      int[] helper = getSeparatorHelper(string);

      // Everything after the separator must be digits. A trailing "/" is not stripped here, unlike
      // in parseToken.
      return
         Integer.parseInt(string.substring(helper[0] + SEPARATOR[helper[1]].length()));
   }

   /**
    * Parses the given string and returns the field (left side) if the string.
    *
    * @param string to parse
    * @returns the field String of this string encoding
    */
   public static String getField (String string)
      throws TokenFormatException {

      int[] helper = getSeparatorHelper(string);

      return string.substring(0,helper[0]);
   }

   /**
    * @param string to find it in
    * @returns int[] with two integer numbers, the index into the passed in string where the separator was found
    * and the index into the SEPARATOR string for the separator that was matched.
    * @throws TokenFormatException if the separator was not in the passed in string.
    */
   private static int[] getSeparatorHelper (String string) throws TokenFormatException {

      // "#_" is tried before " ". lastIndexOf lets the field text itself contain the separator, so
      // "A B 4" splits into field "A B" and index 4.
      for (int i = 0; i < SEPARATOR.length; i ++) {

         int indexOfSeparator = string.lastIndexOf(SEPARATOR[i]);

         // The test is > 0 rather than >= 0, so a separator at position 0 (an empty field) counts
         // as not found.
         if (indexOfSeparator > 0) {

            return new int[]{indexOfSeparator, i};
         }
      }

      // if we are here then it didn't have it

      throw new TokenFormatException(string);
   }

   /**
    * Returns true if we think the passed in string could be for an indexed token
    *
    * @param couldIt to check for
    * @return true if we think this could be for an indexed token
    */
   public static boolean couldBe (String couldIt) {

      // This is the same test as getSeparatorHelper, but it returns false instead of throwing.
      for (int i = 0; i < SEPARATOR.length; i ++) {

         int indexOfSeparator = couldIt.lastIndexOf(SEPARATOR[i]);

         if (indexOfSeparator > 0) {

            return true;
         }
      }

      return false;
   }
}
