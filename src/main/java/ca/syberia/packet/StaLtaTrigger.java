/*
 * StaLtaTrigger holds one trigger record (station id, trigger id, start time, duration and STA/LTA
 * measurements) and converts it to and from a fixed 56-byte big-endian layout. The field
 * constructor sets the values directly, while the buffer constructor fills them through readFrom.
 * writeTo puts the fields back at the same offsets. startTimeString and toString render the start
 * time as a GMT time of day, and getPeakRatio derives peak STA over the LTA at the start.
 */
package ca.syberia.packet;

import ca.syberia.util.BigEndian;
import ca.syberia.util.Format;
import ca.syberia.util.InvalidInputException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StaLtaTrigger extends TriggerPacket {
    /**
     * The station id takes a fixed 12 bytes, and the same size is passed to both the string writer
     * and the string reader, so every later offset starts at 12.
     */
    private final static int SIZEOF_STNID   = 12;
    private final static int OFFSET_TO_STNID = 0;
    private final static int OFFSET_TO_ID = OFFSET_TO_STNID + SIZEOF_STNID;		// 0+12	  = 12
    private final static int OFFSET_TO_TIME = OFFSET_TO_ID + 4;			// 12+4   = 16
    private final static int OFFSET_TO_DURATION = OFFSET_TO_TIME + 8;		// 16+8   = 24
    private final static int OFFSET_TO_LTA_START = OFFSET_TO_DURATION + 4;	// 24+4   = 28
    private final static int OFFSET_TO_LTA_END = OFFSET_TO_LTA_START + 4;	// 28+4   = 32
    private final static int OFFSET_TO_PEAK_STA = OFFSET_TO_LTA_END + 4;	// 32+4   = 36
    private final static int OFFSET_TO_PEAK_TO_PEAK = OFFSET_TO_PEAK_STA + 4;	// 36+4   = 40
    private final static int OFFSET_TO_TIME_TO_PEAK = OFFSET_TO_PEAK_TO_PEAK + 4;	// 40+4   = 44
    private final static int OFFSET_TO_HALF_PERIOD = OFFSET_TO_TIME_TO_PEAK + 4;	// 44+4   = 48
    private final static int OFFSET_TO_PHASE = OFFSET_TO_HALF_PERIOD + 4;	// 48+4   = 52
    /**
     * The offsets chain field sizes, so resizing one field moves every field after it and changes
     * DATA_LENGTH, which is the only length readFrom accepts.
     */
    private final static int DATA_LENGTH = OFFSET_TO_PHASE + 4;			// 52+4   = 56

    /**
     * Static, so every instance shares the one formatter; it is created on the first
     * startTimeString call.
     */
    protected static DateFormat dateFormat = null;

    String stnID;
    int triggerID;
    double startTime;
    float duration;
    float ltaAtStart;
    float ltaAtEnd;
    float peakSta;
    float maxPeakToPeak;
    float timeToPeak;
    float halfPeriod;
    int phase;

    /**
     * Creates a new StaLtaTrigger.
     */
    public StaLtaTrigger(String theStnID, int theTriggerID, double theStartTime,
                 float theDuration, float theLtaAtStart, float theLtaAtEnd,
                 float thePeakSta, float theMaxPeakToPeak, float theTimeToPeak,
                 float theHalfPeriod, int thePhase) {
        stnID = theStnID;
        triggerID = theTriggerID;
        startTime = theStartTime;
        duration = theDuration;
        ltaAtStart = theLtaAtStart;
        ltaAtEnd = theLtaAtEnd;
        peakSta = thePeakSta;
        maxPeakToPeak = theMaxPeakToPeak;
        timeToPeak = theTimeToPeak;
        halfPeriod = theHalfPeriod;
        phase = thePhase;
    }

    /**
     * Creates a StaLtaTrigger from a buffer.
     * @param b the buffer of data.
     * @param offset index of the element of b that is the start of the data.
     * @param length the number of bytes used for the data.
     * @throws InvalidInputException if the packet length in not valid for the type.
     */
    public StaLtaTrigger(byte[] b, int offset, int length)
            	  throws InvalidInputException {
	super();
	// A buffer of the wrong length makes this constructor throw, because readFrom does the length
	// check.
	readFrom(b, offset, length);
    }


    /** {@inheritDoc} */
    public void writeTo(byte[] b, int offset) {
        // No bounds check is made here: the caller must provide at least getDataLength() bytes
        // from offset.
        BigEndian.writeString(b, offset+OFFSET_TO_STNID, stnID, SIZEOF_STNID);
        BigEndian.writeInt(b, offset+OFFSET_TO_ID, triggerID);
        BigEndian.writeDouble(b, offset+OFFSET_TO_TIME, startTime);
        BigEndian.writeFloat(b, offset+OFFSET_TO_DURATION, duration);
        BigEndian.writeFloat(b, offset+OFFSET_TO_LTA_START, ltaAtStart);
        BigEndian.writeFloat(b, offset+OFFSET_TO_LTA_END, ltaAtEnd);
        BigEndian.writeFloat(b, offset+OFFSET_TO_PEAK_STA, peakSta);
        BigEndian.writeFloat(b, offset+OFFSET_TO_PEAK_TO_PEAK, maxPeakToPeak);
        BigEndian.writeFloat(b, offset+OFFSET_TO_TIME_TO_PEAK, timeToPeak);
        BigEndian.writeFloat(b, offset+OFFSET_TO_HALF_PERIOD, halfPeriod);
        BigEndian.writeInt(b, offset+OFFSET_TO_PHASE, phase);
    }
    /** {@inheritDoc} */
    public void readFrom(byte[] b, int offset, int length)
                 throws InvalidInputException {
	// The length must be exactly 56 and must fit in the buffer; for example, offset 10 needs
	// b.length of at least 66. On failure the exception is thrown before any field is read, so the
	// old values stay.
	if (length == getDataLength() && b.length >= offset+length) {
            stnID = BigEndian.readString(b, offset+OFFSET_TO_STNID, SIZEOF_STNID);
            triggerID = BigEndian.readInt(b, offset+OFFSET_TO_ID);
            startTime = BigEndian.readDouble(b, offset+OFFSET_TO_TIME);
            duration = BigEndian.readFloat(b, offset+OFFSET_TO_DURATION);
            ltaAtStart = BigEndian.readFloat(b, offset+OFFSET_TO_LTA_START);
            ltaAtEnd = BigEndian.readFloat(b, offset+OFFSET_TO_LTA_END);
            peakSta = BigEndian.readFloat(b, offset+OFFSET_TO_PEAK_STA);
            maxPeakToPeak = BigEndian.readFloat(b, offset+OFFSET_TO_PEAK_TO_PEAK);
            timeToPeak = BigEndian.readFloat(b, offset+OFFSET_TO_TIME_TO_PEAK);
            halfPeriod = BigEndian.readFloat(b, offset+OFFSET_TO_HALF_PERIOD);
            phase = BigEndian.readInt(b, offset+OFFSET_TO_PHASE);
	} else {
	    throw new InvalidInputException("StaLtaTrigger");
	}
    }

    public String startTimeString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // startTime is taken as seconds since the epoch. The cast truncates to whole milliseconds,
        // so 12.3456 becomes 12345 ms and prints as 00:00:12.345. The date part is dropped.
        long millis = (long)(1000*startTime);
        Date d = new Date(millis);
        return(dateFormat.format(d));
    }

    /** {@inheritDoc} */
    public String toString() {
        // The duration is shown with three decimals, while the other values use their own formats.
        Format durFmt = new Format("%.3f");
        return stnID + "-" + triggerID +
                   ":" + phase +
                   "  " + startTimeString() +
                   "  " + durFmt.form(duration);
    }

    /** {@inheritDoc} */
    public int getDataLength() { return DATA_LENGTH; }

    public String getStnID() {
	return stnID;
    }

    public int getTriggerID() {
	return triggerID;
    }

    public double getStartTime() {
	return startTime;
    }

    public float getDuration() {
	return duration;
    }

    public float getLtaAtStart() {
	return ltaAtStart;
    }

    public float getLtaAtEnd() {
	return ltaAtEnd;
    }

    public float getPeakSta() {
	return peakSta;
    }

    public float getMaxPeakToPeak() {
	return maxPeakToPeak;
    }

    public float getTimeToPeak() {
	return timeToPeak;
    }

    public float getHalfPeriod() {
	return halfPeriod;
    }

    public int getPhase() {
	return phase;
    }

    public float getPeakRatio() {
	// If the LTA at the start is zero or negative, the divisor falls back to 1. With peakSta 6 and
	// ltaAtStart 2 the result is 3; with ltaAtStart 0 it is 6.
	float den = ltaAtStart > 0 ? ltaAtStart : 1;
	return peakSta/den;
    }


    /**
     * Every field is listed in wire order, separated by " : ", using Java's default number text,
     * unlike the formatted toString.
     */
    public String toFullString() {
        String sep = " : ";
        StringBuffer str = new StringBuffer();
	str.append(getStnID());
        str.append(sep + getTriggerID());
        str.append(sep + getStartTime());
        str.append(sep + getDuration());
        str.append(sep + getLtaAtStart());
        str.append(sep + getLtaAtEnd());
        str.append(sep + getPeakSta());
        str.append(sep + getMaxPeakToPeak());
        str.append(sep + getTimeToPeak());
        str.append(sep + getHalfPeriod());
        str.append(sep + getPhase());
        return str.toString();
    }

}
