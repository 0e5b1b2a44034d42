package ca.syberia.field;

import ca.syberia.util.BigEndian;

import java.io.Serializable;

/**
 * This class represents the instrument id.  The algorithm id of
 * this AlgorithmToken is 0.  The bits are layed out to contain an 8 bit instrument model
 * and up to 65535 serial numbers.
 *
 * @see AlgorithmToken
 *
**/
public class InstrumentId extends AlgorithmToken implements Serializable {

   private static final byte ALGORITHM_ID = 0;

   private static final String SEPARATOR = "_";
   /**
    * The id is 24 bits: model in bits 16-23 and serial in bits 0-15. For example, LYNX (4) with
    * serial 123 gives 0x04007B.
    */
   private static final int MODEL_MASK = 0xFF0000;
   private static final int MODEL_SHIFT = 16;
   private static final int SERIAL_MASK = 0x00FFFF;

   /**
    * -1 sets every model and serial bit, which decode to MODEL_UNKNOWN and serial -1.
    */
   public static final InstrumentId UNKNOWN = new InstrumentId(-1);

   public static final int MODEL_UNKNOWN = -1;
   /**
    * Model numbers index both MODEL_NAMES and SHORT_MODEL_NAMES, so a new model needs an entry at
    * the same position in both arrays.
    */
   public static final int HRD = 0;
   public static final int ORION = 1;
   public static final int RM3 = 2;
   public static final int RM4 = 3;
   public static final int LYNX = 4;
   public static final int CYGNUS = 5;
   public static final int EUROPA = 6;
   public static final int CARINA = 7;
   public static final int TIMESERVER = 8;
   public static final int TRIDENT = 9;
   public static final int JANUS = 10;
   public static final int TAURUS = 11;
   public static final int APOLLO = 12;
   public static final int TRIDENT305 = 13;
   public static final int CARINA105 = 14;
   public static final int CYGNUS205 = 15;
   
   public static final String[] MODEL_NAMES = {
	   "hrd", 
       "orion", 
       "rm3", 
       "rm4", 
       "lynx", 
       "cygnus",
       "europa",
       "carina",
       "timeServer",
       "trident",
       "janus",
       "taurus",
       "apollo",
       "trident305",
       "carina105",
       "cygnus205"
   };

   private static final String MODEL_NAME_UNKNOWN = "unknown";

   /**
    * The short names TRI, CAR and CYG appear twice. setModel(String) takes the first match, so
    * "TRI" gives TRIDENT, never TRIDENT305.
    */
   private static final String[] SHORT_MODEL_NAMES = {
	   "HRD",
	   "ORN",
	   "RM3",
	   "RM4",
	   "LNX",
	   "CYG",
	   "EUR",
	   "CAR",
	   "TIM",
	   "TRI",
	   "JAN",
	   "TAU",
	   "APO",
	   "TRI",
	   "CAR",
	   "CYG"
   };

   public static final String MODEL_NAME_SHORT_UNKNOWN = "UNK";

   private int m_model;
   private int m_serial;
   /**
    * cached encoding
    *
    **/
   private byte[] m_encoding;

   /**
    * Constructs a new InstrumentId by the given model and serial number.
    *
    * @param model the model.
    * @param serial the serial number.
    **/
   public InstrumentId(int model, int serial) {
      super();
      setModel (model);
      setSerial (serial);
   }

   /**
    * Constructs a new InstrumentId by the given model and serial number.
    *
    * @param modelString the model in string form.
    * @param serial the serial number.
    **/
   public InstrumentId(String modelString, int serial) {
      super();
      setModel (modelString);
      setSerial (serial);
   }

   /**
    * Constructs a new InstrumentId from the given encoded id.
    *
    * @param idValue the instrument Id.
    **/
   public InstrumentId(int idValue) {
      super();
      setModel (getModel(idValue));
      setSerial (getSerial(idValue));
   }

   /**
    * Creates an <code>InstrumentId</code> form the specified
    * <code>String</code> containing this preformatted <code>InstrumentId</code>.
    *
    * @param string
    * @exception TokenFormatException if the passed in string is
    * not an instrumentId
    **/
   public InstrumentId(String string)
      throws TokenFormatException {
         super();
         parse(string);
   }

   public static InstrumentId get(int idValue) {
      return new InstrumentId(idValue);
   }

   /**
    * @exception TokenFormatException if the string is not an instrumentId
    **/
   public static InstrumentId get(String string)
      throws TokenFormatException {
      return new InstrumentId(string);
   }

