/*
 * Turns the Steim-compressed time-series payloads of incoming packets into miniSEED records and
 * writes them to the retrieval output stream. processPacket hands each payload to an inner
 * handler. On first use for a channel, the handler looks up the network, station, location and
 * channel codes, then sizes each record as data plus header, rounded up to a power of two.
 * Payloads that overlap the requested start or end time are decoded, trimmed to the samples inside
 * the range, re-encoded as Steim1 and then written; all other payloads are written with their
 * existing compressed data. Every record reuses one 64-byte header buffer whose sequence number
 * and start time are advanced from the previous record.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedConstants;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.FractionalSampleRate;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class MiniSeedStreamer extends RetrievalStreamer implements SeedConstants {

    /**
     * Zero bytes used as the source for padding a record out to its power-of-two size; each write
     * takes only the gap between the rounded and the computed length.
     */
    static final byte MAX_PADDING[] = new byte[4096];
    /**
     * Fixed-width, space-padded, upper-case SEED codes. They are copied into the record header
     * when the handler's channel is set.
     */
    private byte[] m_networkNameBytes;
    private byte[] m_stationNameBytes;
    private byte[] m_locationNameBytes;
    private long m_startTime;
    /**
     * Requested end time, in the same nanosecond units as payload times; the handler reads it
     * directly in isLastPacket.
     */
    long m_endTime;

    public MiniSeedStreamer() {
        this(null);
    }

    /**
     * Registers the miniSEED handler as the payload handler, so every payload from processPacket
     * goes through it.
     */
    public MiniSeedStreamer(GlobalMetadata globalMetadata) {
        super(globalMetadata);
        addPayloadHandler(new MiniSeedPayloadHandler());
    }

    /**
     * Copies the requested codes, time range and table from the settings. The handler replaces the
     * codes with channel-map values the first time it sees a channel.
     */
    @Override
    protected void setSettings(RetrievalSettings settings) {
        setNetworkName(settings.getNetworkName());
        setStationName(settings.getStationName());
        setLocation(settings.getLocationName());
        setStartTime(settings.getStartTime());
        setEndTime(settings.getEndTime());
        setScnlTable(settings.getScnlTable());
    }

    /**
     * Network codes are exactly 2 bytes: a filtered name is truncated, and a shorter one is
     * right-padded with spaces, so "ab-1" becomes "AB1" and is stored as "AB". The station (5
     * bytes) and location (2 bytes) setters below follow the same rule.
     */
    public void setNetworkName(String network) {
        m_networkNameBytes = new byte[2];
        Arrays.fill(m_networkNameBytes, (byte) ' ');
        // A null name becomes "", which leaves the field all spaces.
        String seedNetworkName = makeUpperCaseAndRemoveNonPrintables(network);
        int strLen = Math.min(seedNetworkName.length(), 2);
        System.arraycopy(seedNetworkName.getBytes(), 0, m_networkNameBytes, 0, strLen);
    }

    public void setStationName(String station) {
        m_stationNameBytes = new byte[5];
        Arrays.fill(m_stationNameBytes, (byte) ' ');
        String seedStationName = makeUpperCaseAndRemoveNonPrintables(station);
        int strLen = Math.min(seedStationName.length(), 5);
        System.arraycopy(seedStationName.getBytes(), 0, m_stationNameBytes, 0, strLen);
    }

    public void setLocation(String location) {
        m_locationNameBytes = new byte[2];
        Arrays.fill(m_locationNameBytes, (byte) ' ');
        String seedLocation = makeUpperCaseAndRemoveNonPrintables(location);
        int strLen = Math.min(seedLocation.length(), 2);
        System.arraycopy(seedLocation.getBytes(), 0, m_locationNameBytes, 0, strLen);
    }

    /**
     * Done once the handler has written its maximum number of records.
     */
    protected boolean isPayloadHandlersDone() {
        return getDefaultPayloadHandler().isDone();
    }

    /**
     * Packets without a payload list are ignored. An empty list still triggers keepUIAlive and
     * processFirstPacket, but nothing is written.
     */
    @Override
    public void processPacket(NPPacket packet) {
        List<Payload> payloads = packet.getPayloads();
        if (payloads != null) {
            keepUIAlive();
            processFirstPacket(packet);
            PayloadHandler defaultPayloadHandler = getDefaultPayloadHandler();
            // Single and multiple payloads are treated the same way: each is handed to the handler
            // in order until it reports done.
            if (payloads.size() == 1) {
                if (!defaultPayloadHandler.isDone()) {
                    defaultPayloadHandler.processPayload(payloads.get(0), packet);
                }
            } else if (payloads.size() > 1) {
                Iterator<Payload> payloadIterator = payloads.iterator();
                while (payloadIterator.hasNext()) {
                    Payload payload = payloadIterator.next();
                    if (defaultPayloadHandler != null && !defaultPayloadHandler.isDone()) {
                        defaultPayloadHandler.processPayload(payload, packet);
                    }
                }
            }
        }
    }

    /**
     * Upper-cases the text and keeps only A–Z and 0–9, so "a b_c" becomes "ABC".
     */
    public static String makeUpperCaseAndRemoveNonPrintables(String aString) {
        if (aString == null) {
            return "";
        }

        StringBuilder upperCase = new StringBuilder(aString.toUpperCase());

        for (int i = 0; i < upperCase.length(); i++) {
            char current = upperCase.charAt(i);
            if ((current < 'A' || current > 'Z') && (current < '0' || current > '9')) {
                // Deleting shifts the following characters left, so the index steps back to
                // re-check the character that now sits at i.
                upperCase = upperCase.deleteCharAt(i);
                i--;
            }
        }
        return upperCase.toString();
    }

    long getEndTime() {
        return m_endTime;
    }

    public void setEndTime(long endTime) {
        this.m_endTime = endTime;
    }

    long getStartTime() {
        return m_startTime;
    }

    public void setStartTime(long startTime) {
        this.m_startTime = startTime;
    }

    /**
     * Forces a fresh lookup of the codes on the next payload. The header must not be rebuilt until
     * the setters have run again.
     */
    void clearNameBytes() {
        m_networkNameBytes = null;
        m_stationNameBytes = null;
        m_locationNameBytes = null;
    }

    byte[] getNetworkNameBytes() {
        return m_networkNameBytes;
    }

    byte[] getStationNameBytes() {
        return m_stationNameBytes;
    }

    byte[] getLocationNameBytes() {
        return m_locationNameBytes;
    }

    /**
     * Per-channel writer that builds each record in m_headerCache. It trims the payloads at the
     * edges of the time range and counts the records written.
     */
    protected class MiniSeedPayloadHandler extends PayloadHandler {

        private static final int RECORD_HEADER_SIZE = 64;
        /**
         * Null means the codes for the current channel have not been looked up yet; processPayload
         * resolves them on the next payload.
         */
        private byte[] m_channelNameBytes = null;
        /**
         * Starts true so the first header written includes the channel code.
         */
        private boolean m_channelNameChanged = true;
        /**
         * Last sample rate put into the header. The rate fields and blockettes are rewritten only
         * when the rate differs by equals.
         */
        private SampleRate m_previousSampleRateWritten = null;
        private int m_countBlocks = 0;
        /**
         * Fixed to GMT so the header's year, day, hour, minute and second are in UTC.
         */
        private final Calendar m_calendar = Calendar
                .getInstance(TimeZone.getTimeZone("GMT"));
        private RecordLength m_previousRecordLength;
        private static final int TENTHS_OF_MILLIS_PER_SECOND = 10 * 1000;
        private static final int TENTHS_OF_MILLIS_PER_MINUTE = TENTHS_OF_MILLIS_PER_SECOND * 60;
        private static final int TENTHS_OF_MILLIS_PER_HOUR = TENTHS_OF_MILLIS_PER_MINUTE * 60;
        private static final int SECS_PER_MIN = 60;
        private static final int MINS_PER_HOUR = 60;
        private static final int HOURS_PER_DAY = 24;
        /**
         * Cached broken-down time of the last header; -1 means nothing has been computed yet.
         */
        private int m_year = -1;
        private int m_day = -1;
        private int m_hour = -1;
        private int m_minute = -1;
        private int m_second = -1;
        private int m_tenthsOfMillis = -1;
        /**
         * Start time of the last header, in units of 0.1 ms. It lets writeTimeInBinary advance the
         * cached fields instead of calling the calendar.
         */
        private long m_lastTenthsOfMillis = -1;
        private static final long TENTHS_OF_MILLIS_PER_DAY = 24 * 60 * 60 * 10000L;
        /**
         * Stays false until a payload containing the requested start time has actually written
         * samples.
         */
        private boolean m_gotFirstPacket = false;
        /**
         * Header bytes reused for every record; each write changes only the fields that differ.
         */
        private final byte m_headerCache[] = new byte[RECORD_HEADER_SIZE];
        /**
         * All zeros. For non-fractional rates it is written after the header so the data begins at
         * byte 128.
         */
        private final byte m_emptyHeaderCache[] = new byte[RECORD_HEADER_SIZE];

        /**
         * Fills the header fields that stay the same for every record; the sequence number starts
         * at "000000".
         */
        public MiniSeedPayloadHandler() {
            initBinaryPartOfHeader();
            initSequenceNumberAndControlCodes();
        }

        @Override
        public Token[] getPayloadNames() {
            return null;
        }

        /**
         * Uses the same limit as the six-digit sequence number, 999999 records.
         */
        @Override
        public boolean isDone() {
            return m_countBlocks >= 999999;
        }

        /**
         * Resets the per-channel state: codes are looked up again, the record length is
         * recomputed, and first-packet trimming applies again.
         */
        public void startNextPayloadName() {
            m_channelNameBytes = null;
            m_previousRecordLength = null;
            m_gotFirstPacket = false;
            clearNameBytes();
        }

        @Override
        public void processPayload(Payload payload, NPPacket packet) {
            BandId bandId = packet.getBandId();

            // channel name will be null the first time, or after changing
            // channels
            try {
                if (m_channelNameBytes == null) {
                    ChannelMapItem item = getChannelMapItem(bandId);
                    setNetworkName(item.getNetwork());
                    setStationName(item.getStation());
                    setLocation(item.getLocation());
                    setChannelName(item.getChannel());
                }
                // The payload must be a Steim time-series payload; any other type fails the cast.
                processSteimPayload((AbstractSteimTimeSeriesPayload) payload);
            } catch (RetrievalException e) {
                Log.error(this, 111,
                        "Failed to get station name, request aborted for "
                                + bandId, e);
                MiniSeedStreamer.this.setDone(e);
            }
        }

        /**
         * The channel code is 3 bytes, space-padded like the other codes. It is written to the
         * header lazily through the changed flag.
         */
        private void setChannelName(String channelName) {
            this.m_channelNameChanged = true;
            this.m_channelNameBytes = new byte[3];
            Arrays.fill(m_channelNameBytes, (byte) ' ');
            String seedChanName = makeUpperCaseAndRemoveNonPrintables(channelName);
            int strLen = Math.min(seedChanName.length(), 3);
            System.arraycopy(seedChanName.getBytes(), 0, this.m_channelNameBytes, 0, strLen);
            // Copies station, location and network into the header. processPayload calls their
            // setters before this one, so the new values are the ones copied.
            initAsciiPartOfHeader();
        }

        private void processSteimPayload(AbstractSteimTimeSeriesPayload payload) {
            RecordLength recordLen = calculateRecordLength(payload);
            streamOutMiniSeed(payload, recordLen);
        }

        private RecordLength calculateRecordLength(
                AbstractSteimTimeSeriesPayload payload) {
            // Example: 448 bytes of data with a non-fractional rate (128-byte header) gives 576.
            int recordLength = payload.getSteimData().getLength() + getHeaderSize(payload);
            // The result is cached until a payload yields a different exact length.
            if (m_previousRecordLength == null
                    || m_previousRecordLength.m_length != recordLength) {
                // Rounding starts at 256 bytes, which is 2^8. For 576 the loop goes 256→512→1024,
                // giving exponent 10 and RecordLength(576, 10, 1024).
                int recLenAsPowerOfTwo = 8;
                int recLenToNearestPwrOf2 = 256;
                while (recLenToNearestPwrOf2 < recordLength) {
                    recLenToNearestPwrOf2 *= 2;
                    recLenAsPowerOfTwo++;
                }

                m_previousRecordLength = new RecordLength(recordLength,
                        recLenAsPowerOfTwo, recLenToNearestPwrOf2);
            }
            return m_previousRecordLength;
        }

        /**
         * Fractional rates need only the 64-byte fixed header. Other rates also carry blockette
         * 100 and 64 bytes of padding, 128 bytes in all.
         */
        private int getHeaderSize(AbstractSteimTimeSeriesPayload payload) {
            if (payload.getSampleRate().isFractional()) {
                return RECORD_HEADER_SIZE;
            }
            return 128;
        }

        private void streamOutMiniSeed(
                AbstractSteimTimeSeriesPayload payload, RecordLength recordLength) {
            try {
                // Payloads at the start or end of the range are trimmed and written there.
                // Payloads in between are written unchanged.
                if (processFirstAndLastPackets(payload, recordLength)) {
                    return;
                }
                streamOutToMiniSeed(
                        payload.getSampleRate(), recordLength, payload.getSteimData(),
                        payload.getStartTime(), payload.getNumSamples(), payload.getType());
            } catch (IOException e) {
                MiniSeedStreamer.this.setDone(e);
            }
        }

        /**
         * Writes one record: the header, a blank section for non-fractional rates, the data, then
         * zero padding up to the power-of-two length.
         */
        protected void streamOutToMiniSeed(SampleRate sampleRate, RecordLength recordLength,
                                           ByteArray timeSeriesData, long startTime, int numberOfSamples,
                                           NmxField encodingType) throws IOException {
            // Counted before writing, so isDone sees every attempted record.
            m_countBlocks++;
            writeHeader(getOutStream(), sampleRate, numberOfSamples, startTime,
                    recordLength.m_asPowerOfTwo, encodingType);

            // non-fractional rates carry an extra header section with blockette 100
            if (!sampleRate.isFractional()) {
                // For non-fractional rates the data must fit in the rounded length minus 128. A
                // 1024-byte record allows 896 bytes, and anything longer throws
                // IllegalArgumentException.
                getOutStream().write(m_emptyHeaderCache);
                int maximumTimeSeriesDataLength = recordLength.m_toNearestPowerOfTwo
                        - 128;
                if (timeSeriesData.getLength() > maximumTimeSeriesDataLength) {
                    throw new IllegalArgumentException(
                            "TimeSeriesData is too long - expected length: "
                                    + maximumTimeSeriesDataLength
                                    + ", but was: "
                                    + timeSeriesData.getLength());
                }
            }

            timeSeriesData.write(getOutStream());
            // With the 576→1024 example, 448 zero bytes are appended.
            if (recordLength.m_length != recordLength.m_toNearestPowerOfTwo) {
                getOutStream().write(
                        MAX_PADDING,
                        0,
                        recordLength.m_toNearestPowerOfTwo
                                - recordLength.m_length);
            }
        }

        /**
         * The first-packet check applies only until a start payload has written samples. A payload
         * containing both the start and the end time is handled as the first packet and trimmed at
         * both ends. True means the payload was handled here, whether or not anything was written.
         */
        private boolean processFirstAndLastPackets(
                AbstractSteimTimeSeriesPayload payload, RecordLength recordLength) {
            if (!m_gotFirstPacket
                    && isFirstPacket(payload.getStartTime(), payload.getEndTime())) {
                processFirstPacket(payload, recordLength);
                return true;
            } else if (isLastPacket(payload.getStartTime(), payload.getEndTime())) {
                processLastPacket(payload, recordLength);
                return true;
            }
            return false;
        }

        /**
         * Encodes the samples into one or more data records and writes each one. The start time
         * advances by the duration of the samples already written: 100 samples at 40 Hz add
         * 100·1e9/40 = 2.5e9 ns.
         */
        private void streamOutDataRecordToMiniSeed(AbstractSteimTimeSeriesPayload payload,
                                                   RecordLength recordLength, EncodeSteim encoder, long startTime,
                                                   NmxField encodingType) throws IOException {
            encoder.encodeFromInt();
            List<DataRecord> dataRecords = encoder.getDataRecords();
            for (DataRecord aDataRecord : dataRecords) {
                SampleRate sampleRate = payload.getSampleRate();
                streamOutToMiniSeed(sampleRate, recordLength,
                        aDataRecord.getBytes(), startTime,
                        aDataRecord.getNumberSamples(),
                        encodingType);
                // In the floating-point branch the compound assignment narrows the double sum back
                // to long, truncating the nanoseconds.
                if (sampleRate.isFloatingPoint()) {
                    startTime += (aDataRecord.getNumberSamples() * 1000000000L)
                            / sampleRate.getSampleRateAsDouble();
                } else {
                    startTime += (aDataRecord.getNumberSamples() * 1000000000L)
                            / sampleRate.getSampleRate();
                }
            }
        }

        /**
         * Keeps the samples from the start of the payload up to the requested end time, re-encodes
         * them and writes them as Steim1.
         */
        private void processLastPacket(AbstractSteimTimeSeriesPayload payload,
                                       RecordLength recordLength) {
            try {
                int[] samples = payload.getSamples();

                // Example: the payload starts at T, the end time is T+2.5 s and the rate is 40 Hz,
                // so 2.5e9·40/1e9 = 100 samples are kept.
                int newNumOfSamples = calculateIndexOfLastSampleInTimeRange(payload);
                // An end time at or before the payload start keeps no samples, so nothing is
                // written.
                if (newNumOfSamples <= 0) {
                    return;
                }
                int[] newSamples = new int[newNumOfSamples];
                System.arraycopy(samples, 0, newSamples, 0, newNumOfSamples);

                EncodeSteim encoder = new EncodeSteim(newSamples, newNumOfSamples,
                        recordLength.m_length, payload.getSampleRate(), getHeaderSize(payload));

                streamOutDataRecordToMiniSeed(payload, recordLength, encoder,
                        payload.getStartTime(),
                        AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1);
            } catch (IOException e) {
                MiniSeedStreamer.this.setDone(e);
            }
        }

        /**
         * Keeps the samples from the requested start time up to the end time, or to the payload
         * end if that comes first. It then re-encodes them and writes them with a start time moved
         * to the first kept sample.
         */
        private void processFirstPacket(
                AbstractSteimTimeSeriesPayload payload,
                RecordLength recordLength) {
            try {
                int[] samples = payload.getSamples();

                // Example: the payload starts at 10.0 s, the request at 10.5 s and the rate is 100
                // Hz, so the first kept index is 50 and the records start 50·1e9/100 ns = 0.5 s
                // later.
                int indexOfFirstSampleInTimeRange = calculateIndexOfFirstSampleInTimeRange(payload);
                int indexOfLastSampleInRange = calculateIndexOfLastSampleInTimeRange(payload);
                // An end time past the payload end would index beyond the samples, so it is
                // clamped to the array length.
                if (indexOfLastSampleInRange > samples.length) {
                    indexOfLastSampleInRange = samples.length;
                }
                int newNumOfSamples = indexOfLastSampleInRange
                        - indexOfFirstSampleInTimeRange;
                // With no samples in range the flag stays false, so a later payload can still be
                // taken as the first packet.
                if (newNumOfSamples <= 0) {
                    return;
                }

                int[] newSamples = new int[newNumOfSamples];
                System.arraycopy(samples, indexOfFirstSampleInTimeRange,
                        newSamples, 0, newNumOfSamples);

                EncodeSteim encoder = new EncodeSteim(newSamples, newNumOfSamples,
                        recordLength.m_length, payload.getSampleRate(), getHeaderSize(payload));

                // Records start at the time of the first kept sample.
                SampleRate sampleRate = payload.getSampleRate();
                long firstSampleTime = payload.getStartTime();
                if (sampleRate.isFloatingPoint()) {
                    firstSampleTime += (indexOfFirstSampleInTimeRange * 1000000000L)
                            / sampleRate.getSampleRateAsDouble();
                } else {
                    firstSampleTime += (indexOfFirstSampleInTimeRange * 1000000000L)
                            / sampleRate.getSampleRate();
                }
                streamOutDataRecordToMiniSeed(payload, recordLength, encoder,
                        firstSampleTime,
                        AbstractSteimTimeSeriesPayload.TYPE_STRING_STEIM1);
                // Set only after writing, so later payloads that also cover the start time are
                // treated as ordinary or last packets.
                m_gotFirstPacket = true;
            } catch (IOException e) {
                // Unlike the other I/O paths, this one logs the error and ends the retrieval with
                // a true flag rather than with the exception.
                Log.error(this, 2, "Request terminated due to exception", e);
                MiniSeedStreamer.this.setDone(true);
            }
        }

        /**
         * Index = elapsed nanoseconds × rate / 1e9, truncated toward zero. It is only called when
         * the payload starts at or before the requested start, so the difference is not negative.
         */
        private int calculateIndexOfFirstSampleInTimeRange(
                AbstractSteimTimeSeriesPayload payload) {
            long timeDifference = getStartTime() - payload.getStartTime();
            SampleRate sampleRate = payload.getSampleRate();

            return (sampleRate.isFloatingPoint())
                    ? (int) ((timeDifference * sampleRate
                    .getSampleRateAsDouble()) / 1000000000)
                    : (int) ((timeDifference * sampleRate.getSampleRate()) / 1000000000L);
        }

        /**
         * Same conversion measured to the requested end time. The result is used as an exclusive
         * count of samples from the start of the payload.
         */
        private int calculateIndexOfLastSampleInTimeRange(AbstractSteimTimeSeriesPayload payload) {
            long timeDifference = getEndTime() - payload.getStartTime();
            SampleRate sampleRate = payload.getSampleRate();

            return (sampleRate.isFloatingPoint())
                    ? (int) ((timeDifference * sampleRate
                            .getSampleRateAsDouble()) / 1000000000)
                            : (int) ((timeDifference * sampleRate.getSampleRate()) / 1000000000L);

        }

        /**
         * Both bounds are inclusive, so a payload that starts or ends exactly at the requested
         * start counts as the first packet.
         */
        private boolean isFirstPacket(long payloadStartTime, long payloadEndTime) {
            if (payloadStartTime <= getStartTime()
                    && payloadEndTime >= getStartTime()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Inclusive on both ends, like isFirstPacket.
         */
        private boolean isLastPacket(long payloadStartTime, long payloadEndTime) {
            if (payloadStartTime <= m_endTime && payloadEndTime >= m_endTime) {
                return true;
            } else {
                return false;
            }
        }

        /*
         * Mini-seed header is composed of two parts: the ASCII part (sequence
         * number and names) and the binary part (time, sample count, sample
         * rate and blockettes).
         */
        private void writeHeader(OutputStream stream, SampleRate sampleRate, int numSamples,
                                 long startTimeInNanos, int recordLengthAsPowerOfTwo, NmxField encodingType)
                throws IOException {
            // The sequence number is incremented before each write, so the first record is
            // numbered "000001".
            updateAsciiPartOfHeader();
            updateBinaryPartOfHeader(sampleRate, numSamples, startTimeInNanos,
                    recordLengthAsPowerOfTwo, encodingType);
            stream.write(m_headerCache);
        }

        /**
         * Bytes 8–12 hold the station, 13–14 the location and 18–19 the network; the channel goes
         * in 15–17.
         */
        private void initAsciiPartOfHeader() {
            writeStationNameInHeader();
            writeLocationInHeader();
            writeNetworkNameInHeader();
        }

        /**
         * Bytes 0–5 hold the ASCII sequence number, byte 6 the data-quality indicator 'D' and byte
         * 7 a reserved space.
         */
        private void initSequenceNumberAndControlCodes() {
            // Sequence number
            for (int i = 0; i < 6; i++) {
                m_headerCache[i] = '0';
            }

            // Header/Data flag
            m_headerCache[6] = 'D';

            // Reserved
            m_headerCache[7] = ' ';
        }

        private void writeNetworkNameInHeader() {
            System.arraycopy(getNetworkNameBytes(), 0, m_headerCache, 18, 2);
        }

        private void writeChannelNameInHeader() {
            System.arraycopy(m_channelNameBytes, 0, this.m_headerCache, 15, 3);
        }

        private void writeStationNameInHeader() {
            System.arraycopy(getStationNameBytes(), 0, m_headerCache, 8, 5);
        }

        private void writeLocationInHeader() {
            System.arraycopy(getLocationNameBytes(), 0, m_headerCache, 13, 2);
        }

        private void updateAsciiPartOfHeader() {
            // The channel code is copied only once after each change, not for every record.
            if (m_channelNameChanged) {
                writeChannelNameInHeader();
                m_channelNameChanged = false;
            }

            // 6 chars of sequence number - increment with wrap around at 999999
            for (int i = 5; i >= 0; i--) {
                // Increments the digits as ASCII characters with carry: '9' + 1 passes '9', so
                // that digit resets to '0' and the next one to the left is incremented. "000099"
                // becomes "000100", and "999999" wraps to "000000".
                m_headerCache[i]++;
                if (m_headerCache[i] <= '9')
                    break;
                m_headerCache[i] = '0';
            }
        }

        /**
         * Sets the defaults for a rate with one blockette: activity, I/O and quality flags zero,
         * one blockette, no time correction, data at 64 and blockette 1000 at 48. Blockette 1000
         * starts as Steim1 (10), big-endian (1) and unused.
         */
        private void initBinaryPartOfHeader() {
            // Sample rate multiplier
            BigEndian.writeShort(m_headerCache, 34, (short) 1);
            // Bytes 36–38 are the activity, I/O and data-quality flags; byte 39 is the blockette
            // count.
            m_headerCache[36] = 0;
            m_headerCache[37] = 0;
            m_headerCache[38] = 0;
            m_headerCache[39] = 1;
            BigEndian.writeInt(m_headerCache, 40, 0);

            // Data offset
            BigEndian.writeShort(m_headerCache, 44, (short) RECORD_HEADER_SIZE);

            // Blockette offset
            BigEndian.writeShort(m_headerCache, 46, (short) 48);

            // Write out blockette 1000 for STEIM 1
            BigEndian.writeShort(m_headerCache, 48, (short) 1000);

            // Next blockette offset
            BigEndian.writeShort(m_headerCache, 50, (short) 0);

            // Encoding format
            m_headerCache[52] = 10;

            // Word order
            m_headerCache[53] = 1;

            // Byte 54, the record length exponent, is filled for each record in
            // updateBinaryPartOfHeader.
            m_headerCache[55] = 0;
        }

        /**
         * Writes the start time (bytes 20–29) and sample count (30–31) for every record. It
         * rewrites the rate layout only when the rate changes, and always sets the record length
         * exponent and encoding.
         */
        private void updateBinaryPartOfHeader(SampleRate sampleRate, int numSamples, long startTimeInNanos,
                                              int recordLengthAsPowerOfTwo, NmxField encodingType) {
            // Start time
            writeTimeInBinary(m_headerCache, 20, startTimeInNanos);

            // Number of samples
            BigEndian.writeShort(m_headerCache, 30, (short) numSamples);

            // Need to rewrite the sample rate
            if (m_previousSampleRateWritten == null
                    || !m_previousSampleRateWritten.equals(sampleRate)) {
                // A fractional rate is written directly as factor and multiplier, so blockette
                // 1000 is the last and only blockette.
                if (sampleRate.isFractional()) {
                    FractionalSampleRate fractionalSampleRate = (FractionalSampleRate) sampleRate;
                    // The factor goes in bytes 32–33 and the multiplier in 34–35, both narrowed to
                    // 16 bits.
                    BigEndian.writeShort(m_headerCache, 32, (short) fractionalSampleRate.getFactor());
                    BigEndian.writeShort(m_headerCache, 34, (short) fractionalSampleRate.getMultiplier());
                    // Only blockette 1000 follows, and the data starts right after the header.
                    m_headerCache[39] = 1;
                    // The data offset and the next-blockette pointer are restored here because a
                    // previous non-fractional rate may have changed them.
                    BigEndian.writeShort(m_headerCache, 44, (short) RECORD_HEADER_SIZE);
                    BigEndian.writeShort(m_headerCache, 50, (short) 0);
                } else {
                    // For whole rates the fixed header says 1×1, and the exact rate is carried in
                    // blockette 100. Blockette 1000 links to it at byte 56 through its
                    // next-blockette field.
                    BigEndian.writeShort(m_headerCache, 32, (short) 1);
                    BigEndian.writeShort(m_headerCache, 34, (short) 1);

                    // Number of blockettes that follow
                    m_headerCache[39] = 2;

                    // Data offset
                    BigEndian.writeShort(m_headerCache, 44, (short) 128);

                    // Blockette offset
                    BigEndian.writeShort(m_headerCache, 50, (short) 56);
                    writeSampleRateBlockette(sampleRate);

                }
                // Remembered so records with an equal rate skip this block.
                m_previousSampleRateWritten = sampleRate;
            }

            // Exponent of the rounded record length, for example 10 for 1024 bytes.
            m_headerCache[54] = (byte) recordLengthAsPowerOfTwo;
            // Steim1 types set encoding 10 and Steim2 types set 11. Any other type leaves byte 52
            // as it was.
            if (encodingType.equals(PredefinedTokens.MEDIA_TYPE_STEIM1)
                    || encodingType.equals(PredefinedTokens.MEDIA_TYPE_STEIM1_GENERIC_SAMPLE_DECODING)) {
                m_headerCache[52] = 10;
            } else if (encodingType.equals(PredefinedTokens.MEDIA_TYPE_STEIM2)
                    || encodingType.equals(PredefinedTokens.MEDIA_TYPE_STEIM2_GENERIC_SAMPLE_DECODING)) {
                m_headerCache[52] = 11;
            }
        }

        /**
         * Write blockette 100 if needed.
         */
        private void writeSampleRateBlockette(SampleRate sampleRate) {
            // Blockette 100 occupies bytes 56 onward of the header buffer and is the last in the
            // chain, so its next pointer is 0.
            BigEndian.writeShort(m_headerCache, 56, (short) 100);

            // Next blockette offset
            BigEndian.writeShort(m_headerCache, 58, (short) 0);

            // The rate bytes start at byte 60, inside the 64-byte header buffer.
            byte[] bytes = sampleRate.getBytes();
            System.arraycopy(bytes, 0, m_headerCache, 60, bytes.length);
        }

        /**
         * Writes the 10-byte start time: year, day of year, hour, minute, second, an unused byte
         * and 0.1 ms units.
         */
        private void writeTimeInBinary(final byte[] buffer, int offset, long dataStartTimeNanos) {
            // All later arithmetic works in units of 0.1 ms; the nanoseconds below that are
            // dropped.
            final long dataStartTimeTenthsOfMillis = dataStartTimeNanos / 100000L;

            // where possible, advance the cached date and time by the
            // difference since the last header; otherwise recompute it from
            // the calendar
            long differenceTenthsOfMillis = dataStartTimeTenthsOfMillis - m_lastTenthsOfMillis;
            // The fast path needs a previous time, a step that is not negative and a step of at
            // most (363 − day) days. In that case the advanced day of year stays at or below 363,
            // so the year never changes. The first call, backward steps and larger jumps use the
            // calendar instead.
            if (differenceTenthsOfMillis >= 0
                    && m_lastTenthsOfMillis != -1
                    && differenceTenthsOfMillis >= (1 - m_day)
                    * TENTHS_OF_MILLIS_PER_DAY
                    && differenceTenthsOfMillis <= (363 - m_day)
                    * TENTHS_OF_MILLIS_PER_DAY) {
                // Adds the step to the cached fields with carries. For example, second 59 with
                // 9000 tenths plus a 2000-tenth step gives 11000 tenths: 1000 tenths stay, and the
                // carry of 1 makes the second 60, which wraps to 0 and carries into the minute.
                differenceTenthsOfMillis += m_tenthsOfMillis;
                m_tenthsOfMillis = (int) (differenceTenthsOfMillis % TENTHS_OF_MILLIS_PER_SECOND);
                differenceTenthsOfMillis /= TENTHS_OF_MILLIS_PER_SECOND;
                differenceTenthsOfMillis += m_second;
                m_second = (int) (differenceTenthsOfMillis % SECS_PER_MIN);
                differenceTenthsOfMillis /= SECS_PER_MIN;
                differenceTenthsOfMillis += m_minute;
                m_minute = (short) (differenceTenthsOfMillis % MINS_PER_HOUR);
                differenceTenthsOfMillis /= MINS_PER_HOUR;
                differenceTenthsOfMillis += m_hour;
                m_hour = (short) (differenceTenthsOfMillis % HOURS_PER_DAY);
                differenceTenthsOfMillis /= HOURS_PER_DAY;
                differenceTenthsOfMillis += m_day;
                m_day = (short) differenceTenthsOfMillis;
            } else {
                // The calendar works in milliseconds, so the time is divided by ten; the 0.1 ms
                // part is taken from the nanoseconds separately.
                m_calendar.setTimeInMillis(dataStartTimeTenthsOfMillis / 10);
                m_year = (short) m_calendar.get(Calendar.YEAR);
                m_day = (short) m_calendar.get(Calendar.DAY_OF_YEAR);
                m_hour = (short) m_calendar.get(Calendar.HOUR_OF_DAY);
                m_minute = (short) m_calendar.get(Calendar.MINUTE);
                m_second = (short) m_calendar.get(Calendar.SECOND);
                m_tenthsOfMillis = (int) ((dataStartTimeNanos % 1000000000l) / 100000l);
            }

            BigEndian.writeShort(buffer, offset, (short) m_year);
            BigEndian.writeShort(buffer, (offset + 2), (short) m_day);
            buffer[offset + 4] = (byte) m_hour;
            buffer[offset + 5] = (byte) m_minute;
            buffer[offset + 6] = (byte) m_second;
            // Byte 7 of the start-time field is unused and always zero.
            buffer[offset + 7] = 0;
            BigEndian.writeShort(buffer, (offset + 8),
                    (short) m_tenthsOfMillis);

            // Stored so the next record can advance from this time.
            m_lastTenthsOfMillis = dataStartTimeTenthsOfMillis;
        }
    }

    /**
     * Immutable triple of the exact record length, the exponent of the rounded length and the
     * rounded length in bytes. calculateRecordLength shares one instance while the exact length
     * stays the same.
     */
    protected class RecordLength {

        /**
         * Header size plus compressed data size, before rounding.
         */
        final int m_length;
        final int m_asPowerOfTwo;
        final int m_toNearestPowerOfTwo;

        public RecordLength(int length, int asPowerOfTwo, int toNearestPowerOfTwo) {
            this.m_length = length;
            this.m_asPowerOfTwo = asPowerOfTwo;
            this.m_toNearestPowerOfTwo = toNearestPowerOfTwo;
        }
    }
}
