/*
 * Fills a 1000-byte MemoryBufferedConsumer with ten 100-byte blocks and removes one through
 * removeFromQueueIf. Exactly one more block must then fit, and a second must be refused.
 */
package ca.syberia.util.consumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.util.Queue;
import ca.syberia.util.Sizable;

import org.junit.Test;

public class CountBufferedConsumerTest
{
    /**
     * Every block reports 100 bytes.
     */
    private static class Block implements Sizable
    {
        public int sizeof()
        {
            return 100;
        }
    }

    @Test
    public void removingFromAMemoryBoundedQueueKeepsTheByteLimit()
    {
        // 1000 bytes hold ten blocks of 100 bytes; the thread is not started, so nothing is taken.
        MemoryBufferedConsumer<Block> consumer = new MemoryBufferedConsumer<Block>("test", 1000)
        {
            protected void process(Block obj)
            {
            }
        };
        final Block removed = new Block();
        assertTrue(consumer.append(removed));
        for (int i = 0; i < 9; i++)
        {
            assertTrue(consumer.append(new Block()));
        }
        // The filter selects the first block by identity, so exactly 100 of the 1000 bytes should
        // become free.
        consumer.removeFromQueueIf(new Queue.ItemFilter<Block>()
        {
            public boolean selectItem(Block item)
            {
                return item == removed;
            }
        });

        // 900 + 100 = 1000 bytes fits; a further block would need 1100 bytes.
        assertTrue(consumer.append(new Block()));
        assertFalse("an eleventh block of 100 bytes fit in 1000 bytes", consumer.append(new Block()));
    }
}
