package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;

/**
 *  A registry to look up SourceData by data source.
 */
public interface SourceDataRegistry {
	SourceData getSourceData(NmxField src);
	/**
	 * Tells which SOH layout the given band's data is read with.
	 */
	boolean isVersionTwo(BandId band);
}
