/*
 * Command-line tool that loads one saved status file and prints it. With -p it prints a project
 * status, followed by overall and per-channel percentages from ProjectStatsCollector; with -s it
 * prints one store status. The project id is parsed from digits in the file name. Output uses
 * ProjectStatusTextDebug, so no registry or scheduler is consulted. Any failure after the argument
 * and file checks prints a stack trace instead of exiting with status 1.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StatusReader
{
    private static final String PROJECTSTATUS_FILE_OPTION = "-p";
    private static final String STORESTATUS_FILE_OPTION = "-s";
    
    /**
     * Requires exactly two arguments, an option then a path. A wrong count, unknown option,
     * missing file or unreadable file prints a message and exits with status 1.
     */
    public static void main(String[] args)
    {
        if (args.length != 2)
        {
            usage();
            System.exit(1);
        }
        
        String fileOption = args[0];
        if (! fileOption.equals(PROJECTSTATUS_FILE_OPTION) && 
            ! fileOption.equals(STORESTATUS_FILE_OPTION) )
        {
            usage();
            System.exit(1);
        }
        
        File statusFile = new File(args[1]);
        if (! statusFile.exists())
        {
            output("Status file " + statusFile.getAbsolutePath() + " does not exist.");
            System.exit(1);
        }
        
        if (! statusFile.canRead())
        {
            output("Status file " + statusFile.getAbsolutePath() + " is not readable.");
            System.exit(1);
        }
        
        try
        {
            if (fileOption.equals(PROJECTSTATUS_FILE_OPTION))
                outputProjectStatus(statusFile);
            else
                outputStoreStatus(statusFile);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private static void outputProjectStatus(File statusFile)
    throws Exception
    {
        // Builds the status from the file, using the id taken from its name.
        ProjectStatus projectStatus = new ProjectStatus(getProjectId(statusFile), statusFile);
        ProjectStatusText projectStatusText = new ProjectStatusTextDebug();
        projectStatus.accept(projectStatusText);
        // Output the project status entries
        output(projectStatusText.getProjectStatus());

        // A second traversal with a collector supplies the summary figures printed after the text.
        ProjectStatsCollector collector = new ProjectStatsCollector(projectStatus.getProjectId());
        projectStatus.accept(collector);
        
        output("% Available of Requested = " + collector.getOverallPercentAvailableOfRequested());
        output("% Retrieved of Available = " + collector.getOverallAvailableDataPercentComplete());
        output("% Retrieved of Requested = " + collector.getOverallRequestedDataPercentComplete());
        output("% Available of Requested Data by Channel:");
        Map<NmxField, Integer> channelRequestedPercentAvailableMap = collector.getOverallPercentAvailableOfRequestedByChannel();
        // Channels are copied into a TreeSet so each listing prints in NmxField's natural order;
        // this requires the keys to be mutually comparable.
        Set<NmxField> sortedKeys = new TreeSet<NmxField>(channelRequestedPercentAvailableMap.keySet());
        for (NmxField channel : sortedKeys)
            output("  " + channel + " = " + channelRequestedPercentAvailableMap.get(channel));
        output("% Retrieved of Available Data by Channel:");
        channelRequestedPercentAvailableMap = collector.getPercentCompleteAvailableDataByChannel();
        sortedKeys = new TreeSet<NmxField>(channelRequestedPercentAvailableMap.keySet());
        for (NmxField channel : sortedKeys)
            output("  " + channel + " = " + channelRequestedPercentAvailableMap.get(channel));
        output("% Retrieved of Requested Data by Channel:");
        channelRequestedPercentAvailableMap = collector.getPercentCompleteRequestedDataByChannel();
        sortedKeys = new TreeSet<NmxField>(channelRequestedPercentAvailableMap.keySet());
        for (NmxField channel : sortedKeys)
            output("  " + channel + " = " + channelRequestedPercentAvailableMap.get(channel));
    }
    
    private static void outputStoreStatus(File statusFile)
    throws Exception
    {
        StoreStatus storeStatus = new StoreStatus(statusFile, getProjectId(statusFile));
        // Unlike the project path, the store is filled by an explicit loadFile call after
        // construction.
        storeStatus.loadFile(statusFile);
        ProjectStatusText projectStatusText = new ProjectStatusTextDebug();
        storeStatus.accept(projectStatusText);
        // Output the store status entry
        output(projectStatusText.getProjectStatus());
    }
    
    /**
     * Searches from index 7 for the first underscore and reads the digits right after it. For
     * project_123.stat the underscore is at 7, reading starts at 8 and stops at the dot, giving
     * 123. If no underscore is found, indexOf gives -1, so reading starts at index 0. A name
     * ending in that underscore throws IllegalArgumentException. A name with no digits there, or
     * with more than fit in an int, makes parseInt throw NumberFormatException.
     */
    private static NmxField getProjectId(File statusFile)
    throws Exception
    {
        String statusFileName = statusFile.getName();
        // The project id is the run of digits following the first '_' at or after index 7

        int index = statusFileName.indexOf("_", 7) + 1;
        if (statusFileName.length() <= index)
            throw new IllegalArgumentException("Invalid status file " + statusFile.getAbsolutePath());
        
        StringBuffer projectIdStrBuf = new StringBuffer();
        boolean doneReading = false;
        char c;
        while (! doneReading && index < statusFileName.length())
        {
            c = statusFileName.charAt(index++);
            if (Character.isDigit(c))
                projectIdStrBuf.append(c);
            else
                doneReading = true;
        }

        // The id is a MultiField that pairs a fixed InstrumentId with a project-library table
        // token indexed by the parsed number.
        IndexedToken projectLibraryToken = 
            new IndexedToken(PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY, 
                             Integer.parseInt(projectIdStrBuf.toString()));
        MultiField multi = 
            new MultiField(new InstrumentId("apollo", 0), projectLibraryToken);
        return multi;
    }
    
    private static void output(String outputLine)
    {
        System.out.println(outputLine);
    }
    
    private static void usage()
    {
        output("Arguments:  <-p <projectStatusFile> | -s <storeStatusFile>>");
    }
}
