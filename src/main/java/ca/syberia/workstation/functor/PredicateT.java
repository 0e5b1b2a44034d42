package ca.syberia.workstation.functor;

/**
 * A test of one argument.
 *
 * @param <T> the argument type
 */
public interface PredicateT<T> {

    boolean test(T arg) throws Exception;

}
