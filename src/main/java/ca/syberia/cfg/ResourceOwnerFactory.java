package ca.syberia.cfg;

/**
 * Creates the resource owners of an instrument's configuration. Applications extend this with
 * one creator per owner; a resource owner receives its factory when it is initialised, so that
 * it can create its own child owners.
 */
public interface ResourceOwnerFactory {
}
