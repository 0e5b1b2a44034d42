package ca.syberia.apollo.seismic.traveltime;

/**
 * An abstract class which contains paired seismic epicentre ranges 
 * and travel times.  Various concrete implementations are provided,
 * for specific types of seismic phase; for example SPhaseTravelTimeTable.
 * <p>
 * Typical usage involves finding an instance of an existing implementation,
 * and calling its <code>getTravelTime( epicentralRange )</code> method.  
 * If required, implementations can also be queried for their 
 * <code>getMinimumDegree()</code> and <code>getMaximumDegree()</code> values.
 * <p>
 * Epicentral ranges are represented as an integer value in units of 
 * microdegrees.  Travel times are represented as an integer value
 * in microseconds.
 * 
 * @see TravelTimeTables
 *
 */
public abstract class TravelTimeTable
{
    /**
     * Returns the minimum seismic epicentral range for which this table
     * has an associated travel time.  Ranges are in units of microdegrees.
     * @return the minimum seismic epicentral range.
     */
    public abstract int getMinimumDegree();

    /**
     * Returns the maximum seismic epicentral range for which this table
     * has an associated travel time.  Ranges are in units of microdegrees.
     * @return the maximum seismic epicentral range.
     */
    public abstract int getMaximumDegree();

    /**
     * Returns the raw lookup table used by the implementation of this class.
     * Primarily of use for derived classes which require access to the 
     * table data for implementation purposes (e.g., if the default 
     * implementation of getTravelTime() is not suitable).
     * @return the raw lookup table used by the implementation of this class.
     */
    protected abstract int[][] getTravelTimeTable();

    /**
     * Returns the travel time (in microseconds), given an epicentral 
     * range expressed in micro (10e-6) degrees.
     * @param degree the epicentral range in units of micro (10e-6) degrees.
     * @return the travel time (in microseconds)
     */
    public int getTravelTime( int degree )
    {
        // The default errs toward the shorter time, the lower neighbouring row.
        return getTravelTime( degree, false );
    }

    /**
     * Returns the travel time (in microseconds), given an epicentral 
     * range expressed in micro (10e-6) degrees.
     * <p>
     * If <code>errLonger</code> is <code>false</code>, this method returns 
     * the travel time associated with the degree value which is less than 
     * or equal to the degree specified.  If <code>errLonger</code> is 
     * <code>true</code>, this method returns the travel time associated 
     * with the degree value which is greater than to the degree specified,
     * wherever possible (i.e., it is not greater than the the maximum
     * supported degree range).
     * 
     * @param degree     the epicentral range in units of micro (10e-6) degrees.
     * @param errLonger  whether to erring on the longer travel time side.
     * @return the travel time (in microseconds)
     * @throws IndexOutOfBoundsException if the specified degree value is outside
     *         the supported range (i.e., is not between minimum and maximum
     *         degree values).
     */
    public int getTravelTime( int degree, boolean errLonger )
    {
        int[][] TravelTimeTable = getTravelTimeTable();
        // Both limits are inclusive. This check runs before the scan, so the loop only sees ranges
        // that some pair of sorted rows encloses.
        if( degree < getMinimumDegree() || degree > getMaximumDegree() ) 
        {
            throw new IndexOutOfBoundsException( degree + " out of range" );
        }
        
        // Starts at 1 because each step compares row i-1 with row i. A table of fewer than two
        // rows never enters the loop.
        for( int i = 1; i < TravelTimeTable.length; i++ )
        {
            if( degree >= TravelTimeTable[i-1][0] && degree <= TravelTimeTable[i][0] )
            {
                // A range strictly between rows i-1 and i returns the upper row only when
                // errLonger is set. A range equal to a row always takes that row's own time.
                if( degree == TravelTimeTable[i][0]
                    || (errLonger && (degree != TravelTimeTable[i-1][0])) )
                {
                    return TravelTimeTable[i][1];
                }
                else
                {
                    return TravelTimeTable[i-1][1];
                }
            }
        }
        
        // With at least two ascending rows and the range check passed, the loop always returns, so
        // this is reached only by tables with fewer than two rows.
        return TravelTimeTable[ TravelTimeTable.length - 1][1];
    }
    
}
