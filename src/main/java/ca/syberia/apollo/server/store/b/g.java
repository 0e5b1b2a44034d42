package ca.syberia.apollo.server.store.b;

/**
 * Implemented by the global service locator of the project server to give out the project store
 * service.
 */
public interface g {

  n c();
}
