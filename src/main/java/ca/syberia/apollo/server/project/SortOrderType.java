/*
 * Names two sort orders, each with a display name returned by toString, and maps either stored
 * constant names or display names back to constants, ignoring case and throwing
 * IllegalArgumentException for anything else.
 */
package ca.syberia.apollo.server.project;

public enum SortOrderType {
    STATION_NAME() {
        public String toString() {
            return "Station Name";
        }
    },
    SERIAL_NUMBER() {
        public String toString() {
            return "Serial Number";
        }
    };

    /**
     * Matches the name() form, so "station_name" gives STATION_NAME; a null value matches neither
     * constant and throws.
     */
    public static SortOrderType parseSortOrderType(String val) {
        if (STATION_NAME.name().equalsIgnoreCase(val)) {
            return STATION_NAME;
        } else if (SERIAL_NUMBER.name().equalsIgnoreCase(val)) {
            return SERIAL_NUMBER;
        } else {
            throw new IllegalArgumentException("Invalid sort order type -- " + val);
        }
    }

    public static SortOrderType parseSortOrderTypeFromDisplayName(String displayName) {
        if (STATION_NAME.toString().equalsIgnoreCase(displayName)) {
            return STATION_NAME;
        } else if (SERIAL_NUMBER.toString().equalsIgnoreCase(displayName)) {
            return SERIAL_NUMBER;
        } else {
            throw new IllegalArgumentException("Unknown sort order type -- " + displayName);
        }
    }

    /**
     * Returns the display names in declaration order, the same strings
     * parseSortOrderTypeFromDisplayName accepts.
     */
    public static String[] getAsStringArray() {
        String[] sortOrders = new String[2];

        sortOrders[0] = STATION_NAME.toString();
        sortOrders[1] = SERIAL_NUMBER.toString();

        return sortOrders;
    }
}
