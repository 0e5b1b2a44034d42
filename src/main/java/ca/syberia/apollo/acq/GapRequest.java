/*
 * Describes one missing stretch of a band's packets (a GapRange with sequence numbers and
 * nanosecond times) and counts how often it has been requested. Callers invoke sent() after each
 * request. The queue reads getSentCount() to give up after a limit, and uses isInternalBand() to
 * pick out bands that are never requested.
 */
package ca.syberia.apollo.acq;

import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.GapRange;
import ca.syberia.util.DateFormats;

public class GapRequest {
    private long m_lastTimeSent;
    /**
     * Number of attempts so far; it is raised only by sent() and set back to zero by
     * resetSentCount().
     */
    private int m_sentCount;

    private BandId m_bandId;
    private GapRange m_range;

    /**
     * Band names for which isInternalBand() returns true; each is matched against the band name
     * token with equals.
     */
    private static final Token[] INTERNAL_BANDS = {PredefinedTokens.BAND_SOH_CONTROLLER,
                                                   PredefinedTokens.BAND_SOH_CONTROLLER_META,
                                                   PredefinedTokens.BAND_ALERT,
                                                   PredefinedTokens.BAND_LOG_APOLLO,
                                                   PredefinedTokens.BAND_LOG_APOLLO_META};

    public GapRequest(BandId bandId, GapRange range) {
        setBandId(bandId);
        setRange(range);
    }

    private void incrementSentCount() {
        m_sentCount++;
    }

    public void resetSentCount() {
        m_sentCount = 0;
    }

    /**
     * Records the current wall-clock time in milliseconds and counts one more attempt.
     */
    public void sent() {
        setLastTimeSent(System.currentTimeMillis());
        incrementSentCount();
    }

    public boolean isInternalBand() {
        Token bandName = getBandId().getBandName();
        for (int i = 0; i < INTERNAL_BANDS.length; i++) {
            if (INTERNAL_BANDS[i].equals(bandName))
                return true;
        }
        return false;
    }

    /**
     * Inclusive count of sequence numbers, so 100 to 104 gives 5. It returns -1 when either end is
     * negative, and fillGap then skips its packet-count check.
     */
    public int getExpectedNumPackets() {
        int startSeqNo = getRange().getFirstSeqNo();
        int endSeqNo = getRange().getLastSeqNo();
        if (startSeqNo < 0 || endSeqNo < 0)
            return -1;
        else {
            return endSeqNo - startSeqNo + 1;
        }
    }

    public String toString() {
        // The result reads: band, then SeqNo first-last, then start and end times in ISO 8601 with
        // milliseconds, then Try# and the attempt count.
        StringBuffer result = new StringBuffer(getBandId().toString());
        result.append(" SeqNo: ");
        result.append(getRange().getFirstSeqNo());
        result.append('-');
        result.append(getRange().getLastSeqNo());
        result.append(" Time: ");
        // range times are in nanoseconds
        result.append(DateFormats.getISO8601WithMillis().format(getRange().getStartTime() / 1000000L));
        result.append(" to ");
        result.append(DateFormats.getISO8601WithMillis().format(getRange().getEndTime() / 1000000L));
        result.append(" Try#");
        result.append(getSentCount());
        return result.toString();
    }

    private void setLastTimeSent(long lastTimeSent) {
        m_lastTimeSent = lastTimeSent;
    }

    public long getLastTimeSent() {
        return m_lastTimeSent;
    }

    public int getSentCount() {
        return m_sentCount;
    }

    public BandId getBandId() {
        return m_bandId;
    }

    private void setBandId(BandId bandId) {
        m_bandId = bandId;
    }

    public GapRange getRange() {
        return m_range;
    }

    private void setRange(GapRange packetRange) {
        m_range = packetRange;
    }
}
