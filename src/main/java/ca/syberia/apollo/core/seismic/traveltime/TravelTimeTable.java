package ca.syberia.apollo.core.seismic.traveltime;

/**
 * SeismicPhase travel-time table access implementation. Provides access to the travel time of a particular
 * seismic phase.
 */
public abstract class TravelTimeTable {

    /**
     * Returns the minimum supported degree of this seismic phase.
     *
     * @return minimum supported degree
     */
    public abstract int getMinimumDegree();

    /**
     * Returns the maximum supported degree of this seismic phase.
     *
     * @return maximum supported degree
     */
    public abstract int getMaximumDegree();

    /**
     * Returns a two-dimensional array of distance/travel-time pairs. The primary index points to the entry,
     * the secondary index 0 holds the scaled distance and index 1 the scaled travel time.
     *
     * @return the list of entries sorted by increasing distance
     */
    protected abstract int[][] getTravelTimeTable();

    /**
     * Returns the tabulated travel time for the given distance, taken from the table entry at or just
     * below that distance. No interpolation is done.
     *
     * @param degrees scaled distance
     * @return the scaled travel time
     * @throws IndexOutOfBoundsException if the distance is outside the supported range
     */
    public int getTravelTime(int degrees) {
        return getTravelTime(degrees, false);
    }

    /**
     * Returns the tabulated travel time for the given distance. No interpolation is done.
     *
     * @param degrees     scaled distance
     * @param errOnLonger when the distance lies between two entries, return the time of the later entry
     *                    instead of the earlier one
     * @return the scaled travel time
     * @throws IndexOutOfBoundsException if the distance is outside the supported range
     */
    public int getTravelTime(int degrees, boolean errOnLonger) {

        int[][] table = getTravelTimeTable();
        // Both bounds are inclusive, and anything outside them throws before the table is scanned.
        if (degrees < getMinimumDegree() || degrees > getMaximumDegree()) {
            throw new IndexOutOfBoundsException(degrees + " out of range");
        }

        for (int i = 1; i < table.length; i++) {
            // The first bracketing pair wins. A query exactly on an inner entry's distance matches
            // the pair ending there and gets that entry's time.
            if (degrees >= table[i - 1][0] && degrees <= table[i][0]) {
                if (errOnLonger) {
                    // In a sorted table, degrees can equal the pair's start only on the first
                    // pair, at the table's first distance.
                    return degrees == table[i - 1][0] ? table[i - 1][1] : table[i][1];
                }
                return degrees == table[i][0] ? table[i][1] : table[i - 1][1];
            }
        }
        // This is reached only when no pair brackets the query: a one-entry table, or bounds wider
        // than the tabulated distances.
        return table[table.length - 1][1];
    }

}
