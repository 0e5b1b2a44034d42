package ca.syberia.util;

/**
 * Finds the free disk space of a path.
 */
public interface FreeSpaceGetter
{
    /**
     * Free bytes on the partition of the path.
     */
    long getFreeSpace(String path);
}
