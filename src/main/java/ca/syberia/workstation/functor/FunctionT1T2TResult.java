package ca.syberia.workstation.functor;

/**
 * A function of two arguments.
 *
 * @param <T1> the first argument type
 * @param <T2> the second argument type
 * @param <TResult> the result type
 */
public interface FunctionT1T2TResult<T1, T2, TResult> {

    TResult evaluate(T1 arg1, T2 arg2) throws Exception;

}
