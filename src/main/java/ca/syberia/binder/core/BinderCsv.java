package ca.syberia.binder.core;

import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads binder records in CSV form, one channel record a line:
 * <pre>
 * network,station,location,channel,instrument,channelIndex,start,end,sampleRate,azimuth,dip
 * </pre>
 * instrument is an instrument id as InstrumentId prints it; channelIndex is the instrument's
 * time-series channel index, or 1000 for its state-of-health channel; start and end are seconds
 * since 1970, with an empty end for an epoch that has not ended; the last three may be empty.
 * Blank lines, lines starting with '#', and a first line starting with "network" are skipped.
 */
public final class BinderCsv {

    private static final int FIELD_COUNT = 11;
    private static final String HEADER_START = "network";
    private static final String COMMENT_START = "#";

    private BinderCsv() {
    }

    /**
     * @throws IOException if the text cannot be read or a line is not a valid record; the message
     *         names the line
     */
    public static List<ChannelRecord> read(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        List<ChannelRecord> records = new ArrayList<ChannelRecord>();
        Map<String, StationRecord> stations = new HashMap<String, StationRecord>();
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith(COMMENT_START)
                || (lineNumber == 1 && trimmed.toLowerCase().startsWith(HEADER_START))) {
                continue;
            }
            try {
                records.add(parse(trimmed, stations));
            } catch (IllegalArgumentException e) {
                throw new IOException("Binder line " + lineNumber + " is not valid (" + e.getMessage() + "): " + line);
            }
        }
        return records;
    }

    private static ChannelRecord parse(String line, Map<String, StationRecord> stations) {
        String[] fields = line.split(",", -1);
        if (fields.length != FIELD_COUNT) {
            throw new IllegalArgumentException(FIELD_COUNT + " fields expected, found " + fields.length);
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        String network = required(fields[0], "network");
        String station = required(fields[1], "station");
        String location = fields[2];
        String channel = required(fields[3], "channel");
        InstrumentId instrumentId = InstrumentId.parseId(required(fields[4], "instrument"));
        if (instrumentId == null) {
            throw new IllegalArgumentException("bad instrument id '" + fields[4] + "'");
        }
        int channelIndex = Integer.parseInt(required(fields[5], "channel index"));
        double start = Double.parseDouble(required(fields[6], "start"));
        Epoch epoch = fields[7].length() == 0 ? new Epoch(start) : new Epoch(start, Double.parseDouble(fields[7]));

        String stationKey = network + '.' + station;
        StationRecord stationRecord = stations.get(stationKey);
        if (stationRecord == null) {
            stationRecord = new StationRecord(new StationPath(network, station), Position.NULL_POSITION, network, station);
            stations.put(stationKey, stationRecord);
        }
        return new ChannelRecord.Builder(stationRecord, new ChannelPath(network, station, location, channel), channelIndex, epoch)
            .setInstrument(new InstrumentRecord(instrumentId))
            .setSampleRate(optional(fields[8]))
            .setAzimuth(optional(fields[9]))
            .setDip(optional(fields[10]))
            .build();
    }

    private static String required(String field, String name) {
        if (field.length() == 0) {
            throw new IllegalArgumentException("no " + name);
        }
        return field;
    }

    private static Double optional(String field) {
        return field.length() == 0 ? null : Double.valueOf(field);
    }
}
