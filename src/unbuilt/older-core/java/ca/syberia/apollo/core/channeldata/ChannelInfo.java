package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.field.NmxField;

/**
 * This is the value of a channel taken from the triples of its packet. ChannelDataGuruImpl caches
 * one instance per channel and refills it on each read, so a held reference can change between
 * calls.
 */
public interface ChannelInfo {
	
	/**
	* Returns the value of the channel
	* @return the value of the channel
	*/
	public NmxField getValue();

	/**
	* Returns the severity of the channel
	* @return the severity of the channel
	*/
	public NmxField getSeverity();

	/**
	* Returns the label of the channel
	* @return the label of the channel
	*/
	public NmxField getLabel();

	/**
	* Returns the units interpretation of the channel
	* @return the units interpretation of the channel
	*/
	public NmxField getUnits();

	/**
	* Returns the URI of the channel
	* @return the URI of the channel
	*/
	public NmxField getChannel();

	/**
	* Returns the last update time for the channel value
	* @return last update time for the channel value
	*/
	public long getLastUpdateTimeInMillis();

	/**
	* Returns the value of the channel in the units specified by the
	* <code>targetUnits</code> parameter.
	* @param targetUnits the URI of the units dimension in which the value
	* is required to be converted to
	* @return the value of the channel in units of <code>targetUnits</code>
	*/
	public double getValueInUnits(NmxField targetUnits)
		throws IncompatibleUnitsException;
	
}
