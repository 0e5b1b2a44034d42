package ca.syberia.util;

/**
 * Finds the size of the disk partition of a path.
 */
public interface TotalSpaceGetter
{
    /**
     * Size in bytes of the partition of the path.
     */
    long getTotalSpace(String path);
}
