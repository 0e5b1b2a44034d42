package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.server.project.DownloadSettings;
import ca.syberia.field.BandId;

import java.io.File;

/**
 * Downloads MiniSEED as the store's packets give it, in the records they hold; the output file is
 * the retrieved data itself.
 */
public class k extends j {

  public k(DownloadSettings downloadSettings) {
    super(downloadSettings);
  }

  protected MiniSeedStreamer createStreamer(final ChannelMapItem names, File outputFile) {
    return new MiniSeedStreamer() {
      protected ChannelMapItem getChannelMapItem(BandId bandId) {
        return names;
      }
    };
  }
}
