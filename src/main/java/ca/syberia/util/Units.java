/*
 * Tracks a physical unit as integer exponents of meters, volts, amps, counts, seconds and
 * square-root hertz. Text is trimmed and then matched exactly, first against the single symbols
 * and then against a fixed table of compound strings. Multiplying adds that unit's exponents and
 * dividing subtracts them, so one object can build up a product step by step. toString prints
 * positive exponents above a slash and negative ones below, after folding pairs of root-hertz into
 * seconds.
 */
package ca.syberia.util;

public class Units {

    // instance variables are exponents
    private int m_distanceExponent = 0;
    private int m_voltsExponent = 0;
    private int m_ampsExponent = 0;
    private int m_countsExponent = 0;
    private int m_timeExponent = 0;
    /**
     * Counts powers of root hertz, so 2 means one hertz, which reconcileTime turns into seconds to
     * the power -1.
     */
    private int m_hzSquareRootExponent = 0;

    // standard units
    public static final String METERS = "m";
    public static final String VOLTS = "V";
    public static final String AMPS = "A";
    public static final String COUNTS = "counts";
    public static final String SECONDS = "s";
    public static final String SQRT_HZ = "rtHz";

    // compound units
    public static final String METERS_PER_SECOND = "m/s";
    public static final String METERS_PER_SECOND_SQUARED = "m/s^2";
    public static final String VOLTS_PER_SQRT_HZ = "V/rtHz";
    public static final String METERS_PER_SQRT_HZ = "m/sqrt Hz";
    public static final String METERS_PER_SECOND_PER_SQRT_HZ = "m/s rtHz";
    public static final String METERS_PER_SECOND_SQUARED_PER_SQRT_HZ = "m/s^2 rtHz";
    public static final String VOLTS_PER_METER = "V/m";
    public static final String VOLTS_SECONDS_PER_METER = "V s/m";
    public static final String VOLTS_SECONDS_SQUARED_PER_METER = "V s^2/m";
    public static final String METERS_PER_AMP = "m/A";
    public static final String METERS_PER_SECOND_PER_AMP = "m/s A";
    public static final String METERS_PER_SECOND_SQUARED_PER_AMP = "m/s^2 A";
    public static final String COUNTS_PER_SQRT_HZ = "counts/rtHz";
    public static final String COUNTS_PER_METER = "counts/m";
    public static final String COUNTS_SECONDS_PER_METER = "counts s/m";
    public static final String COUNTS_SECONDS_SQUARED_PER_METER = "counts s^2/m";
    public static final String COUNTS_PER_VOLT = "counts/V";

    public Units (){};

    /**
     * Throws InvalidInputException when the text matches no known symbol; null text fails with a
     * NullPointerException at trim.
     */
    public Units (String units) throws InvalidInputException{
        multiplyUnits(units);
    }

    public void multiplyUnits(String newUnits) throws InvalidInputException{
        newUnits = newUnits.trim();
        factorUnits(newUnits, 1);
    }

    /**
     * Subtracts what multiplyUnits would add: "V/m" divided by "m/s" leaves volts 1, meters -2 and
     * seconds 1, which prints as "V s / m^2".
     */
    public void divideUnits(String newUnits) throws InvalidInputException{
        newUnits = newUnits.trim();
        factorUnits(newUnits, -1);
    }

    /**
     * Copies the six exponents, so later changes to either object leave the other as it is.
     */
    public Units (Units units){
        m_distanceExponent = units.m_distanceExponent;
        m_voltsExponent = units.m_voltsExponent;
        m_ampsExponent = units.m_ampsExponent;
        m_countsExponent = units.m_countsExponent;
        m_timeExponent = units.m_timeExponent;
        m_hzSquareRootExponent = units.m_hzSquareRootExponent;
    }

    /**
     * Matching is exact, so the text must equal a constant character for character: "m / s" and
     * "s/m" are both rejected.
     */
    private void factorUnits (String newUnits, int factor) throws InvalidInputException{

        // 1 - convert newUnits directly to a unit
        boolean done = factorSingleUnits(newUnits, factor);
        if (done){
            return;
        }
        // 2 - check into known compound units
        done = factorCompoundUnits(newUnits, factor);
        if (!done){
            // No exponent has changed when this is thrown, because neither matcher touches the
            // fields unless it returns true.
            throw new InvalidInputException("Units " + newUnits + " were not factorable.");
        }

    }

