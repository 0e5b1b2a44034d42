package ca.syberia.rdf.schema.units;

import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts numbers between the units of the NMX schema and formats them in the units that suit
 * their size. Units of one kind (voltage, current, power, storage, time, angle, length,
 * temperature) convert into one another through the smallest unit of the kind; storage uses binary
 * multiples, so a kilobyte is 1024 bytes.
 */
public final class Units
{
  /**
   * Shown for a number that is not finite.
   */
  public static final String NOT_AVAILABLE = "N/A";

  private static final double KB = 1024d;

  private static final Unit[] VOLTAGE = {
    new Unit(NmxSchema.UNIT_MICROVOLTS, 1d, "&micro;V"),
    new Unit(NmxSchema.UNIT_MILLIVOLTS, 1e3, "mV"),
    new Unit(NmxSchema.UNIT_VOLTS, 1e6, "V")
  };

  private static final Unit[] CURRENT = {
    new Unit(NmxSchema.UNIT_MICROAMPS, 1d, "&micro;A"),
    new Unit(NmxSchema.UNIT_MILLIAMPS, 1e3, "mA"),
    new Unit(NmxSchema.UNIT_AMPS, 1e6, "A")
  };

  private static final Unit[] POWER = {
    new Unit(NmxSchema.UNIT_MICROWATTS, 1d, "&micro;W"),
    new Unit(NmxSchema.UNIT_MILLIWATTS, 1e3, "mW"),
    new Unit(NmxSchema.UNIT_WATTS, 1e6, "W")
  };

  private static final Unit[] STORAGE = {
    new Unit(NmxSchema.UNIT_BYTES, 1d, "B"),
    new Unit(NmxSchema.UNIT_KILOBYTES, KB, "KB"),
    new Unit(NmxSchema.UNIT_MEGABYTES, KB * KB, "MB"),
    new Unit(NmxSchema.UNIT_GIGABYTES, KB * KB * KB, "GB")
  };

  private static final Unit[] TIME = {
    new Unit(NmxSchema.UNIT_NANOSECONDS, 1d, "ns"),
    new Unit(NmxSchema.UNIT_MICROSECONDS, 1e3, "&micro;s"),
    new Unit(NmxSchema.UNIT_MILLISECONDS, 1e6, "ms"),
    new Unit(NmxSchema.UNIT_SECONDS, 1e9, "s"),
    new Unit(NmxSchema.UNIT_MINUTES, 60e9, "min"),
    new Unit(NmxSchema.UNIT_HOURS, 3600e9, "h"),
    new Unit(NmxSchema.UNIT_DAYS, 86400e9, "d")
  };

  private static final Unit[] ANGLE = {
    new Unit(NmxSchema.UNIT_MICRODEGREES, 1d, "&micro;&deg;"),
    new Unit(NmxSchema.UNIT_DEGREES, 1e6, "&deg;")
  };

  private static final Unit[] LENGTH = {
    new Unit(NmxSchema.UNIT_MICROMETERS, 1d, "&micro;m"),
    new Unit(NmxSchema.UNIT_MILLIMETERS, 1e3, "mm"),
    new Unit(NmxSchema.UNIT_METERS, 1e6, "m"),
    new Unit(NmxSchema.UNIT_KILOMETERS, 1e9, "km")
  };

  private static final Unit[] TEMPERATURE = {
    new Unit(NmxSchema.UNIT_CELSIUS, 1d, "&deg;C")
  };

  private static final Unit[][] KINDS = {
    VOLTAGE, CURRENT, POWER, STORAGE, TIME, ANGLE, LENGTH, TEMPERATURE
  };

  private Units()
  {
  }

  /**
   * Converts a number from one unit to another of the same kind.
   * @param number the number to convert
   * @param fromUnits the units of number
   * @param toUnits the units to convert to
   * @return the number in toUnits
   * @throws IncompatibleUnitsException if either unit is unknown or missing, or the two are of
   *   different kinds
   */
  public static double convert(NmxNumber number, NmxField fromUnits, NmxField toUnits)
    throws IncompatibleUnitsException
  {
    if (fromUnits == null || toUnits == null)
    {
      throw new IncompatibleUnitsException("Cannot convert from " + fromUnits + " to " + toUnits);
    }
    if (fromUnits.equals(toUnits))
    {
      return number.doubleValue();
    }
    Unit[] kind = getKind(fromUnits);
    Unit from = getUnit(kind, fromUnits);
    Unit to = getUnit(kind, toUnits);
    if (from == null || to == null)
    {
      throw new IncompatibleUnitsException("Cannot convert from " + fromUnits + " to " + toUnits);
    }
    return number.doubleValue() * from.m_factor / to.m_factor;
  }

  /**
   * Formats a number in the largest unit of its kind that keeps it at one or more, followed by the
   * label of the unit; 1500 millivolts give "1.50 V" with two decimal places. Plain bytes are
   * shown without decimals. A number in units of no known kind is shown without units.
   * @param number the number to format
   * @param units the units of number
   * @param decimalPlaces the number of decimal places to show
   */
  public static String getBestUnitsString(NmxNumber number, NmxField units, int decimalPlaces)
  {
    Unit[] kind = getKind(units);
    if (kind == null)
    {
      return format(number.doubleValue(), decimalPlaces);
    }
    double inSmallest = number.doubleValue() * getUnit(kind, units).m_factor;
    Unit best = kind[0];
    for (int i = 1; i < kind.length; i++)
    {
      if (Math.abs(inSmallest) >= kind[i].m_factor)
      {
        best = kind[i];
      }
    }
    int decimals = (kind == STORAGE && best == kind[0]) ? 0 : decimalPlaces;
    return format(inSmallest / best.m_factor, decimals)
      + " " + LabelManager.instance().getHtmlLabel(best.m_field, best.m_symbol);
  }

  /**
   * @return the units of the kind of units, smallest first, or null if units are of no known kind.
   */
  private static Unit[] getKind(NmxField units)
  {
    if (units == null)
    {
      return null;
    }
    for (int i = 0; i < KINDS.length; i++)
    {
      if (getUnit(KINDS[i], units) != null)
      {
        return KINDS[i];
      }
    }
    return null;
  }

  private static Unit getUnit(Unit[] kind, NmxField units)
  {
    if (kind == null)
    {
      return null;
    }
    for (int i = 0; i < kind.length; i++)
    {
      if (kind[i].m_field.equals(units))
      {
        return kind[i];
      }
    }
    return null;
  }

  private static String format(double value, int decimalPlaces)
  {
    if (Double.isNaN(value) || Double.isInfinite(value))
    {
      return NOT_AVAILABLE;
    }
    StringBuffer pattern = new StringBuffer("0");
    if (decimalPlaces > 0)
    {
      pattern.append('.');
      for (int i = 0; i < decimalPlaces; i++)
      {
        pattern.append('0');
      }
    }
    return new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.US)).format(value);
  }


  /**
   * A unit with its size in the smallest unit of its kind and the symbol shown when the schema has
   * no label for it.
   */
  private static final class Unit
  {
    final NmxField m_field;
    final double m_factor;
    final String m_symbol;

    Unit(NmxField field, double factor, String symbol)
    {
      m_field = field;
      m_factor = factor;
      m_symbol = symbol;
    }
  }
}
