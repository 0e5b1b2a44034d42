package ca.syberia.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.StringTokenizer;

/**
 * Provides some utility methods for dealing with files.
 *
 */
public class FileHelper {

    /**
     * Deletes all directories and files from the given directory that match the wildcard.
     * Will not allow wildcards other than a single '*' at the beginning
     * or end.
     * @param dir The directory which holds the files to be deleted. If this file object does not reference a directory,
     * then nothing will happen and true is returned.
     * @param wildcard the wildcard used to select the files to be deleted.  Wildcard string can consist
     * of only a single '*' character at the beginning or end of the string.
     * @return false if a file could not be deleted, otherwise true.
     * @throws IOException if the wildcard is invalid.
     */
    public static boolean deleteFiles(File dir, String wildcard)
    throws IOException {
        boolean result = true;
        if (dir.isDirectory()) {
            String children[] = null;
            // A lone "*" matches everything. Any other wildcard takes a branch only when its single
            // '*' is at the end or at the beginning; one with more than one '*' is rejected.
            if (wildcard.equals("*")) {
                children = dir.list();
            }
            else if (wildcard.endsWith("*") && wildcard.indexOf('*') == wildcard.length() - 1) {
                final String begin = wildcard.substring(0, wildcard.indexOf('*'));
                children = dir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        dir.canRead();
                        if (name.startsWith(begin)) return true;
                        else return false;
                    }
                });
            }
            else if (wildcard.lastIndexOf('*') == 0) {
                final String end = wildcard.substring(1, wildcard.length());
                children = dir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        dir.canRead();
                        if (name.endsWith(end)) return true;
                        else return false;
                    }
                });
            } else {
                throw new IOException("Invalid wildcard used: " + wildcard);
            }

            // Stops at the first entry that cannot be deleted; later matches stay in place.
            for (int i=0; i<children.length; i++) {
                File file = new File(dir, children[i]);
                boolean success = deleteFile(file);
                if (!success) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Deletes a file, or a directory with everything under it. Children go first because a
     * directory must be empty to be deleted. Unlike deleteFiles, it keeps going after a failure
     * and reports each one. It returns false if anything remains, and a missing target also gives
     * false.
     */
    public static boolean deleteFile(File dir) {
        boolean result = true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                File file = new File(dir, children[i]);
                boolean success = deleteFile(file);
                if (!success) {
                    System.err.println("Could not delete: " + file.getPath());
                    result = false;
                }
            }
        }
        if (!dir.delete())
            result = false;
        return result;
    } // end of deleteFile()

    /**
     * Both checks match the start of the "os.name" property, ignoring case.
     */
    public static boolean isWindows() {
        if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
            return true;
        else
            return false;
    }
    public static boolean isLinux() {
        if (System.getProperty("os.name").toLowerCase().startsWith("linux"))
            return true;
        else
            return false;
    }

    /**
     * Gets the free space on the drive/partition given by path.
     */
    public static long getFreeSpace(String path) throws Exception {
        // On Linux any failure gives -1. On Windows a missing size line gives -1, but I/O and
        // number errors propagate.
        if (isWindows()) {
            return getFreeSpaceOnWindows(path);
        } else if (isLinux()) {
            return getFreeSpaceOnLinux(path);
        } else {
            throw new UnsupportedOperationException("The method getFreeSpace(String path) has not been implemented for this operating system.");
        }
    }

    /**
     * Checks to see whether a drive/partition given by the text argument is mounted.
     * Linux only.
     * @return true if the drive is mounted
     */
    public static boolean isDeviceMounted(String deviceIdentifier) {
        if (!isLinux()) {
            throw new UnsupportedOperationException("Can only check for devices mounted in Linux!");
        }
        try  {
            // A line counts when it contains the identifier anywhere, so it may match a mount
            // point or option text as well as the device. Any failure reports not mounted.
            String outputText = execCommandAndReadOutput("mount");
            BufferedReader reader = new BufferedReader(new StringReader(outputText));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.indexOf(deviceIdentifier) > -1) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks to see whether the drive/partition given by the text argument is of file format ext3.
     * Linux only.
     * @param deviceIdentifier identifies the device to check.
     * @return true if the drive is ext3 format.
     */
    public static boolean isExt3(String deviceIdentifier) {
        if (!isLinux()) {
            throw new UnsupportedOperationException("Can only check for device format in Linux!");
        }
        try  {
            String outputText = execCommandAndReadOutput("mount");
            BufferedReader reader = new BufferedReader(new StringReader(outputText));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Only the first line mentioning the device decides the answer.
                if (line.indexOf(deviceIdentifier) > -1) {
                    if (line.indexOf("ext3") > -1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }

    }

    private static long getFreeSpaceOnWindows(String path) throws Exception {
        long bytesFree = -1l;
        // a quote would end the quoted argument in the batch file
        if (path.indexOf('"') >= 0) {
            return bytesFree;
        }
        // The script gets a unique name in the temp directory on each call.
        File script = File.createTempFile("script", ".bat");
        PrintWriter writer = new PrintWriter(new FileWriter(script, false));
        // '%' is doubled because the batch interpreter would otherwise expand it as a variable
        // reference.
        writer.println("dir \"" + path.replace("%", "%%") + "\"");
        writer.close();
        String outputText = execCommandAndReadOutput(script.getAbsolutePath());
        script.delete();
        StringTokenizer tokenizer = new StringTokenizer(outputText, "\n");
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            // The summary line is parsed by position. In "3 Dir(s)  12,345,678 bytes free" the
            // third token, with commas removed, gives 12345678.
            if (line.endsWith("bytes free")) {
                tokenizer = new StringTokenizer(line, " ");
                tokenizer.nextToken();
                tokenizer.nextToken();
                bytesFree = Long.parseLong(tokenizer.nextToken().replaceAll(",", "") );
                return bytesFree;
            }
        }
        return bytesFree;
    }
    /**
     * The array form passes each element as one argument, so a shell pipeline can be given to "sh
     * -c" without being split on spaces.
     */
    static String execCommandAndReadOutputForLinux(String commandStrings[]) throws IOException {
        Process p = Runtime.getRuntime().exec(commandStrings);
        return readAndGetOutput(p);
    }

    /**
     * Reads only standard output, until end of stream, turning each byte into one char, so
     * multi-byte characters are not decoded.
     */
    private static String readAndGetOutput(Process p)  throws IOException{
        InputStream reader = new BufferedInputStream(p.getInputStream());
        StringBuffer buffer = new StringBuffer();
        while (true) {
            int c = reader.read();
            if (c == -1) {
                break;
            }
            else {
                buffer.append((char)c);
            }
        }
        String outputText = buffer.toString();
        reader.close();
        p.getErrorStream().close();
        p.getOutputStream().close();
        p.destroy();
        return outputText;
    }

    /**
     * Runtime.exec(String) splits the command on whitespace into separate arguments.
     */
    static String execCommandAndReadOutput(String commandString) throws IOException {
        Process p = Runtime.getRuntime().exec(commandString);
        return readAndGetOutput(p);
    }

    /**
     * Bytes are decoded with the platform default charset.
     */
    public static String getFileString(String fileName) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        FileInputStream inputStream = new FileInputStream(fileName);
        byte buf[] = new byte[4096];
        int howMuch = 0;
        while ((howMuch = inputStream.read(buf)) > 0) {
            buffer.write(buf, 0, howMuch);
        }
        inputStream.close();
        return buffer.toString();
    }

    private static long getFreeSpaceOnLinux(String path) throws Exception  {
        long bytesFree = -1l;
        try  {
            String outputText = execCommandAndReadOutputForLinux(new String[] {"df", path});
            StringTokenizer tokenizer = new StringTokenizer(outputText, "\n");
            // The header comes first; the second line holds the figures for the file system
            // containing path.
            tokenizer.nextToken(); // get past the first line
            if (tokenizer.hasMoreTokens()) {
                String line2 = tokenizer.nextToken();
                tokenizer = new StringTokenizer(line2, " ");
                // A line with fewer than four fields gives -1.
                if (tokenizer.countTokens() < 4) {
                    return bytesFree;
                }
                tokenizer.nextToken(); // file system
                tokenizer.nextToken(); // total size
                tokenizer.nextToken(); // used
                // The fourth field is taken as a count of 1024-byte blocks: 600 gives 614400
                // bytes.
                bytesFree = Long.parseLong(tokenizer.nextToken());
                return bytesFree * 1024l;
            }
            else {
                return -1;
            }
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Overwrites destination; copying ends when read returns no more data.
     */
    public static void copyFile(File src, File destination) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

} // end of class
