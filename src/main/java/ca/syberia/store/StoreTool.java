/*
 * Command-line entry point that parses options and, when the substore flag is given, copies a time
 * slice of one store into another through NPStore.startSubstore. main installs a threaded log at
 * verbosity 0. It then scans the arguments for input and output locations given as
 * directory:fileId, the substore flag, and a start and end time. Without a time option the range
 * spans every long value. substore opens the input store, or the default directory, starts the
 * copy, waits for the task and closes the store.
 */
package ca.syberia.store;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.ThreadedAppLog;

import java.io.IOException;
import java.text.ParseException;

/**
 * The  StoreTool is a command line utility to manage data in a Store.
 */

public class StoreTool
{
    private static final String DEFAULT_STORE_DIRECTORY = "./store";
    /**
     * Multiplier from the millisecond times that Date gives to the nanosecond values used for the
     * time range.
     */
    private static final long NS_PER_MS = 1000000L;


    //--------------------------------------------------------------------
    public static void main(String[] args)
            throws IOException
    {
        System.out.println("StoreTool");
        // Prints usage and exits with -1 when no arguments are given.
        if (args.length < 1)
        {
            System.out.println("Usage:  StoreTool " +
                    "[-substore] "+
                    "[-reindex] "+
                    "[-i input_directory:fileId] "+
                    "[-o output_directory:fileId]  "+
                    "[-t startTime endTime]");
            System.exit(-1);
        }

        ThreadedAppLog log = new ThreadedAppLog("StoreTool.log");
        log.setVerbosity(0);
        Log.installLog(log);

        TimeRange range = new InclusiveExclusiveTimeRange(Long.MIN_VALUE, Long.MAX_VALUE);
        String outputDirectory = null;
        String outputFileId = null;
        String inputDirectory = null;
        String inputFileId = null;
        boolean substore = false;

        for (int i=0; i<args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                // Only the second character selects the option, so -s and -substore behave the
                // same.
                switch (args[i].charAt(1))
                {
                case 'i':
                    if (i+1 >= args.length)
                    {
                        System.out.println("Error! Missing parameter for option: " + args[i]);
                        System.exit(-1);
                    }

                    inputDirectory = args[i+1];
                    // Splits at the last colon: "/data/store:main" gives directory "/data/store"
                    // and id "main". With no colon the whole value is the directory and the id
                    // stays null.
                    int inputColon = inputDirectory.lastIndexOf(':');
                    if (inputColon >= 0)
                    {
                        inputFileId = inputDirectory.substring(inputColon + 1);
                        inputDirectory = inputDirectory.substring(0, inputColon);
                    }
                    break;

                case 'o':
                    if (i+1 >= args.length)
                    {
                        System.out.println("Error! Missing parameter for option: " + args[i]);
                        System.exit(-1);
                    }

                    outputDirectory = args[i+1];
                    int outputColon = outputDirectory.lastIndexOf(':');
                    if (outputColon >= 0)
                    {
                        outputFileId = outputDirectory.substring(outputColon + 1);
                        outputDirectory = outputDirectory.substring(0, outputColon);
                    }
                    break;

                case 's':
                    substore = true;
                    break;

                case 't':
                    if (i+2 >= args.length)
                    {
                        System.out.println("Error! Missing parameters for option: " + args[i]);
                        System.exit(-1);
                    }

                    try
                    {
                        long startTime = DateFormats.getISO8601NoZone().parse(args[i+1]).getTime();
                        long endTime = DateFormats.getISO8601NoZone().parse(args[i+2]).getTime();
                        // Milliseconds are scaled to nanoseconds, so 1500 ms becomes 1500000000.
                        range = new InclusiveExclusiveTimeRange(startTime * NS_PER_MS, endTime * NS_PER_MS);
                    }
                    catch (ParseException e)
                    {
                        // An unparseable time stops the program with -1 after the stack trace is
                        // printed.
                        e.printStackTrace();
                        System.exit(-1);
                    }

                    break;

                default:
                    System.out.println("Unknown option: " + args[i]);
                    break;
                }
            }
        }

        // Without the substore flag, main only parses the options and does nothing further.
        if (substore)
        {
            substore(inputDirectory, inputFileId, outputDirectory, outputFileId, range);
        }
    }


    //--------------------------------------------------------------------
    private static void substore(String inputDirectory, String inputFileId,
            String outputDirectory, String outputFileId, TimeRange range) throws IOException
    {
        if (inputDirectory == null)
        {
            // Only the input directory has a default; the file ids and the output directory are
            // passed on as given, possibly null.
            inputDirectory = DEFAULT_STORE_DIRECTORY;
        }

        // Null is passed as the meta manager here, whereas StoreMerger passes the destination
        // store's meta manager.
        NPStore storeToCopy = new NPStore(inputDirectory, inputFileId, null);

        storeToCopy.startSubstore(outputDirectory, outputFileId, range, null);

        // Blocks until the substore task finishes, so close does not run while the copy is in
        // progress.
        storeToCopy.waitForTaskCompletion();

        storeToCopy.close();

    }
}
