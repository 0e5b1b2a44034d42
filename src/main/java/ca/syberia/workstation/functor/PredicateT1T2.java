package ca.syberia.workstation.functor;

/**
 * A test of two arguments.
 *
 * @param <T1> the first argument type
 * @param <T2> the second argument type
 */
public interface PredicateT1T2<T1, T2> {

    boolean test(T1 arg1, T2 arg2) throws Exception;

}