   /**
    * True for the models that digitize and so send time series.
    **/
   public static boolean isDigitizer(InstrumentId id) {
      switch (id.getModel()) {
         case HRD:
         case ORION:
         case RM3:
         case RM4:
         case LYNX:
         case EUROPA:
         case TRIDENT:
         case JANUS:
         case TAURUS:
         case TRIDENT305:
            return true;
      }
      return false;
   }

   public boolean isModel(int model) {
      return getModel() == model;
   }

   /**
    * True for an id that names no known model, such as one made for SEED data.
    **/
   public boolean isSeed() {
      return !isKnownModel(getModel());
   }

   /**
    * Returns the algorithm id
    * @return byte
    **/
   public byte getAlgorithmId() { return ALGORITHM_ID; }

   /**
    * is this token complete (has everything it needs)
    * @return true when this token is complete
    **/
   public boolean isComplete() { return true; }

   /**
    * Returns the number of bytes to use to encode this token.
    * the long is not used here since the bytes are fixed
    *
    * @return int the number of bytes.
    **/
   int getNumBytesToUse(long number) { return 4; }

   /**
    * will return an encoding for the data and cache it.
    *
    * @return byte array containing the encoding.
    **/
   public byte[] getEncoding() {

      if (m_encoding == null) {

	 byte buffer [] = new byte[4];

	 // getNumber() is masked to 24 bits, so the first of the four bytes is always zero.
	 BigEndian.writeInt(buffer, 0, (int)getNumber());

	 m_encoding = buffer;
      }

      return m_encoding;
   }

   /**
    * Returns a long representation of the object
    * @return id.
    **/
   public long getNumber() {

      // Masking keeps 24 bits. An unknown model (-1) leaves 0xFF in the model byte, which
      // getModel(int) maps back to MODEL_UNKNOWN; getInstrumentId(-1, -1) is -1, giving 0xFFFFFF.
      return (getInstrumentId() & 0x00FFFFFF);
   }

   /**
    * create a string representation of the token
    * @return a string
    **/
   protected String createString() { return getString (getInstrumentId()); }


   /**
    * Returns the instrument id number in the format:
    *
    * 24 bits long (8 for the model, 16 for the serial)
    *
   **/
   public int getInstrumentId() { return getInstrumentId (getModel(), getSerial()); }

   /**
    * This method returns the model encoded into the id.
    *
    * eg. where <code>id</code> is an instrument id number
    * and m is the model in binary,
    * The id will look like this :     <code>mmmmmmmm</code>
    *
    * @return the model code encoded into the id number.
    **/
   public int getModel() { return m_model; }

   /**
    * Returns the name of this instrument's model.
    *
    * @return the model name, or "unknown".
    **/
   public String getModelString() { return getModelString (getModel()); }

   /**
    * Returns the short name of this instrument's model.
    *
    * @return the short model name, or "UNK".
    **/
   public String getModelShortString() { return getModelShortString(getModel()); }

   /**
    * Sets this instruments model.
    *
    * @param model the model to set it to.
    **/
   public void setModel(int model) {	m_model = model; }

   /**
    * Sets the instruments model.
    *
    * @param model the model to set it to.
    * @return - the integer encoding of the model.
    **/
   public int setModel(String model) {

      // Full names are matched before short names, ignoring case. An unmatched name sets
      // MODEL_UNKNOWN instead of throwing.
      for (int i = 0; i < MODEL_NAMES.length; i++) {

	 if (model.equalsIgnoreCase (MODEL_NAMES[i])) {

	    setModel(i);

	    return getModel();
	 }
      }

      for (int i = 0; i < SHORT_MODEL_NAMES.length; i++) {

	 if (model.equalsIgnoreCase (SHORT_MODEL_NAMES[i])) {

	    setModel(i);

	    return getModel();
	 }
      }

      setModel (MODEL_UNKNOWN);

      return getModel();
   }

   /**
    *
    * @return the serial number.
    **/
   public int getSerial() { return m_serial; }

   /**
    *
    * @param serial the serial number to set.
    **/
   public void setSerial (int serial) {
      // Validation runs before assignment, so a rejected serial leaves the old one in place. -1 is
      // accepted as "unknown".
      InstrumentId.validateSerialNumber (serial);
      m_serial = serial;
   }

   /**
    *
    * @param id the model to get it from.
    * @return the string rep of this guy
    **/
   public static String getString (int id) {

      StringBuffer buffer = new StringBuffer();
      int modelNumber = getModel(id);
      int serialNumber = getSerial(id);

      buffer.append (getModelString (modelNumber));
      buffer.append (SEPARATOR);
      appendSerialNumber(buffer, serialNumber);

      return buffer.toString();
   }

