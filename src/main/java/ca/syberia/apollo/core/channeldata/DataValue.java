/*
 * Declares a channel value that holds RDF triples and a timestamp, gives its raw and display text,
 * keeps a decimal-place count, and exposes the channel's metadata and data for display.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;

public interface DataValue extends ChannelInfo {

    public abstract void setTriples( RdfModel triples, long timeInMillis );

    public abstract String getValueAsString();

    public abstract String getValueAsDisplayString();

    public abstract boolean isNumber();

    public abstract int getDecimalPlaces();

    public abstract void setDecimalPlaces( int num );

    public abstract NmxRdfModelReadOnly getMetadataForChannel();

    public abstract RdfModelReadOnly getDataForChannel();
    
}
