/*
 * Holds one acquisition statistic: four string labels, plus units and a value held as NmxField.
 * Ordering, equality and hashing each look at different fields. compareTo orders by data-source,
 * data-type and item label using case-sensitive comparison. equals compares all four labels
 * ignoring case, plus units and value. hashCode folds case on only the statistic and data-source
 * labels. toString joins all six fields in a fixed order.
 */
package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.field.NmxField;

import java.io.Serializable;
import java.util.Locale;

/**
 * One labelled statistic value with its units, identified by statistic, data source, data type and
 * item labels.
 */
public class AcquisitionStatistic implements Serializable, Comparable<AcquisitionStatistic>
{
    /**
     * Joins the fields in toString, giving for example "rate, src, type, item, 5, s".
     */
    private static final String ITEM_SEPARATOR = ", ";

    private String m_statisticLabel;
    private String m_dataSourceStatisticLabel;
    private String m_dataTypeStatisticLabel;
    private String m_dataItemLabel;
    private NmxField m_units;
    private NmxField m_value;

    //-------------------------------------------------------------------------
    public AcquisitionStatistic()
    {
    }

    //-------------------------------------------------------------------------
    public AcquisitionStatistic(final String statisticLabel,
            final String dataSourceStatisticLabel,
            final String dataTypeStatisticLabel,
            final String dataItemLabel,
            final NmxField units,
            final NmxField value)
    {
        // The setters are final, so calling them here cannot reach an overridden version in a
        // subclass.
        setStatisticLabel(statisticLabel);
        setDataSourceStatisticLabel(dataSourceStatisticLabel);
        setDataTypeStatisticLabel(dataTypeStatisticLabel);
        setDataItemLabel(dataItemLabel);
        setUnits(units);
        setValue(value);
    }

    //-------------------------------------------------------------------------
    public String getStatisticLabel()
    {
        return m_statisticLabel;
    }

    //-------------------------------------------------------------------------
    public final void setStatisticLabel(final String statisticLabel)
    {
        m_statisticLabel = statisticLabel;
    }

    //-------------------------------------------------------------------------
    public String getDataSourceStatisticLabel()
    {
        return m_dataSourceStatisticLabel;
    }

    //-------------------------------------------------------------------------
    public final void setDataSourceStatisticLabel(final String dataSourceStatisticLabel)
    {
        m_dataSourceStatisticLabel = dataSourceStatisticLabel;
    }

    //-------------------------------------------------------------------------
    public String getDataTypeStatisticLabel()
    {
        return m_dataTypeStatisticLabel;
    }

    //-------------------------------------------------------------------------
    public final void setDataTypeStatisticLabel(final String dataTypeStatisticLabel)
    {
        m_dataTypeStatisticLabel = dataTypeStatisticLabel;
    }

    //-------------------------------------------------------------------------
    public String getDataItemLabel()
    {
        return m_dataItemLabel;
    }

    //-------------------------------------------------------------------------
    public final void setDataItemLabel(final String dataItemLabel)
    {
        m_dataItemLabel = dataItemLabel;
    }

    //-------------------------------------------------------------------------
    public NmxField getUnits()
    {
        return m_units;
    }

    //-------------------------------------------------------------------------
    public final void setUnits(final NmxField units)
    {
        m_units = units;
    }

    //-------------------------------------------------------------------------
    public NmxField getValue()
    {
        return m_value;
    }

    //-------------------------------------------------------------------------
    public final void setValue(final NmxField value)
    {
        m_value = value;
    }

    //-------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // Any null field is written as the text "null", because string concatenation converts null
        // that way. The value comes before the units, unlike the constructor's argument order.
        return getStatisticLabel()
                + ITEM_SEPARATOR
                + getDataSourceStatisticLabel()
                + ITEM_SEPARATOR
                + getDataTypeStatisticLabel()
                + ITEM_SEPARATOR
                + getDataItemLabel()
                + ITEM_SEPARATOR
                + getValue()
                + ITEM_SEPARATOR
                + getUnits();
    }

    //-------------------------------------------------------------------------
    @Override
    public int compareTo(final AcquisitionStatistic that)
    {
        // A null argument returns -1, so this object sorts ahead of null.
        if (that == null)
        {
            return -1;
        }

        // The statistic label is not part of the ordering. Two statistics with the same source,
        // type and item labels compare as 0 even if their statistic labels, units or values
        // differ.
        int compareVal = getDataSourceStatisticLabel().compareTo(that.getDataSourceStatisticLabel());

        if (compareVal == 0)
        {
            compareVal = getDataTypeStatisticLabel().compareTo(that.getDataTypeStatisticLabel());
        }
        if (compareVal == 0)
        {
            // This comparison is case-sensitive, so "B" sorts before "a", while equals treats
            // labels that differ only in case as the same.
            compareVal = getDataItemLabel().compareTo(that.getDataItemLabel());
        }
        return compareVal;
    }

    //-------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // Only the statistic and data-source labels feed the hash, so statistics that differ only
        // in type, item, units or value land in the same bucket. Each label is first upper-cased
        // and then lower-cased with the root locale, so "Rate" and "RATE" both hash as "rate".
        // This matches the case-insensitive label check in equals.
        int result = 17;

        // A null label adds 0, so null and a label whose folded hash is 0 contribute the same
        // amount.
        result = result * 31 + (m_statisticLabel == null ? 0
                : m_statisticLabel.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
        result = result * 31 + (m_dataSourceStatisticLabel == null ? 0
                : m_dataSourceStatisticLabel.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());

        return result;
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean equals(final Object obj)
    {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof AcquisitionStatistic))
        {
            return false;
        }

        final AcquisitionStatistic that = (AcquisitionStatistic) obj;

        // All six fields must match. Labels match ignoring case; units and value use
        // NmxField.equals.
        return equalLabels(getDataItemLabel(), that.getDataItemLabel())
                && equalLabels(getDataSourceStatisticLabel(), that.getDataSourceStatisticLabel())
                && equalLabels(getDataTypeStatisticLabel(), that.getDataTypeStatisticLabel())
                && equalLabels(getStatisticLabel(), that.getStatisticLabel())
                && equalCheckingNullFields(getUnits(), that.getUnits())
                && equalCheckingNullFields(getValue(), that.getValue());
    }

    //-------------------------------------------------------------------------
    private static boolean equalLabels(final String thisLabel, final String thatLabel)
    {
        // Two null labels are equal, and null never equals a non-null label. For example, "Src"
        // and "SRC" are equal here.
        return thisLabel == null ? thatLabel == null : thisLabel.equalsIgnoreCase(thatLabel);
    }

    //-------------------------------------------------------------------------
    private boolean equalCheckingNullFields(final NmxField thisField, final NmxField thatField)
    {
        // Both null counts as a match. The branches below reject exactly one null, and otherwise
        // defer to thisField.equals.
        if (thisField == null && thatField == null)
        {
            return true;
        }

        if (thisField == null && thatField != null)
        {
            return false;
        }
        else if (thisField != null && thatField == null)
        {
            return false;
        }
        else if (thisField != null && !thisField.equals(thatField))
        {
            return false;
        }

        return true;
    }
}
