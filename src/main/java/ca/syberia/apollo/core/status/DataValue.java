package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.channeldata.ChannelInfo;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;

/**
 * Interface used to retrieve Status Of Health values for a given data channel.
 *
 */
public interface DataValue extends ChannelInfo {

   /** Update the triples used to satisfy get requests.
    * @param triples the new triples to use.
    * @param triplesUpdateTime the last time the triples were received by the system.
    */
   void setTriples(TriplesBundle triples, long triplesUpdateTime);

   /**
    * Retrieve information about the underlying data as a String.
    * @return the data as a String.
    */
   String getValueAsString();

   /**
    * Retrieve information about the underlying data as a String. If
    * units are supplied, then best units for the data will be provided.
    * @return the data as a String.
    */
   String getValueAsDisplayString();

   /**
    * Returns true if this piece of data is a number.
    * @return true if this piece of data is a number.
    */
   boolean isNumber();

   /**
    * Gets the number of decimal places we wish to display for numbers.
    * @return the decimal places.
    */
   int getDecimalPlaces();

   /**
    * Sets the number of decimal places we wish to display for numbers.
    * @param decimalPlaces the number of places
    */
   void setDecimalPlaces(final int decimalPlaces);

   /**
    * @return the metadata for the channel that has the data in the {@link #getDataForChannel()}.
    */
   MetaBundle getMetadataForChannel();

   /**
    * @return the data on the channel whose metadata is in the {@link #getMetadataForChannel()}.
    */
   TriplesBundle getDataForChannel();
}
