package ca.syberia.meta;

import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Writes the application's metadata to the log, to find out why a lookup in it failed.
 */
public class MetadataLogger {

    private MetadataLogger() {
    }

    /**
     * Writes the message and the global metadata, as Turtle, to the log at verbose level.
     */
    public static void writeGlobalMetadata(String message) {
        if (!Log.isVerbose()) {
            return;
        }
        String turtle;
        try {
            turtle = new String(MetadataFinder.getGlobal().getRdfModel().write(new TurtleWriter()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            Log.verbose(MetadataLogger.class, 2, message + ": could not write the global metadata", e);
            return;
        }
        Log.verbose(MetadataLogger.class, 1, message + ": global metadata:\n" + turtle);
    }
}
