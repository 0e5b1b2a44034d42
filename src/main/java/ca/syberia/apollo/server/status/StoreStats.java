/*
 * Holds three counts for a store: completed, remaining and retrying. They are set once in the
 * constructor and, with no setters, never change afterward.
 */
package ca.syberia.apollo.server.status;

public class StoreStats
{
    private int m_completed;
    private int m_remaining;
    private int m_retrying;
    
    public StoreStats(int completed, int remaining, int retrying)
    {
        m_completed = completed;
        m_remaining = remaining;
        m_retrying = retrying;
    }
    
    public int getCompleted()
    {
        return m_completed;
    }
    
    public int getRemaining()
    {
        return m_remaining;
    }
    
    public int getRetrying()
    {
        return m_retrying;
    }
}
