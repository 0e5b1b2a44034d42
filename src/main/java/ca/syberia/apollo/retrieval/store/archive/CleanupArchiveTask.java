package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.util.Log;
import ca.syberia.util.timer.AbstractSaferTimerTask;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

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
    // The files are in the month directories (and their soh directories), so these are searched
    // too; a missing archive directory gives null, and then nothing is deleted.
    final File[] filesToDelete = !directory.isDirectory () ? null : FileUtils.convertFileCollectionToFileArray (
        FileUtils.listFiles (directory, new SuffixFileFilter (".part"), TrueFileFilter.INSTANCE));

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
