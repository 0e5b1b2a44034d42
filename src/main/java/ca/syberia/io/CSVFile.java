package ca.syberia.io;

import java.util.ArrayList;
import java.util.List;

/**
 * The comma separated values format: fields separated by commas, a field in double quotes
 * may hold commas, and a double quote within it is written twice.
 */
public class CSVFile
{
    public static final String COLUMN_DELIMITER = ",";

    private static final char DELIMITER = ',';
    private static final char QUOTE = '"';

    /**
     * Splits a line into its fields, trimmed of surrounding blanks and unquoted. Empty fields
     * are kept, and fields are added as empty ones up to the given numbers: a line has
     * numLeadingFields fields followed by at least minTrailingFields more.
     */
    public static String[] decodeCsvLine(String line, int numLeadingFields, int minTrailingFields)
    {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quoted)
            {
                if (c == QUOTE)
                {
                    if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE)
                    {
                        field.append(QUOTE);
                        i++;
                    }
                    else
                    {
                        quoted = false;
                    }
                }
                else
                {
                    field.append(c);
                }
            }
            else if (c == QUOTE && field.toString().trim().length() == 0)
            {
                field.setLength(0);
                quoted = true;
            }
            else if (c == DELIMITER)
            {
                fields.add(field.toString().trim());
                field.setLength(0);
            }
            else
            {
                field.append(c);
            }
        }
        fields.add(field.toString().trim());
        while (fields.size() < numLeadingFields + minTrailingFields)
        {
            fields.add("");
        }
        return fields.toArray(new String[fields.size()]);
    }
}
