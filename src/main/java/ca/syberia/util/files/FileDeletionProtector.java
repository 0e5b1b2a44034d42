package ca.syberia.util.files;

import java.io.File;
import java.util.List;

/**
 * Keeps files that are in use from being deleted by the {@link FileDeletionManager}.
 */
public interface FileDeletionProtector
{
    /**
     * Returns the files of the given list that may be deleted, that is the
     * list without the files this protector keeps.
     */
    List<File> getDeletableFiles(List<File> files);
}
