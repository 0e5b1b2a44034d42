package ca.syberia.util.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Utility methods for files and disk space.  Symbolic links are handled
 * as links: deleting or measuring one never reaches into what it points to.
 */
public class FileHelper
{
    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    private FileHelper()
    {
    }

    /**
     * Deletes a file, or a directory with everything in it.  A symbolic
     * link is deleted itself, not what it points to.  Deleting goes on past
     * entries that cannot be deleted.
     * @return true if nothing of it is left
     */
    public static boolean deleteFile(File file)
    {
        boolean result = true;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (int i = 0; i < children.length; i++)
                {
                    if (!deleteFile(children[i]))
                        result = false;
                }
            }
        }
        if (!file.delete() && (file.exists() || Files.isSymbolicLink(file.toPath())))
            result = false;
        return result;
    }

    /**
     * Moves a file.  Where renaming is not possible, as between partitions,
     * the file is copied and the original deleted.  An existing destination
     * is replaced.
     * @throws IOException if the file cannot be moved
     */
    public static void moveFile(File source, File destination) throws IOException
    {
        if (!source.exists())
            throw new IOException("Cannot move " + source + ": it does not exist");
        if (destination.exists() && !destination.delete())
            throw new IOException("Cannot move " + source + ": cannot replace " + destination);
        if (source.renameTo(destination))
            return;

        InputStream in = new FileInputStream(source);
        try
        {
            OutputStream out = new FileOutputStream(destination);
            try
            {
                byte[] buffer = new byte[COPY_BUFFER_SIZE];
                int length;
                while ((length = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, length);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        if (!source.delete())
            throw new IOException("Copied " + source + " to " + destination + " but cannot delete it");
    }

    /**
     * Makes link a symbolic link to target, replacing a link or file that is
     * already there.
     * @throws IOException if the link cannot be made
     */
    public static void createSymbolicLink(File target, File link) throws IOException
    {
        Path linkPath = link.toPath();
        if (Files.isSymbolicLink(linkPath) || link.isFile())
            Files.delete(linkPath);
        Files.createSymbolicLink(linkPath, target.getAbsoluteFile().toPath());
    }

    /**
     * Bytes of free space on the partition of path that this program may
     * use, or -1 if the path does not exist.
     */
    public static long getFreeSpace(String path)
    {
        File file = new File(path);
        if (!file.exists())
            return -1;
        return file.getUsableSpace();
    }

    /**
     * Size in bytes of the partition of path, or -1 if the path does not exist.
     */
    public static long getTotalSpace(String path)
    {
        File file = new File(path);
        if (!file.exists())
            return -1;
        return file.getTotalSpace();
    }

    /**
     * The sum of the lengths of the files in a directory and all the
     * directories under it (or the length of a file).  Symbolic links to
     * directories are not followed.  Space lost to partly filled disk blocks
     * is not counted, hence "approximate".
     */
    public static long getApproximateDiskUsage(File file)
    {
        if (Files.isSymbolicLink(file.toPath()))
            return 0;
        if (!file.isDirectory())
            return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                total += getApproximateDiskUsage(children[i]);
            }
        }
        return total;
    }
}
