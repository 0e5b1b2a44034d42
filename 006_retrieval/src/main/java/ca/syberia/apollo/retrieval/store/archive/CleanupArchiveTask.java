package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.util.Log;
import ca.syberia.util.timer.AbstractSaferTimerTask;

import java.io.File;

import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Cleanup any leftover archive files (ones that have the ".part" suffix)
 *
 */
public class CleanupArchiveTask extends AbstractSaferTimerTask {


  public CleanupArchiveTask() {
    super (CleanupArchiveTask.class.getSimpleName ());
  }

  @Override
  protected void doRun() {
    removePartFiles ();
  }

  private void removePartFiles () {
    final File directory = ResourceOwnerArchive.getArchiveDirectory ();
    // Only files directly in the archive directory match; listFiles gives null when that directory
    // is missing, and then nothing is deleted.
    final File[] filesToDelete = directory.listFiles ((java.io.FileFilter) new SuffixFileFilter (".part"));

    if (filesToDelete != null) {
      if (filesToDelete.length > 0) {
        for (File fileToDelete : filesToDelete) {
          // A failed delete is logged and the remaining files are still tried.
          if (!fileToDelete.delete ()) {
            Log.error (this, 4, "Could not delete file: " + fileToDelete);
          }
        }
      }
    }
  }

}
