package ca.syberia.binder.core;

/**
 * Receives the errors that a binder meets, for example a binder file that cannot be read.
 */
public interface ErrorReport {

    void report(Throwable t);

}
