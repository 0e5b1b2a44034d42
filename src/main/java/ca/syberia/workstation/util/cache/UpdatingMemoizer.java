package ca.syberia.workstation.util.cache;

import ca.syberia.util.Log;
import ca.syberia.workstation.functor.FunctionT1TResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the results of a slow function by argument and refreshes them in the background.
 * <p>
 * The first call with an argument computes its result, and callers with the same argument wait
 * for that one computation. Background updates, scheduled on an executor, compute each kept
 * argument again and replace its result only when the new computation succeeds, so readers never
 * wait for a refresh once a result exists. A failed first computation is not kept: its exception
 * goes to the callers and the next call tries again. A computation that was cancelled gives null.
 *
 * @param <T> the argument type
 * @param <TResult> the result type
 */
public class UpdatingMemoizer<T, TResult> implements CachedFunctionT1TResult<T, TResult> {

    /**
     * A scheduled thread pool whose scheduled tasks are RunnableScheduledFutures, so a caller can
     * cancel one and remove it from the pool's queue.
     */
    public static class CompatibleScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

        public CompatibleScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
            super(corePoolSize, threadFactory);
        }
    }

    private final FunctionT1TResult<T, TResult> m_function;
    private final ConcurrentMap<T, FutureTask<TResult>> m_results = new ConcurrentHashMap<T, FutureTask<TResult>>();

    /**
     * Updates started before the last stopUpdates carry an older generation and do nothing.
     */
    private final AtomicInteger m_generation = new AtomicInteger();

    public UpdatingMemoizer(FunctionT1TResult<T, TResult> function) {
        m_function = function;
    }

    public static CompatibleScheduledThreadPoolExecutor createCompatibleScheduledThreadPoolExecutor(int corePoolSize,
                                                                                                   ThreadFactory threadFactory) {
        return new CompatibleScheduledThreadPoolExecutor(corePoolSize, threadFactory);
    }

    @Override
    public TResult evaluate(T arg) throws Exception {
        FutureTask<TResult> task = m_results.get(arg);
        if (task == null) {
            FutureTask<TResult> created = createTask(arg);
            task = m_results.putIfAbsent(arg, created);
            if (task == null) {
                task = created;
                task.run();
            }
        }
        try {
            return task.get();
        } catch (CancellationException e) {
            m_results.remove(arg, task);
            return null;
        } catch (ExecutionException e) {
            m_results.remove(arg, task);
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    @Override
    public void clear() {
        m_results.clear();
    }

    /**
     * Refreshes every kept result periodically, the first time after one period.
     *
     * @param onUpdate run after each refresh; may be null
     */
    public RunnableScheduledFuture<?> startUpdates(CompatibleScheduledThreadPoolExecutor executor,
                                                   long periodMillis,
                                                   Runnable onUpdate) {
        Runnable update = new Update(null, onUpdate);
        return (RunnableScheduledFuture<?>) executor.scheduleWithFixedDelay(update, periodMillis, periodMillis,
                                                                           TimeUnit.MILLISECONDS);
    }

    /**
     * Computes the result for arg now and then refreshes every kept result periodically.
     *
     * @param onUpdate run after each refresh; may be null
     */
    public RunnableScheduledFuture<?> startUpdatesImmediately(CompatibleScheduledThreadPoolExecutor executor,
                                                              long periodMillis,
                                                              Runnable onUpdate,
                                                              T arg) {
        Runnable update = new Update(arg, onUpdate);
        return (RunnableScheduledFuture<?>) executor.scheduleWithFixedDelay(update, 0L, periodMillis,
                                                                           TimeUnit.MILLISECONDS);
    }

    /**
     * Computes the result for arg once, now, on the executor.
     *
     * @param onUpdate run after the computation; may be null
     */
    public RunnableScheduledFuture<?> startSingleUpdateImmediately(CompatibleScheduledThreadPoolExecutor executor,
                                                                   Runnable onUpdate,
                                                                   T arg) {
        Runnable update = new Update(arg, onUpdate);
        return (RunnableScheduledFuture<?>) executor.schedule(update, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Makes the updates started so far do nothing more. Updates started afterwards run.
     */
    public void stopUpdates() {
        m_generation.incrementAndGet();
    }

    private FutureTask<TResult> createTask(final T arg) {
        return new FutureTask<TResult>(new Callable<TResult>() {
            @Override
            public TResult call() throws Exception {
                return m_function.evaluate(arg);
            }
        });
    }

    /**
     * Computes arg again. A caller waiting for arg's first result waits for this computation.
     */
    private void refresh(T arg) {
        FutureTask<TResult> task = createTask(arg);
        FutureTask<TResult> existing = m_results.putIfAbsent(arg, task);
        task.run();
        try {
            task.get();
            if (existing != null) {
                m_results.replace(arg, existing, task);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (CancellationException e) {
            if (existing == null) {
                m_results.remove(arg, task);
            }
        } catch (ExecutionException e) {
            if (existing == null) {
                m_results.remove(arg, task);
            }
            Log.warning(this, 1, "Could not update the cached value for " + arg, e.getCause());
        }
    }

    /**
     * One scheduled run: refreshes its argument, if it has one, and every other kept argument,
     * then runs onUpdate.
     */
    private final class Update implements Runnable {
        private final T m_arg;
        private final Runnable m_onUpdate;
        private final int m_startGeneration;

        Update(T arg, Runnable onUpdate) {
            m_arg = arg;
            m_onUpdate = onUpdate;
            m_startGeneration = m_generation.get();
        }

        @Override
        public void run() {
            if (m_startGeneration != m_generation.get()) {
                return;
            }
            if (m_arg != null) {
                refresh(m_arg);
            }
            List<T> args = new ArrayList<T>(m_results.keySet());
            for (T arg : args) {
                if (Thread.currentThread().isInterrupted() || m_startGeneration != m_generation.get()) {
                    return;
                }
                if (m_arg == null || !m_arg.equals(arg)) {
                    refresh(arg);
                }
            }
            if (m_onUpdate != null && m_startGeneration == m_generation.get()) {
                m_onUpdate.run();
            }
        }
    }
}
