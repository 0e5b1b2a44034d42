package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

import java.util.List;
import java.util.Set;

/**
 * Interface for metadata managed by the library.
 */
public interface Metadata extends RdfModelReadOnly
{
  /**
   * The trailing slash is part of the value, so anything appended after it starts a new path
   * segment without adding another separator.
   */
  public static final String METADATA_SUFFIX = "meta/";

  /**
   * Gets the instrument a resource belongs to.
   * @param resource The resource to get the instrument for
   * @return The instrument for resource, or null if the instrument is not found.
   */
  public NmxField getInstrumentForResource(NmxField resource);

  /**
   * Convenience method that makes an InstrumentId
   * out of the instrument returned from getInstrumentForResource(resource)
   * if present.
   * @param resource The resource to get the InstrumentId for
   * @return an InstrumentId for resource.  Null will be returned if the ID is
   *   not found.
   */
  public InstrumentId getInstrumentIdForResource(NmxField resource);

  /**
   * Get a Set of all the channels in the metadata.
   * @return A Set of the channels in the metadata.
   */
  public Set getChannels();

  /**
   * Gets the channel for the group specified by group at index groupIndex,
   * which has channelField at channelIndex.
   *
   * @param group The group to look for
   * @param groupIndex The index in group to look for
   * @param channelField the field associated with the channel
   * @param channelIndex the index of channelField to look for
   * @return the channel, or null if the channel is not found.
   */
  public NmxField getChannelInGroup(
      NmxField group, int groupIndex, NmxField channelField, int channelIndex);

  /**
   * Gets all channels in group linked to channelPred.
   * @param group the group we are looking for.
   * @param channelPred the predicate connecting channels to group.
   * @return  a List of the channels linked to group.
   */
  public List getChannelsInGroup(NmxField group, NmxField channelPred);

  /**
   * Convenience method to get all channels in group, traversing down the
   * graph if a group is found under the parent group.
   * @param group the group we are looking for.
   * @return  a Set of the channels linked to group.
   */
  public Set getChannelsInGroup(NmxField group);

  /**
   * Gets the channel for the group specified by group at index groupIndex,
   * which has groupType at channelIndex.
   *
   * @param group The group to look for
   * @param groupIndex The index in group to look for
   * @param groupType the type to look for
   * @param channelIndex the index of groupType within group to look for
   * @return the channel or null
   */
  public NmxField getChannel(NmxField group, int groupIndex, NmxField groupType,  int channelIndex);

  /**
   * Gets the channels of type channelType under group.
   * @param group The group to look in.
   * @param channelType The type of the channels to return.
   * @return  a List of the channels found.
   */
  public List getChannels(NmxField group, NmxField channelType);

  /**
   * Convenience method that looks up the payload of the channel and returns it as a Field.
   * @param channel The channel field to look up the payload of
   * @return The payload of channel.
   */
  public NmxField getPayloadForChannel(NmxField channel);

  /**
   * Convenience method to get the BAND_ID of a channel.
   * @param channel The channel to get the BAND_ID for
   * @return the BAND_ID of the resource channel represents.
   */
  public NmxField getBandIdForChannel(NmxField channel);

  /** returns the BandId for the channel group of channel.
   * @param channel the channel to find the band id for.
   * @return the band id if found, null if not found.
   */
  public NmxField getBandIdForChannelInGroup(NmxField channel);

  /**
   * Get the LABEL of the resource as a String.
   * @param resource The resource to get the label for
   * @return the label of resource
   */
  public String getLabelString(NmxField resource);

  /**
   * Get the LABEL (Field) of the resource.
   * @param resource The resource to get the label for
   * @return the label field of resource
   */
  public NmxField getLabelField(NmxField resource);

  /**
   * Gets the severity for a resource.
   * @param resource the resource to look for.
   * @return the severity of resource, or null if the severity is not defined.
   */
  public NmxField getSeverity(NmxField resource);

  /**
   * Get the units that should be used with channelUri.
   * @param channelUri The uri of the sensor to get units for
   * @return The channel's units
   */
  public NmxField getUnits(NmxField channelUri);

  /**
   * Get the value of the GAIN_CORRECTION for channelUri as a NmxNumber.
   * How to use the multiplier is up to the caller.
   * @param channelUri The uri of the sensor to get the multiplier for
   * @return value of the GAIN_CORRECTION for channelUri as a NmxNumber
   */
  public NmxNumber getMultiplier(NmxField channelUri);

  /**
   * Get the value of the BIAS_CORRECTION for channelUri as a NmxNumber.
   * @param channelUri The uri of the sensor to get the offset for
   * @return value of the BIAS_CORRECTION for channelUri as a NmxNumber
   */
  public NmxNumber getOffset(NmxField channelUri);

  /**
   * Gets the resources linked to resource at resourceIndex
   * via linkType at linkIndex.
   * @param resource resource to search in.
   * @param resourceIndex index of resource to search in.
   * @param linkType type of link to find.
   * @param linkIndex index of link type to find.
   * @return List of the linked resources, or an empty List
   *     if there are no linked resources
   */
  public List getResources(
      NmxField resource, int resourceIndex, NmxField linkType, int linkIndex);

  /**
   * Gets the single resource linked to resource at resourceIndex
   * via linkType at linkIndex.
   * @param resource the resource to search for.
   * @param resourceIndex the index of resource to search in.
   * @param linkType the link type to search in.
   * @param linkIndex the index of which linkType to return..
   * @throws MultipleValuesException This can get thrown when the resource
   *   does not evaluate to one item, but multiple items.
   * @return NmxField of a single resource under the link,
   *   or null if there is no found resource.
   */
  public NmxField getResource(
      NmxField resource, int resourceIndex, NmxField linkType, int linkIndex)
        throws MultipleValuesException;

  /**
   * Get the resource identified by resourceId.
   * @param resourceId The identifier of the resource
   * @throws MultipleValuesException This can get thrown if resourceId identifies multiple values
   * @return NmxField of the resource identified by resourceId
   */
  public NmxField getResource(NmxField resourceId)
       throws MultipleValuesException;


  /**
   * Gets the resources of type resourceType at the given index.
   * @param resourceType The type of the resource you are looking for.
   * @param index the index of resourceType to use.
   * @return Set of the resources of resourceType.
   */
  public Set getResourcesOfType(NmxField resourceType, int index);

  /**
   * Returns the type of the resource.
   * @param resource the resource to look up
   * @return the schema type of resource.
   */
  public NmxField getType(NmxField resource);

}
