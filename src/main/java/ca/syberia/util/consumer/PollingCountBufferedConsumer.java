package ca.syberia.util.consumer;

/**
 * A {@link CountBufferedConsumer} that calls tick() every tick interval
 * even while objects keep coming, for work that must be done regularly,
 * such as flushing output.
 */
public abstract class PollingCountBufferedConsumer<T> extends CountBufferedConsumer<T>
{
    public PollingCountBufferedConsumer(String name, int maxQueueLength)
    {
        super(name, maxQueueLength);
    }

    protected boolean isTickingWhenBusy()
    {
        return true;
    }
}
