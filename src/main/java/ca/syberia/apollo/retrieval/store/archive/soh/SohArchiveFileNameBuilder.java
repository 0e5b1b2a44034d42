/*
 * Builds and parses state-of-health archive file names. getFilePrefix joins the network, station
 * and location part, an underscore and the output part. The static parse methods split a name back
 * apart: the network comes before the first dot, the extension after the last dot, and the output
 * part after the first underscore.
 */
package ca.syberia.apollo.retrieval.store.archive.soh;

import ca.syberia.apollo.retrieval.store.archive.AbstractArchiveFileNameBuilder;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.field.InstrumentId;

import java.io.File;

/**
 * Builds file names for state-of-health archive files.
 * 
 * @see ArchiveSohFormat
 */
public class SohArchiveFileNameBuilder extends AbstractArchiveFileNameBuilder {

	public SohArchiveFileNameBuilder(String extension) {
		super(extension);
	}

	/**
	 * Builds a file prefix name which includes the instrument (optional) and the output type.
	 * 
	 * @param settings the settings of the state-of-health file to generate the name for
	 * @return the file prefix name
	 */
	public String getFilePrefix(RetrievalSettings settings) {
		// The returned builder is appended to in place.
		StringBuilder filename = getNetworkStationLocation(settings.getNetworkName(), settings.getStationName(), settings.getLocationName());
		filename.append('_');
		appendFileNamePart(filename, settings.getAssociatedInstrument(), settings.getDataFormat());
		return filename.toString();
	}

	/**
	 * For "N.S.L_X.ext" the extension is dropped, leaving "N.S.L_X"; after the first dot comes
	 * "S.L_X", and the text before its next dot, "S", is returned. Without a location, "N.S_X.ext"
	 * gives "S_X", and the text before the underscore, "S", is returned.
	 */
	public static String parseStationName(File file) {
		String name = file.getName();
		name = name.substring(0, name.lastIndexOf('.'));
		int stationNameStart = name.indexOf('.') + 1;
		name = name.substring(stationNameStart);
		int indexOf = name.indexOf('.');
		if (indexOf > 0) {
			return name.substring(0, indexOf);
		}
		return name.substring(0, name.indexOf('_'));
	}

	/**
	 * Uses the same split as parseStationName; for "N.S.L_X.ext" it returns "L", the text between
	 * the second dot and the underscore, and null when no dot follows the station.
	 */
	public static String parseLocationName(File file) {
		String name = file.getName();
		name = name.substring(0, name.lastIndexOf('.'));
		int stationNameStart = name.indexOf('.') + 1;
		name = name.substring(stationNameStart);
		int indexOf = name.indexOf('.');
		if (indexOf > 0) {
			return name.substring(indexOf + 1, name.indexOf('_'));
		}
		return null;
	}

	/**
	 * Returns everything before the first dot, for example "N" for "N.S.L_X.ext".
	 */
	public static String parseNetworkName(File file) {
		String name = file.getName();
		return name.substring(0, name.indexOf('.'));
	}

	
	public static StringBuilder appendFileNamePart(StringBuilder result, InstrumentId instrumentId, RetrievalConstants.Output output) {
		// The instrument id is added only for instrument state-of-health output; other outputs
		// leave it out even when it is set.
		if (instrumentId != null && output.equals(RetrievalConstants.Output.INSTRUMENT_SOH)) {
			result.append(instrumentId.toString());
			result.append('_');
		}
		// Spaces are removed from the output title, so this part of the name holds none.
		result.append(output.getTitle().replaceAll(" ", ""));
		return result;
	}

	
}
