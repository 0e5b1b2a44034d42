package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.core.store.retrieval.SortedMiniSeedStreamer;
import ca.syberia.apollo.server.project.DownloadSettings;
import ca.syberia.field.BandId;

import java.io.File;

/**
 * Downloads the MiniSEED that sorted MiniSEED output, or output of another record size, is made
 * from. The retrieved data starts with a description naming the output file and the record length.
 */
public class l extends j {

  public l(DownloadSettings downloadSettings) {
    super(downloadSettings);
  }

  protected MiniSeedStreamer createStreamer(final ChannelMapItem names, File outputFile) {
    SortedMiniSeedStreamer streamer = new SortedMiniSeedStreamer() {
      protected ChannelMapItem getChannelMapItem(BandId bandId) {
        return names;
      }
    };
    streamer.setOutputFileName(outputFile.getAbsolutePath());
    streamer.setDataFrameLength(getDownloadSettings().getFormat().getDataRecordSize());
    return streamer;
  }
}
