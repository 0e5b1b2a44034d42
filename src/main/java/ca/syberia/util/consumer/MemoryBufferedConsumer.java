package ca.syberia.util.consumer;

import ca.syberia.util.Sizable;

/**
 * A {@link CountBufferedConsumer} whose queue is limited by the memory its
 * objects take ({@link Sizable#sizeof()}) instead of by their number.
 */
public abstract class MemoryBufferedConsumer<T extends Sizable> extends CountBufferedConsumer<T>
{
    /**
     * Memory limit in bytes when none is given: 10 MiB.
     */
    public static final int DEFAULT_MAX_MEMORY_USAGE = 10 * 1024 * 1024;

    public MemoryBufferedConsumer(String name)
    {
        this(name, DEFAULT_MAX_MEMORY_USAGE);
    }

    /**
     * @param maxMemoryUsage the most bytes of objects waiting at once
     */
    public MemoryBufferedConsumer(String name, int maxMemoryUsage)
    {
        super(name, maxMemoryUsage);
    }

    /**
     * The memory the object takes, in bytes.
     */
    protected long sizeOf(T obj)
    {
        return obj.sizeof();
    }
}
