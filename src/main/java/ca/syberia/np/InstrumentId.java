package ca.syberia.np;

import ca.syberia.np.tokens.AlgorithmToken;

/**
 * Instrument identification information encoded in a 32-bit int:
 * <ul>
 * <li>8 most significant bits are unassigned.</li>
 * <li>8 next bits are instrument type.</li>
 * <li>16 least significant bits are serial number.</li>
 * </ul>
 */
public class InstrumentId extends AlgorithmToken {
	
	/**
	 * Algorithm id of this token.
	 */
	private static final byte ALGORITHM_ID = 0x0;
	
	/**
	 * Separator character between the model and the serial number
	 * when represented as a string.
	 */
	private static final String SEPARATOR = "_";
	
	/**
	 * Bit mask for extracting model number
	 */
	private static final int MODEL_MASK = 0x00FF0000;
	
	/**
	 * Bit shift for extracting model number
	 */
	private static final int MODEL_SHIFT = 16;
	
	/**
	 * Bit mask for extracting serial number
	 */
	private static final int SERIAL_MASK = 0x00FFFF;

	/**
	 * Unknown instrument id.
	 */
	public static final InstrumentId UNKNOWN = new InstrumentId(-1);
	
	/**
	 * Unknown model instrument type value
	 */
	public static final int MODEL_UNKNOWN = -1;

	/**
	 * HRD instrument type value.
	 */
	public static final int HRD = 0;

	/**
	 * Orion instrument type value.
	 */
	public static final int ORION = 1;

	/**
	 * RM3 instrument type value.
	 */
	public static final int RM3 = 2;

	/**
	 * RM4 instrument type value.
	 */
	public static final int RM4 = 3;

	/**
	 * Lynx instrument type value.
	 */
	public static final int LYNX = 4;

	/**
	 * Cygnus instrument type value.
	 */
	public static final int CYGNUS = 5;

	/**
	 * Europa instrument type value.
	 */
	public static final int EUROPA = 6;

	/**
	 * Carina instrument type value.
	 */
	public static final int CARINA = 7;

    /**
     * TimeServer instrument type value.
     */
    public static final int TIMESERVER = 8;
	
	/**
	 * Trident instrument type value.
	 */
	public static final int TRIDENT = 9;
	
	/**
	 * Janus instrument type value.
	 */
	public static final int JANUS = 10;
	
	/**
	 * Taurus instrument type value.
	 */
	public static final int TAURUS = 11;
	
	/**
	 * Apollo instrument type value.
	 */
	public static final int APOLLO = 12;
	
	/**
	 * Trident 305 instrument type value.
	 */
	public static final int TRIDENT305 = 13;


	/**
	 * Instrument type names (indexed by model number).
	 */
	public static final String[] MODEL_NAMES = new String[] {
		"hrd", "orion", "rm3", "rm4", "lynx", "cygnus", "europa", "carina", "timeServer" ,
		"trident", "janus", "taurus", "apollo", "trident305"
	};
	
	/**
	 * Default name for unknown model.
	 */
	private static final String MODEL_NAME_UNKNOWN = "unknown";

	/**
	 * Instrument type short names (indexed by model number).
	 */
	private static final String[] SHORT_MODEL_NAMES = new String[] {
		"HRD", "ORN", "RM3", "RM4", "LNX", "CYG", "EUR", "CAR", "TIM",
		"TRI", "JAN", "TAU", "APO", "305"
	};
	
	/**
	 * Default name for unknown model.
	 */
	public static final String MODEL_NAME_SHORT_UNKNOWN = "UNK";

	/**
	 * Instrument type
	 */
	private int m_model;

	/**
	 * Serial number.
	 */
	private int m_serial;

	/**
	 * Construct an instrument id from separate parts.
	 * @param model instrument model number.
	 * @param serial instrument serial number.
	 */
	public InstrumentId(int model, int serial) {
		setModel(model);
		setSerial(serial);
	}

	/**
	 * Construct an instrument id from separate parts.
	 * @param model instrument model string representation.
	 * @param serial instrument serial number.
	 */
	public InstrumentId(String model, int serial) {
		setModel(model);
		setSerial(serial);
	}

