package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.core.store.retrieval.SegyStreamer;
import ca.syberia.apollo.server.project.DownloadSettings;
import ca.syberia.field.BandId;

import java.io.File;

/**
 * Downloads the MiniSEED that the SEG-Y output is made from. The retrieved data starts with a
 * description naming the output file, the location and the serial number of the instrument.
 */
public class f extends j {

  public f(DownloadSettings downloadSettings) {
    super(downloadSettings);
  }

  protected MiniSeedStreamer createStreamer(final ChannelMapItem names, File outputFile) {
    SegyStreamer streamer = new SegyStreamer() {
      protected ChannelMapItem getChannelMapItem(BandId bandId) {
        return names;
      }
    };
    streamer.setOutputFileName(outputFile.getAbsolutePath());
    return streamer;
  }
}
