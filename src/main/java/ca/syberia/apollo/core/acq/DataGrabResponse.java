/*
 * Tracks how many bytes were processed, starting from zero or a given count, with equality,
 * hashing and text output all based on that count.
 */
package ca.syberia.apollo.core.acq;

public class DataGrabResponse {


    /**
     * Changes only through incrementNumBytesProcessed, which is open to subclasses and this
     * package.
     */
    private int m_numBytesProcessed;


    public DataGrabResponse() {
        super();
        m_numBytesProcessed = 0;
    }


    public DataGrabResponse(int bytesProcessed) {
        m_numBytesProcessed = bytesProcessed;
    }


    protected void incrementNumBytesProcessed(int moreBytesProcessed) {
        m_numBytesProcessed += moreBytesProcessed;
    }


    public int getNumBytesProcessed() {
        return m_numBytesProcessed;
    }


    /**
     * Only the count is compared, so instances of different subclasses with equal counts, say 512
     * and 512, are equal.
     */
    @Override public boolean equals(Object obj) {
        return obj instanceof DataGrabResponse
            && getNumBytesProcessed() == ((DataGrabResponse)obj).getNumBytesProcessed();
    }


    @Override public int hashCode() {
        // The count itself serves as the hash, matching equals.
        return getNumBytesProcessed();
    }


    @Override public String toString() {
        return m_numBytesProcessed + " bytes";
    }

}
