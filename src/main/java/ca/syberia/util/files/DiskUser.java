package ca.syberia.util.files;

import java.io.File;

/**
 * Something that writes files on disk, registered with the
 * {@link FileDeletionManager} so that its files in use are kept and the
 * space it has yet to fill is counted as used.
 */
public interface DiskUser extends FileDeletionProtector
{
    /**
     * The directories under root where this user keeps files; empty if none.
     */
    File[] getDirectories(File root);

    /**
     * Bytes this user will still write into space it has claimed but not
     * filled, for example the part of a file not written yet.
     */
    long getUnallocatedReservedSpace();
}