    /**
     * factor is 1 to multiply or -1 to divide; returns false without touching any exponent when
     * the text is not a single symbol.
     */
    private boolean factorSingleUnits(String newUnits, int factor){

        if (METERS.equals(newUnits)){
            m_distanceExponent += factor;
        } else if (VOLTS.equals(newUnits)){
            m_voltsExponent += factor;
        } else if (AMPS.equals(newUnits)){
            m_ampsExponent += factor;
        } else if (COUNTS.equals(newUnits)){
            m_countsExponent += factor;
        } else if (SECONDS.equals(newUnits)){
            m_timeExponent += factor;
        } else if (SQRT_HZ.equals(newUnits)){
            m_hzSquareRootExponent += factor;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Each entry adds factor to the exponents above the slash and subtracts it for those below. A
     * square uses 2*factor, so multiplying by "m/s^2" changes seconds by -2. "m/s A" and "m/s^2 A"
     * are read with both seconds and amps below the slash.
     */
    private boolean factorCompoundUnits(String newUnits, int factor){

        if (newUnits.equals(METERS_PER_SECOND)){
            m_distanceExponent += factor;
            m_timeExponent -= factor;
        } else if (newUnits.equals(METERS_PER_SECOND_SQUARED)){
            m_distanceExponent += factor;
            m_timeExponent -= 2*factor;
        } else if (newUnits.equals(VOLTS_PER_SQRT_HZ)){
            m_voltsExponent += factor;
            m_hzSquareRootExponent -= factor;
        } else if (newUnits.equals(METERS_PER_SQRT_HZ)){
            m_distanceExponent += factor;
            m_hzSquareRootExponent -= factor;
        } else if (newUnits.equals(METERS_PER_SECOND_PER_SQRT_HZ)){
            m_distanceExponent += factor;
            m_timeExponent -= factor;
            m_hzSquareRootExponent -= factor;
        } else if (newUnits.equals(METERS_PER_SECOND_SQUARED_PER_SQRT_HZ)){
            m_distanceExponent += factor;
            m_timeExponent -= 2*factor;
            m_hzSquareRootExponent -= factor;
        } else if (newUnits.equals(VOLTS_PER_METER)){
            m_voltsExponent += factor;
            m_distanceExponent -= factor;
        } else if (newUnits.equals(VOLTS_SECONDS_PER_METER)){
            m_voltsExponent += factor;
            m_timeExponent += factor;
            m_distanceExponent -= factor;
        } else if (newUnits.equals(VOLTS_SECONDS_SQUARED_PER_METER)){
            m_voltsExponent += factor;
            m_timeExponent += 2*factor;
            m_distanceExponent -= factor;
        } else if (newUnits.equals(METERS_PER_AMP)){
            m_distanceExponent += factor;
            m_ampsExponent -= factor;
        } else if (newUnits.equals(METERS_PER_SECOND_PER_AMP)){
            m_distanceExponent += factor;
            m_ampsExponent -= factor;
            m_timeExponent -= factor;
        } else if (newUnits.equals(METERS_PER_SECOND_SQUARED_PER_AMP)){
            m_distanceExponent += factor;
            m_ampsExponent -= factor;
            m_timeExponent -= 2*factor;
        } else if (newUnits.equals(COUNTS_PER_SQRT_HZ)){
            m_countsExponent += factor;
            m_hzSquareRootExponent -= factor;
        } else if (newUnits.equals(COUNTS_PER_METER)){
            m_countsExponent += factor;
            m_distanceExponent -= factor;
        } else if (newUnits.equals(COUNTS_SECONDS_PER_METER)){
            m_countsExponent += factor;
            m_timeExponent += factor;
            m_distanceExponent -= factor;
        } else if (newUnits.equals(COUNTS_SECONDS_SQUARED_PER_METER)){
            m_countsExponent += factor;
            m_timeExponent += 2*factor;
            m_distanceExponent -= factor;
        } else if (newUnits.equals(COUNTS_PER_VOLT)){
            m_countsExponent += factor;
            m_voltsExponent -= factor;
        } else {
            return false;
        }
        return true;
    }


    /**
     * All exponents at zero print as an empty string.
     */
    public void clear(){
        m_distanceExponent = 0;
        m_voltsExponent = 0;
        m_ampsExponent = 0;
        m_countsExponent = 0;
        m_timeExponent = 0;
        m_hzSquareRootExponent = 0;
    }

    /**
     * Equal when all six exponents match, whatever text built them: "m/s" multiplied by "s" equals
     * plain "m".
     */
    public boolean equals(Object obj) {

        if (!(obj instanceof Units)) {
            return false;
        }

        Units that = (Units) obj;

        return
            this.m_distanceExponent == that.m_distanceExponent &&
            this.m_voltsExponent == that.m_voltsExponent &&
            this.m_ampsExponent == that.m_ampsExponent &&
            this.m_countsExponent == that.m_countsExponent &&
            this.m_timeExponent == that.m_timeExponent &&
            this.m_hzSquareRootExponent == that.m_hzSquareRootExponent;

    }


    public String toString(){

        // Slots run volts, amps, counts, meters, then time; the same array is refilled for the
        // denominator once the numerator string is built.
        String[] units = new String[5];

        units[0] = getSimpleItem(m_voltsExponent, VOLTS, true).trim();
        units[1] = getSimpleItem(m_ampsExponent, AMPS, true).trim();
        units[2] = getSimpleItem(m_countsExponent, COUNTS, true).trim();
        units[3] = getSimpleItem(m_distanceExponent, METERS, true).trim();
        // getTime folds root-hertz into seconds before reading them, and the result stays in the
        // fields, so a later equals compares the folded exponents.
        units[4] = getTime(true).trim();

        String numerator = makeFactor(units);

        units[0] = getSimpleItem(m_voltsExponent, VOLTS, false).trim();
        units[1] = getSimpleItem(m_ampsExponent, AMPS, false).trim();
        units[2] = getSimpleItem(m_countsExponent, COUNTS, false).trim();
        // "counts" in the denominator prints singular, so 1/counts shows as "1 / count".
        if (units[2].startsWith(COUNTS)){
            units[2] = "count" + units[2].substring(COUNTS.length());
        }
        units[3] = getSimpleItem(m_distanceExponent, METERS, false).trim();
        units[4] = getTime(false).trim();

        String denominator = makeFactor(units);

        // With only negative exponents the text starts with "1 / ", so seconds -1 gives "1 / s";
        // with none at all the result is "".
        if (numerator.trim().length() == 0 && denominator.trim().length() == 0){
            return "";
        } else if (numerator.trim().length() == 0 && denominator.trim().length() > 0){
            return "1 / " + denominator.trim();
        } else if (numerator.trim().length() > 0 && denominator.trim().length() == 0){
            return numerator.trim();
        } else {
            return numerator.trim() + " / " + denominator.trim();
        }
    }

    /**
     * Joins the non-empty entries with single spaces, so {"V", "", "", "m", ""} gives "V m".
     */
    private String makeFactor(String[] units){
        String retStr = "";
        for (int i = 0; i < units.length; i++){
            if (units[i].length() == 0){
                continue;
            }
            retStr = retStr + units[i] + " ";
        }
        return retStr.trim();
    }

    private String getTime(boolean isTop){

        reconcileTime();

        String str = "";

        str += getSimpleItem(m_timeExponent, SECONDS, isTop);
        str += " ";
        str += getSimpleItem(m_hzSquareRootExponent, SQRT_HZ, isTop);

        return str.trim();

    }

    /**
     * Only magnitudes above 1 are folded, at two root-hertz per inverse second. An exponent of 2
     * becomes seconds -1 and root-hertz 0. For 3, 3/2 = 1 is subtracted from seconds and
     * root-hertz stays 1. For -3, the division truncates to -1, so 1 is added to seconds and
     * root-hertz stays -1.
     */
    private void reconcileTime(){
        // first check to see if we need to divide
        if (Math.abs(m_hzSquareRootExponent) > 1){
            if (m_hzSquareRootExponent % 2 == 0){
                m_timeExponent -= m_hzSquareRootExponent/2;
                m_hzSquareRootExponent = 0;
            } else {
                int sign = 1;
                if (m_hzSquareRootExponent < 0){
                    sign = -1;
                }
                m_timeExponent -= m_hzSquareRootExponent/2;
                m_hzSquareRootExponent = sign;

            }
        }
    }

    /**
     * Returns the symbol only on the side its exponent's sign belongs to, with "^" and the
     * magnitude when that is above 1: (-2, "s", false) gives "s^2", and a zero exponent gives ""
     * on both sides.
     */
    private String getSimpleItem (int exponent, String symbol, boolean isTop){

        if (exponent > 0 && isTop || exponent < 0 && !isTop){
            if (Math.abs(exponent) > 1){
                return symbol + "^" + Math.abs(exponent);
            }
            else {
                return symbol;
            }
        }
        return "";
    }



}
