package ca.syberia.workstation.functor;

/**
 * An action without arguments.
 */
public interface Procedure {

    void run() throws Exception;

}
