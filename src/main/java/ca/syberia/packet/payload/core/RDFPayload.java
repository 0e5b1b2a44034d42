/*
 * Declares the contract for a payload that carries RDF triples, which can be read as a raw
 * collection, a bundle or a model, and added to or replaced.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.Collection;

public interface RDFPayload extends Payload
{

   public Collection getTriples();

   public TriplesBundle getTriplesBundle();

   public void addTriple(Triple triple);

   public void addTriples(TriplesBundle triples);

   public void setTriples(TriplesBundle triples);

   /**
    * The triples as a model.
    */
   public RdfModel getRdfModel();
}