   /**
    *
    * @param id the model to get it from.
    * @return the string rep of this guy
    **/
   public static String getShortString (int id) {

      StringBuffer buffer = new StringBuffer();
      int serialNumber = getSerial(id);
      int modelNumber = getModel(id);

      buffer.append (getModelShortString (modelNumber));
      buffer.append (SEPARATOR);
      appendSerialNumber(buffer, serialNumber);

      return buffer.toString();
   }

   /**
    * Returns the short form string version of the
    * <code>InstrumentId</code> using leading zeros
    * to pad the serial number.
    *
    * @return the string form of the id.
    **/
   public String getShortString() {

      StringBuffer buffer = new StringBuffer();
      int serialNumber = m_serial;
      int modelNumber = m_model;

      buffer.append (getModelShortString (modelNumber));
      buffer.append (SEPARATOR);
      appendSerialNumber(buffer, serialNumber);

      return buffer.toString();

   }

   private static void appendSerialNumber(StringBuffer buffer,
                                          int serialNumber) {
      // Known serials are zero-padded to at least four digits, so 7 becomes "0007". Serial -1 is
      // appended unpadded as "-1".
      if (serialNumber >= 0) {
         if (serialNumber < 10)
            buffer.append("000");
         else if (serialNumber < 100)
            buffer.append("00");
         else if (serialNumber < 1000)
            buffer.append("0");
      }


      buffer.append (serialNumber);
   }

   /**
    *
    * @param model number to pull the string from.
    * @return a string description of the instrument's model.
    **/
   public static String getModelString (int model ) {
      return
         (!isKnownModel (model))
         ? MODEL_NAME_UNKNOWN
         : MODEL_NAMES[model];
   }

   /**
    *
    * @param model number to pull the string from.
    * @return a string description of the instrument's model.
    **/
   public static String getModelShortString (int model) {
      return
         (!isKnownModel (model))
         ? MODEL_NAME_SHORT_UNKNOWN
         : SHORT_MODEL_NAMES[model];
   }


   /**
    * This method returns the model encoded into the id.
    *
    * eg. where <code>id</code> is an instrument id number
    * and m is the model in binary,
    * The id will look like this :     <code>mmmmmmmm0000000000000000</code>
    *
    * @param id the id number that the model will be pulled from.
    * @return the model code encoded into the id number.
    **/
   public static int getModel (int id) {
      // A model byte of 0xFF is reserved for unknown, which leaves 0-254 as real model codes.
      return
         ((id & MODEL_MASK) == MODEL_MASK)
         ? MODEL_UNKNOWN
         : (id & MODEL_MASK)>>>MODEL_SHIFT;
   }

   /**
    * This method returns the serial number encoded into the id.
    *
    * eg. where <code>id</code> is an instrument id number
    * and s is the serial in binary,
    * The id will look like this :     <code>mmmmmmmmssssssssssssssss</code>
    *
    * @param id from which you want the serial.
    * @return int value of the serial number.
    **/
   public static int getSerial (int id) {
      // A serial of 0xFFFF is reserved for unknown (-1), so the largest real serial is 65534.
      return
         ((id & SERIAL_MASK) == SERIAL_MASK)
         ? -1
         : (id & SERIAL_MASK);
   }

   /**
    * Returns an instrument id encoded into a single integer, using the first
    * 8 bits for the instrument <code>model</code>, and the remaining 16 bits
    * for the <code>serial</code> number.
    *
    * @param model the model number.  A number > 0 and < 8 bits of binary.
    * @param serial the serial number.  A number > 0 and < 16 bits of binary.
    * @return the instrument id.
    **/
   public static int getInstrumentId (int model, int serial) {

      InstrumentId.validateSerialNumber (serial);
      // Only the serial is checked. With model -1 the shift sets all upper bits, and getNumber()
      // then keeps 0xFF in the model byte.
      return serial | (model << MODEL_SHIFT);
   }

   /**
    * checks if this model is known, the instrument can have a description string
    * @param model to check
    * @return true if this model is known.
    **/
   public static boolean isKnownModel (int model) {
      return (model < MODEL_NAMES.length && model >= 0);
   }

