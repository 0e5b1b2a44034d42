/*
 * Copies a file unchanged to a target file, taking the place of a real format conversion. The base
 * class's format hooks are empty or return null, so all the work happens in doConversionAPI, which
 * doConversion simply calls. Only the first entry of getFiles() is copied. With a null target,
 * nothing is logged or copied. The copy goes through file channels, and both are closed in the
 * finally block, where close failures are logged as warnings.
 */
package ca.syberia.apollo.server.store.conversion;

import ca.syberia.dataConverter.AbstractDataConvereterStation;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class NoConversionConverter extends AbstractDataConverter {
	public static final String VERSION = "1.0.0";

	/**
	 * Destination of the copy; null makes doConversionAPI a no-op.
	 */
	private final File m_targetFile;
	
	public NoConversionConverter(File originalFile, File targetFile) {
		super(originalFile, false);

		m_targetFile = targetFile;
	}
	
	protected void writeFilesToFormat() throws Exception {
		// no op
	}

	protected AbstractDataConvereterStation createStation(ComponentId componentId) {
		// No station objects are built because the data is copied as is rather than parsed per
		// component.
		return null;
	}

	protected void checkFormatSpecificHeaderInfo(String stationId)
			throws Exception {
		// no op
	}

	public void doConversion() {
		doConversionAPI();
	}

	@Override
	public void doConversionAPI() {
		// The debug message is built only when debugging is on, so the path strings are not made
		// on every call.
		if (Log.isDebug() && m_targetFile != null) {
			Log.debug(this, 4, "Copying " + getFiles().get(0).getAbsolutePath() + " to " + m_targetFile.getAbsolutePath());
		}
		
		if (m_targetFile != null) {
			copyFile(getFiles().get(0), m_targetFile);
		}
	}

	public String getFormatConversionName() {
		return "File Copier Conversion";
	}

	/**
	 * Does the actual copy of the data file.
	 */
	private void copyFile(File source, File target) {
		FileChannel inChannel=null;
		FileChannel outChannel=null;
		try {
			inChannel = new FileInputStream(source).getChannel();
			// FileOutputStream creates the target or truncates an existing one, so an older target
			// is overwritten rather than appended to.
			outChannel = new FileOutputStream(target).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} catch (IOException ex) {
			// Copy failures are logged and rethrown unchecked, so doConversionAPI does not return
			// normally when the target is missing or partial.
			Log.error(this, 1, "Unable to copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), ex);
			throw new RuntimeException("Unable to copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), ex);
		} finally {
			// Each channel is closed in its own try, so a failure closing the input still lets the
			// output channel close.
			try {
				// close the channel
				if (inChannel != null) {
					inChannel.close();
				}
			} catch (IOException ex) {
				Log.warning(this, 2, "Unable to close channel", ex);
			}
			try {
				// close the channel
				if (outChannel != null) {
					outChannel.close();
				}
			} catch (IOException ex) {
				Log.warning(this, 3, "Unable to close channel", ex);
			}
		}
		
	}

	public String getVersion() {
		return VERSION;
	}

}
