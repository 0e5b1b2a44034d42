package ca.syberia.workstation.util.cache;

import ca.syberia.workstation.functor.FunctionT1TResult;

/**
 * A function that keeps the results it computed, by argument, and answers later calls with the
 * same argument from what it kept.
 *
 * @param <T> the argument type
 * @param <TResult> the result type
 */
public interface CachedFunctionT1TResult<T, TResult> extends FunctionT1TResult<T, TResult> {

    /**
     * Forgets every kept result, so the next call for any argument computes again.
     */
    void clear();

}