   /**
    * Returns a new <code>Id</code> from the specified preformatted String.
    * If the id is bad, then null returned.
    *
    * @param idString to be parsed
    * @returns new Id from the specified preformatted String.
    *          else, return null.
    **/
   public static InstrumentId parseId (String idString) {
      try {
         return new InstrumentId(idString);
      } catch (TokenFormatException pe) {
         return null;
      }
   }

   /**
    * Checks that a serial number is less than the limit allowed by the encoding
    *
    * @throws a FieldException if the serial number is too big.
    * @param the serial number.
    **/
   private static void validateSerialNumber (int serial) {
      if (serial != -1) {
         // Any bit above the low 16 fails this test, so 70000 (0x11170) and every negative value
         // other than -1 are rejected.
         if( ( serial | SERIAL_MASK ) != SERIAL_MASK)
            throw new FieldException("InstrumentId serial number of " + serial
                                     + " exceeds maximum of " + SERIAL_MASK);
      }
   }

   /**
    * Parses a string of the form model + "_" + serial (up to 4 digits).
    **/
   private void parse( String idString )
      throws TokenFormatException {

         // The first "_" splits model from serial, so a model name cannot contain "_".
         int index = idString.indexOf( SEPARATOR );

         if( index > -1 ) {
            try {
               String nmxTypeString = idString.substring( 0, index );

               // At most four characters after the separator are read, so "lynx_12345" gives
               // serial 1234.
               int serialNumber =
                  Integer.parseInt( idString.substring( index + SEPARATOR.length(),
                                                        Math.min( index + SEPARATOR.length() + 4,
                                                                  idString.length() )));
               // An unknown model name sets MODEL_UNKNOWN rather than raising a format error.
               setModel( nmxTypeString );
               setSerial (serialNumber);
            }
            catch( NumberFormatException nfe ) {
               throw new TokenFormatException( idString, nfe );
            }
            catch( StringIndexOutOfBoundsException e ) {
	       throw new TokenFormatException( idString, e );
	    }
         }
         else {
            throw new TokenFormatException( idString );
         }

   }

   /**
    *   Compares this object to a wannabe Id.
    *   @param obj A wannabe Id
    *   @returns true/false if the wannbe was not an Id
    **/
   protected boolean optimizedEquals(Object obj) {
      if(obj instanceof InstrumentId) {
         // check the model and serial number
         InstrumentId that = (InstrumentId)obj;
         return (m_model == that.m_model &&
                 m_serial == that.m_serial);
      }
      return false;
   }

   public int getHashCode() {
      // This is the packed id, which is equal exactly when model and serial are, matching
      // optimizedEquals.
      return getInstrumentId();
   }

      /**
       * This method tells you if a string could be encoded using the InstrumentId
       * class.
       *
       * @param couldBe <code>String</code> to check.
       * @return <code>true</code> only if the passed in string is could be encodable as an instrument id.
       **/
   public static boolean couldBe (String couldBe) {

      // find the separator

      int indexOfSep = couldBe.indexOf (SEPARATOR);

      // Requires a non-empty model, at least four characters after "_", and a digit right after
      // it. "lynx_0123" passes; "lynx_12" does not.
      return (indexOfSep > 0 &&
              couldBe.length() > indexOfSep + 4 &&
              Character.isDigit(couldBe.charAt(indexOfSep + SEPARATOR.length())));
   }

   /**
    * Returns the {@link NmxField} for this instrument type (CYGNUS, CARINA etc) or null if the type is not known.
    *
    * @return the actual {@link NmxField} for the instrument type.
    */
   public NmxField getInstrumentType () {

      // Variant models map to their base type's field. Models not listed give null.
      switch (getModel()) {

         case CYGNUS:
         case CYGNUS205:

            return PredefinedTokens.NMX_TYPE_CYGNUS;

         case CARINA:
         case CARINA105:

            return PredefinedTokens.NMX_TYPE_CARINA;

         case TRIDENT:
         case TRIDENT305:

            return PredefinedTokens.NMX_TYPE_TRIDENT;

         case TAURUS:

            return PredefinedTokens.NMX_TYPE_TAURUS;

         case APOLLO:

            return PredefinedTokens.NMX_TYPE_APOLLO;

      }

      return null;
   }

   

   /**
    * Returns the capitalized model name followed by a blank and the serial number.
    * @return the long form of the id
    */
   public String getLongString() {
      // Uses the full model name with its first letter capitalised and the serial unpadded, for
      // example "Lynx 123".
      return  new StringBuffer().append(Character.toUpperCase(this.getModelString().charAt(0))).append(this.getModelString().substring(1)).append(' ').append(this.getSerial()).toString();
   }
}
