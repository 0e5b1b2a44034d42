package ca.syberia.workstation.functor;

/**
 * An action on one argument.
 *
 * @param <T> the argument type
 */
public interface ProcedureT<T> {

    void run(T arg) throws Exception;

}
