package ca.syberia.workstation.util.cache;

import ca.syberia.workstation.functor.FunctionT1TResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the results of a function only as long as something else uses them: each result is held
 * weakly, so once it has been garbage collected the next call with its argument computes a new
 * one. While a result is in use, every call with an equal argument gets the same instance.
 *
 * @param <T> the argument type
 * @param <TResult> the result type
 */
public class WeakReferenceMemoizer<T, TResult> implements CachedFunctionT1TResult<T, TResult> {

    private final FunctionT1TResult<T, TResult> m_function;
    private final Map<T, WeakReference<TResult>> m_results = new HashMap<T, WeakReference<TResult>>();

    public WeakReferenceMemoizer(FunctionT1TResult<T, TResult> function) {
        m_function = function;
    }

    /**
     * Computes under the lock, so two callers with the same argument never get two instances.
     */
    @Override
    public synchronized TResult evaluate(T arg) throws Exception {
        WeakReference<TResult> reference = m_results.get(arg);
        TResult result = reference == null ? null : reference.get();
        if (result == null) {
            result = m_function.evaluate(arg);
            if (result == null) {
                m_results.remove(arg);
            } else {
                m_results.put(arg, new WeakReference<TResult>(result));
            }
        }
        return result;
    }

    @Override
    public synchronized void clear() {
        m_results.clear();
    }
}
