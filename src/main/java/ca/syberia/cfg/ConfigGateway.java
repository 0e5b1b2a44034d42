package ca.syberia.cfg;

import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;

import java.util.List;

/**
 * Access to the configuration of another configuration service (an owner held elsewhere):
 * reading its data and metadata, and passing changes through its propose, accept and commit.
 */
public interface ConfigGateway {

    MetaBundle getData() throws Exception;

    MetaBundle getMetadata() throws Exception;

    /**
     * @param messages receives the messages of the other side
     */
    void propose(TriplesBundle proposal, List messages) throws Exception;

    void accept(List messages) throws Exception;

    /**
     * @return true if the other side committed
     */
    boolean commit(List messages) throws Exception;
}
