package ca.syberia.packet;

import ca.syberia.util.Format;

/**
 * Utility methods relating to Syberia instruments.
 */
public class Instrument
{
	public static final int HRD = 0x0000;
	public static final int ORION = 0x0001;
	public static final int RM3 = 0x0002;
	public static final int RM4 = 0x0003;
	public static final int LYNX = 0x0004;
	public static final int CYGNUS = 0x0005;
	public static final int EUROPA = 0x0006;
	public static final int CARINA  = 0x0007;
	public static final int TIMESERVER = 0x0008;
	public static final int TRIDENT = 0x0009;
	public static final int JANUS = 0x000a;
	public static final int TAURUS = 0x000b;
	public static final int APOLLO = 0x000c;
	public static final int TRIDENT305 = 0x000d;
	public static final int CARINA105 = 0x000e;
	public static final int CYGNUS205 = 0x000f;

	public static final String[] modelName = {
		"HRD", "Orion", "RM3", "RM4", "LYNX", "Cygnus", "Europa",
		"Carina", "TimeServer", "Trident", "Janus", "Taurus", "Apollo", 
		"Trident305", "Carina105", "Cygnus205" };

	static final String[] shortName = {
		"HRD", "ORN", "RM3", "RM4", "LNX", "CYG", "EUR",
		"CAR", "TIM", "TRI", "JAN", "TAU", "APO", 
		"305", "105", "205" };

	static final String unknownModel = "UNK";

	/**
	 * An id packs the model into bits 11-15 and the unit into bits 0-10, so there can be at most
	 * 32 models and 2048 units per model.
	 */
	static final int UNIT_MASK = 0x7ff;
	static final int MODEL_MASK = 0xf800;
	static final int MODEL_SHIFT = 11;

	public static String getModelNameFromId(int id)
	{
		return getModelNameOf(getModelOf(id));
	}

	public static String getModelNameOf(int model)
	{
		if (model >= 0 && model < modelName.length)
			return modelName[model];
		else
			return unknownModel;
	}

	protected static String getShortNameOf(int model)
	{
		// The bounds check uses modelName.length, so shortName must keep the same length and order
		// as modelName.
		if (model >= 0 && model < modelName.length)
			return shortName[model];
		else
			return unknownModel;
	}

	/**
	 * Returns the model code for a particular model String.
	 * Both full and short model names (case insensitive) are recognized.
	 * Returns -1 if model String not recognized.
	 */
	public static int getModelOf(String name)
	{
		// Name must not be null, because equalsIgnoreCase is called on it. The match is by index,
		// so the returned code equals the constant for that model.
		for (int i = 0; i < modelName.length; i++)
			if (name.equalsIgnoreCase(modelName[i])
			 	|| name.equalsIgnoreCase(getShortNameOf(i)))
			{
				return i;
			}
		for (int i = 0; i < shortName.length; i++)
			if (name.equalsIgnoreCase(shortName[i]))
				return i;
		return -1;
	}

	public static int getIDOf(String model, int unit)
	{
		return getIDOf(getModelOf(model), unit);
	}

	public static int getIDOf(int model, int unit)
	{
		// Example: CYGNUS (5), unit 12 gives (5 << 11) | 12 = 0x280c. A model of -1 becomes 31 and
		// a unit above 2047 is cut to its low 11 bits.
		return ((model << MODEL_SHIFT) & MODEL_MASK)
							| (unit & UNIT_MASK);
	}

	public static int getModelOf(int id)
	{
		return (id & MODEL_MASK) >> MODEL_SHIFT;
	}

	public static int getUnitOf(int id)
	{
		return id & UNIT_MASK;
	}

	public static String getNameOf(int id)
	{
		int unit = getUnitOf(id);
		// The unit is zero-padded to three digits, e.g. CYGNUS unit 7 gives "CYG007". Ids with an
		// unknown model start with "UNK".
		Format fmt = new Format("%03d");
		return getShortNameOf(getModelOf(id)) + fmt.form(unit);
	}

	public static String getFullNameOf(int id)
	{
		int unit = getUnitOf(id);
		// The unit is not padded here, e.g. "Cygnus 7".
		return getModelNameOf(getModelOf(id)) + " " + unit;
	}

	/**
	 * Returns true if this Instrument does or CAN HAVE an HRD.
	 */
	public static boolean hasInternalHrd(int id)
	{
		int model = getModelOf(id);
		return model == HRD
		  || model == ORION
		  || model == LYNX
		  || model == EUROPA;
	}

	/**
	 * Returns true if this Instrument is a VSat controller.
	 */
	public static boolean isVSat(int id)
	{
		int model = getModelOf(id);
		return model == CARINA
		  || model == CYGNUS
		  || model == LYNX;
	}

	/**
	 * Returns true if this Instrument is a VSat remote.
	 */
	public static boolean isVSatRemote(int id)
	{
		int model = getModelOf(id);
		return model == CYGNUS
		  || model == LYNX;
	}

	/**
	 * Returns true if this Instrument is an Nmx bus
	 * device
	 */
	public static boolean isNmxBusDevice(int id)
	{
		int model = getModelOf(id);
		return model == TIMESERVER
		  || model == TRIDENT;
	}

	/**
	 * Returns true if this Instrument is a controller
	 */
	public static boolean isController(int id)
	{
		int model = getModelOf(id);
		// Controllers are every VSat controller (Carina, Cygnus, Lynx) plus Europa and Janus.
		return isVSat(id) || model == EUROPA || model == JANUS;
	}

	/**
	 * Returns true if this Instrument is a Taurus
	 */
	public static boolean isTaurus(int id)
	{
		int model = getModelOf(id);
		return model == TAURUS;
	}

}
