package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.core.store.retrieval.SeisanStreamer;
import ca.syberia.apollo.server.project.DownloadSettings;
import ca.syberia.field.BandId;

import java.io.File;

/**
 * Downloads the MiniSEED that the SEISAN output is made from. The retrieved data starts with a
 * description of the SEISAN conversion.
 */
public class m extends j {

  public m(DownloadSettings downloadSettings) {
    super(downloadSettings);
  }

  protected MiniSeedStreamer createStreamer(final ChannelMapItem names, File outputFile) {
    SeisanStreamer streamer = new SeisanStreamer() {
      protected ChannelMapItem getChannelMapItem(BandId bandId) {
        return names;
      }
    };
    streamer.setOutputFileName(outputFile.getAbsolutePath());
    return streamer;
  }
}
