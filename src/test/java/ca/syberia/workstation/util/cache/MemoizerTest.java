/*
 * Tests the workstation's memoizing caches. A counting function returns "arg#n" on its n-th call,
 * or throws while a flag is set. This shows which calls computed anew, which were answered from
 * the cache, and whether a background refresh replaced a kept result. A weak-reference cache is
 * also checked: it returns the same object while a caller holds it and computes again once that
 * object has been collected.
 */
package ca.syberia.workstation.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.workstation.functor.FunctionT1TResult;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The caches of the workstation's slow lookups (a proxy's bands and availability, the binder
 * channel index, network store openers): kept results, background refreshes, and results kept
 * only while in use.
 */
public class MemoizerTest
{
    /** Gives "arg#n" on its n-th computation, or fails while failing is set. */
    private static final class Versions implements FunctionT1TResult<String, String>
    {
        final AtomicInteger m_calls = new AtomicInteger();
        /**
         * Volatile, so the executor thread running the updates sees the flag the test thread
         * flips.
         */
        volatile boolean m_failing;

        public String evaluate(String arg) throws Exception
        {
            // The counter is raised before the failure check, so a failed call still uses up a
            // number.
            int call = m_calls.incrementAndGet();
            if (m_failing)
            {
                throw new java.io.IOException("unreachable " + arg);
            }
            return arg + "#" + call;
        }
    }

    @Test
    public void updatingMemoizerKeepsResultsAndReplacesThemOnlyWithSuccessfulUpdates() throws Exception
    {
        Versions function = new Versions();
        UpdatingMemoizer<String, String> memoizer = new UpdatingMemoizer<String, String>(function);

        // a failed first computation is not kept
        function.m_failing = true;
        try
        {
            memoizer.evaluate("a");
            fail("the failure was not passed on");
        }
        catch (java.io.IOException expected)
        {
        }
        function.m_failing = false;
        // The failed attempt was call 1, so the first success is "a#2".
        assertEquals("a#2", memoizer.evaluate("a"));
        assertEquals("a#2", memoizer.evaluate("a"));
        // Two calls in all means the second evaluate was served from the cache.
        assertEquals(2, function.m_calls.get());

        UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor executor =
            UpdatingMemoizer.createCompatibleScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory());
        try
        {
            final Semaphore updates = new Semaphore(0);
            Runnable onUpdate = new Runnable()
            {
                public void run()
                {
                    updates.release();
                }
            };
            memoizer.startUpdates(executor, 20, onUpdate);
            assertTrue(updates.tryAcquire(5, TimeUnit.SECONDS));
            String updated = memoizer.evaluate("a");
            // Any number other than 2 proves a background update replaced the cached value.
            assertTrue(updated, updated.startsWith("a#") && !updated.equals("a#2"));

            // failing updates keep the last good result
            function.m_failing = true;
            int calls = function.m_calls.get();
            // Waits for two more update notices while the function keeps failing.
            assertTrue(updates.tryAcquire(2, 5, TimeUnit.SECONDS));
            assertTrue(function.m_calls.get() > calls);
            String kept = memoizer.evaluate("a");
            assertTrue(kept, kept.startsWith("a#"));
            // substring(2) strips "a#". A kept number no lower than before shows that failures
            // never rolled the result back.
            assertTrue(Integer.parseInt(updated.substring(2)) <= Integer.parseInt(kept.substring(2)));

            // once stopped (and a run under way has ended), the updates change nothing
            memoizer.stopUpdates();
            // The pause lets an update already under way finish before the count is taken.
            Thread.sleep(50);
            function.m_failing = false;
            calls = function.m_calls.get();
            Thread.sleep(100);
            assertEquals(calls, function.m_calls.get());
            assertEquals(kept, memoizer.evaluate("a"));

            // clear forgets, so the next call computes again
            memoizer.clear();
            // After clear, the next evaluate is the next call, so its number is the count plus
            // one.
            assertEquals("a#" + (calls + 1), memoizer.evaluate("a"));
        }
        finally
        {
            // shutdownNow in finally ends the pool thread even when an assertion fails.
            executor.shutdownNow();
        }
    }

    @Test
    public void weakReferenceMemoizerKeepsAResultOnlyWhileItIsInUse() throws Exception
    {
        final AtomicInteger calls = new AtomicInteger();
        WeakReferenceMemoizer<String, Object> memoizer = new WeakReferenceMemoizer<String, Object>(
            new FunctionT1TResult<String, Object>()
            {
                public Object evaluate(String arg)
                {
                    calls.incrementAndGet();
                    // A new StringBuilder each time, so identity tells a cached result from a
                    // fresh one.
                    return new StringBuilder(arg);
                }
            });
        Object held = memoizer.evaluate("store");
        assertSame(held, memoizer.evaluate("store"));
        assertEquals(1, calls.get());

        WeakReference<Object> reference = new WeakReference<Object>(held);
        // Drops the test's only strong reference, so only the memoizer could still keep the
        // result.
        held = null;
        // System.gc is only a request, so it is retried up to 50 times with short sleeps.
        for (int i = 0; i < 50 && reference.get() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }
        assertTrue("the result was never collected", reference.get() == null);
        Object again = memoizer.evaluate("store");
        // The collected entry was computed again, which raised the count to 2.
        assertEquals(2, calls.get());
        assertEquals("store", again.toString());
        assertNotSame(again, memoizer.evaluate("other"));
    }
}
