package ca.syberia.workstation.functor;

/**
 * A function of one argument.
 *
 * @param <T> the argument type
 * @param <TResult> the result type
 */
public interface FunctionT1TResult<T, TResult> {

    TResult evaluate(T arg) throws Exception;

}
