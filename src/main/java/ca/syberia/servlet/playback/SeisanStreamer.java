package ca.syberia.servlet.playback;

import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Map;

/**
 * SeisanStreamer is just a miniseed stream with the string "HEADER" and SEISAN mixed in.
 *
 */
public class SeisanStreamer extends MiniSeedStreamer {

  public SeisanStreamer() {
  }

  /**
   * Creates a streamer for the given network, station and channels.
   * @param netCode The seismic network.
   * @param staCode The seismic station.
   * @param bandData The channels.
   */
  public SeisanStreamer(String netCode, String staCode, Map bandData) {
    super (netCode, staCode, bandData);
  }

  private static final String END_OF_HEADER = "END";
	private static final String HEADER_TYPE = "SEISAN";
  private static final String START_OF_HEADER = "HEADER";
  private static final int TAURUS_HEADER_RECORD_SIZE = 512;
	private static final int START_OF_TYPE = 10;

  /**
   * The parent's header runs first, and this record follows it before any store data.
   */
  public void beforeRecevingStreamingStoreData() {
    super.beforeRecevingStreamingStoreData();
    // write a blank-padded Taurus header record marked as SEISAN
    StringBuffer sb = new StringBuffer(TAURUS_HEADER_RECORD_SIZE);
    // The record is 512 blanks. "HEADER" then goes at offsets 0 to 5, "SEISAN" at 10 to 15 and
    // "END" at 509 to 511.
    for (int i = 0; i < TAURUS_HEADER_RECORD_SIZE; i++) {
      sb.insert(i, ' ');
    }
    sb.replace(0, START_OF_HEADER.length(), START_OF_HEADER);
    sb.replace(START_OF_TYPE, START_OF_TYPE + HEADER_TYPE.length(), HEADER_TYPE);
    sb.replace(TAURUS_HEADER_RECORD_SIZE - END_OF_HEADER.length(), TAURUS_HEADER_RECORD_SIZE, END_OF_HEADER);

    try {
      // All the characters are ASCII, so this writes exactly 512 bytes. A write failure is only
      // logged, and streaming goes on.
      m_outStream.write(sb.toString().getBytes());
    }
		catch (IOException ex) {
      Log.error(this, 1, "Got exception while writing header", ex);
    }
  }
}