	/**
	 * Construct an instrument id from encoded 32 bit int.
	 * @param instrumentId encoded instrument id.
	 */
	public InstrumentId(int instrumentId) {
	    // Decoding maps an all-ones field to -1, so new InstrumentId(-1), as used for UNKNOWN,
	    // gives model -1 and serial -1.
	    setModel(getModel(instrumentId));
	    setSerial(getSerial(instrumentId));
    }

	/* (non-Javadoc)
	 * @see ca.syberia.np.tokens.AlgorithmToken#getAlgorithmId()
	 */
	public byte getAlgorithmId() {
		return ALGORITHM_ID;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.np.tokens.NPToken#getNumBytesToUse(long)
	 */
	public int getNumBytesToUse(long number) {
		// The encoded id always fills a whole int, so the value passed in does not change the
		// width.
		return 4;     //always 4 bytes wide
	}

	/* (non-Javadoc)
	 * @see ca.syberia.np.tokens.NPToken#getNumber()
	 */
	public long getNumber() {
		return getInstrumentId();
	}

	/**
	 * Get instrument id as a string.
	 * @return string representation.
	 */
	public String getString() {
		return getString(getInstrumentId());
	}

	/**
	 * Get this instrument id as an encoded 32 bit int.
	 * @return encoded instrument id.
	 */
	public int getInstrumentId() {
		return getInstrumentId(getModel(), getSerial());
	}

	/**
	 * Get the model.
	 */
	public int getModel() {
		return m_model;
	}

	/**
	 * Get model as a string.
	 */
	public String getModelString() {
		return getModelString(getModel());
	}
	
	/**
	 * Get model as a short string.
	 */
	public String getModelShortString() {
		return getModelShortString(getModel());
	}
	
	/**
	 * Set the model type of the instrument.
	 */
	public void setModel(int model) {
		m_model = model;
	}
	
	/**
	 * Attempt to set the model type.
	 * If model type cannot be determined MODEL_UNKNOWN is used.
	 */
	public int setModel(String model) {
		// Full names are tried before short names, and both ignore case. For example, "Lynx" and
		// "LNX" both give 4. model must not be null.
		for (int i = 0; i < MODEL_NAMES.length; ++i) {
			if (model.equalsIgnoreCase(MODEL_NAMES[i])) {
				setModel(i);
				return getModel();
			}
		}

		for (int i = 0; i < SHORT_MODEL_NAMES.length; ++i) {
			if (model.equalsIgnoreCase(SHORT_MODEL_NAMES[i])) {
				setModel(i);
				return getModel();
			}
		}

		// Any string that matches neither table stores MODEL_UNKNOWN (-1).
		setModel(MODEL_UNKNOWN);
		return getModel();
	}
	

	/**
	 * Get the serial number.
	 */
	public int getSerial() {
		return m_serial;
	}

	/**
	 * Set the serial number.
	 */
	public void setSerial(int serial) {
		m_serial = serial;
	}

	/**
	 * Get the instrument id encoded in a 32 bit int as a string.
	 * @param id instrument id encoded in 32 bit int.
	 * @return string representation.
	 */
	public static String getString(int id) {
		// For id 0x0004001B this gives "lynx_0027". An id whose model bits are all ones gives
		// "unknown_" followed by the serial.
		StringBuffer str = new StringBuffer();
		int modelNumber = getModel(id);
	    int serialNumber = getSerial(id);
		
		str.append(getModelString(modelNumber));
		str.append(SEPARATOR);
		appendSerialNumber(str, serialNumber);
		
		return str.toString();
    }
	
	/**
	 * Get the instrument id encoded in a 32 bit int as a short string
	 * @param id instrument id encoded in 32 bit int.
	 * @return string representation.
	 */
	public static String getShortString(int id) {
		StringBuffer str = new StringBuffer();
		int serialNumber = getSerial(id);
		int modelNumber = getModel(id);
		
		str.append(getModelShortString(modelNumber));
		str.append(SEPARATOR);
		appendSerialNumber(str, serialNumber);
		
		return str.toString();
	}
	
	private static void appendSerialNumber(StringBuffer str, int serialNumber) {
		// handle possibly padding digits for
		// lower numbered instruments
		if (serialNumber >= 0) {  // leading zeros not used for serial < 0
			// Serials 0 to 999 are padded to four digits: 7 becomes "0007" and 135 becomes "0135".
			// Serials of 1000 and up, and negative ones such as -1, are appended as they are.
			if (serialNumber < 10) {
				str.append("000");
			}
			else if (serialNumber < 100) {
				str.append("00");
			}
			else if (serialNumber < 1000) {
				str.append("0");
			}
		}
		str.append(serialNumber);
	}
	
	/**
	 * Get the model string
	 */
	public static String getModelString(int model) {
		if (!isKnownModel(model)) {
			return MODEL_NAME_UNKNOWN;
		}
		// isKnownModel keeps model within 0 to MODEL_NAMES.length - 1, so this index stays in
		// range.
		return MODEL_NAMES[model];
	}
	
	/**
	 * Get the short model string
	 */
	public static String getModelShortString(int model) {
		if (!isKnownModel(model)) {
			return MODEL_NAME_SHORT_UNKNOWN;
		}
		// Keep SHORT_MODEL_NAMES the same length and order as MODEL_NAMES, because isKnownModel
		// only checks against MODEL_NAMES.
		return SHORT_MODEL_NAMES[model];
	}

	/**
	 * Get instrument model number from encoded instrumentId.
	 * @param id an encoded instrument id.
	 */
	public static int getModel(int id) {
		// treat all 1s as an unknown model
		return ((id & MODEL_MASK) == MODEL_MASK) ?
			MODEL_UNKNOWN :
			( (id & MODEL_MASK) >>> MODEL_SHIFT);
	}

	/**
	 * Get instrument serial number from encoded instrumentId.
	 * @param id an encoded instrument id.
	 */
	public static int getSerial(int id) {
		// treat all 1s as an unknown serial number
		return ((id & SERIAL_MASK) == SERIAL_MASK)?
				-1 :
				(id & SERIAL_MASK);
	}

	/**
	 * Produce a 32 bit encoded instrument id.
	 * @param model instrument model number.
	 * @param serial instrument serial number.
	 * @return encoded instrument id.
	 */
	public static int getInstrumentId(int model, int serial) {
		// This reverses getModel and getSerial for model 0 to 254 and serial 0 to 65534. For
		// example, (4 << 16) | 27 = 0x0004001B. Model 255 encodes but decodes as -1. The parts are
		// not masked, so a negative part sets the upper bits, and (-1, -1) gives -1.
		return serial | (model << MODEL_SHIFT); 
	}

	/**
	 * Determine is a given model number is recognized.
	 * @param model a model number.
	 * @return true if a known model number, otherwise false.
	 */
	public static boolean isKnownModel(int model) {
		// check upper boundary and also the negative lower boundary
		return (model < MODEL_NAMES.length) && (model >= 0) ;
	}

	/**
	 * Read a string representing the model and serial number.  This string
	 * should conform to notation model_serial (eg Lynx_27 or orn_135)
	 */
	public static InstrumentId parseId(String str) {
		// The string is split at the first separator. "orn_135" gives model "orn", which matches
		// the short name "ORN" (model 1), and serial 135.
		int index = str.indexOf(SEPARATOR);
		if (index != -1) {
			String model = str.substring(0,index);
			// A serial part that is not a decimal int throws NumberFormatException.
			int serial = Integer.parseInt(str.substring(index+1));
			return new InstrumentId(model,serial);
		}
		// A string without "_" yields null, not UNKNOWN.
		return null;
	}
	
	/**
	 * <p>
	 * Determine if two InstrumentId objects are equivalent.
	 * Equality of InstrumentId objects is determined by
	 * their model and serial number
	 * </p>
	 * 
	 * @param obj an InstrumentId object
	 * @return <code>true</code> if the two objects are equivalent
	 * otherwise <code>false</code>
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof InstrumentId) {
			InstrumentId that = (InstrumentId) obj;
			return (m_model == that.m_model && m_serial == that.m_serial);
		}
		return false;
	}
	
	/**
	 * Calculates a hash code for this object
	 * <p>
	 * As all fields in this class are encoded to a single integer, we are
	 * able to use its encoded Id as the hash code. 
	 * 
	 * @return the encoded instrument id
	 */
	public int hashCode() {
		// Equal model and serial always give equal encodings, so this stays consistent with
		// equals.
		return getInstrumentId();
	}

}
