/*
 * Parses command-line arguments (an optional verbosity flag, a directory with an optional file id
 * after a colon, and three sizes), deletes any store at that location, then creates a new one
 * through NPStore.instance. A print log is installed first so that usage errors and progress
 * messages are printed. Non-numeric sizes throw NumberFormatException out of main.
 */
package ca.syberia.store.extra;

import ca.syberia.store.NPStore;
import ca.syberia.util.Log;
import ca.syberia.util.PrintLog;

import java.util.StringTokenizer;

/**
 * Command line tool that deletes any existing store in the given location
 * and creates a new, empty one.
 */
public class MakeStore {
	private final static String LOGNAME = "MakeStore";

	public static void main(String[] args) {
		PrintLog m_log = new PrintLog();
		Log.installLog(m_log);
		Log.setVerbosity(2);
		
		// With "-v" two more arguments are needed, so six in all; without it, four.
		if (args.length <4 || (args[0].equals("-v") && args.length < 6)) {
			Log.info(LOGNAME, 0, "Incorrect number of arguments.");
			Log.info(LOGNAME, 0, "MakeStore " +
					"[-v verbosity] " +
					"directory[:fileId] " +
					"storeSize " +
					"volumeSize " +
					"segmentSize");
			System.exit(0);
		}
		
		int argOffset = 0;
		if (args[0].equals("-v")) {
			int verbosity = -1;
			String validVerbosities = "";
			// The verbosity level is the index of the first name in Log.verbosityName that matches
			// case-insensitively; if none matches, validVerbosities ends up listing every name.
			for (int i=0; i<Log.verbosityName.length; i++) {
				if (Log.verbosityName[i].equalsIgnoreCase(args[1])) {
					verbosity = i;
					break;
				}
				validVerbosities += Log.verbosityName[i] + " ";
			}
			if (verbosity == -1) {
				Log.error(LOGNAME, 2, "Unknown verbosity: " + args[1]);
				Log.error(LOGNAME, 3, "Known verbosities: " + validVerbosities);
				System.exit(1);
			}
			else {
				Log.setVerbosity(verbosity);
				Log.verbose(LOGNAME, 2, "Using verbosity: " + Log.verbosityName[verbosity]);
			}
			// Shifts the positional arguments past "-v level", so for "-v X d 10 5 2" the
			// directory is args[2].
			argOffset = 2;
		}
		String [] dirAndFileId = parseDirAndFileId(args[0+argOffset]);
		long storeSize = Long.parseLong(args[1+argOffset]);
		long volumeSize = Long.parseLong(args[2+argOffset]);
		long segSize  = Long.parseLong(args[3+argOffset]);
		Log.verbose(LOGNAME, 10, "Using directory: " + dirAndFileId[0] + ":" + dirAndFileId[1]);
		Log.verbose(LOGNAME, 11, "Using storeSize: " + storeSize);
		Log.verbose(LOGNAME, 12, "Using volumeSize: " + volumeSize);
		Log.verbose(LOGNAME, 13, "Using segmentSize: " + segSize);

		// Runs before creation so that the new store starts empty.
		removeOldStore(dirAndFileId[0], dirAndFileId[1]);
		try {
			NPStore.instance(dirAndFileId[0], dirAndFileId[1],
					storeSize, volumeSize, segSize, null);
			Log.info(LOGNAME, 20, "Store created.");
		}
		catch (Exception ex) {
			Log.error(LOGNAME, 21, "Error creating store: ", ex);
		}
	}
	
	private static String [] parseDirAndFileId(String arg) {
		// StringTokenizer skips empty tokens: "d" gives a null fileId, "d:7:x" drops "x", and ":7"
		// yields directory "7" with a null fileId.
		StringTokenizer st = new StringTokenizer(arg, ":");
		String dir = null;
		String fileId = null;
		if (st.hasMoreTokens()) {
			dir = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			fileId = st.nextToken();
		}
		String [] dirAndFileId = new String [] { dir, fileId };
		
		return dirAndFileId;
	}

	private static void removeOldStore(String dir, String fileId) {
		NPStore.deleteStore(dir, fileId);
	}

}
