package ca.syberia.util.files;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by the time they were last modified, oldest first; files
 * modified at the same time are ordered by path.
 */
public class LastModifiedFileComparator implements Comparator<File>
{
    public static final LastModifiedFileComparator INSTANCE = new LastModifiedFileComparator();

    private LastModifiedFileComparator()
    {
    }

    public int compare(File file1, File file2)
    {
        long modified1 = file1.lastModified();
        long modified2 = file2.lastModified();
        if (modified1 < modified2)
            return -1;
        if (modified1 > modified2)
            return 1;
        return file1.compareTo(file2);
    }
}
