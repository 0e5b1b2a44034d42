/*
 * Task that writes the used segments of a store to a given output stream and reports how many
 * bytes went out. It runs inside the StoreTask thread lifecycle. doTask flushes the store, writes
 * the segments through the allocator, and records the byte count both in a field and as a monitor
 * result under the numBytes key.
 */
package ca.syberia.store;

import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class StoreDownloader extends StoreTask
{
    public static final String RESULT_NUM_BYTES_WRITTEN = "numBytes";

    private OutputStream m_stream;
    private long m_numBytesWritten;


    //--------------------------------------------------------------------
    public StoreDownloader(NPStore store, OutputStream stream)
    {
        super("Downloader", store, null, null);
        m_stream = stream;
    }

    //--------------------------------------------------------------------
    protected void doTask() throws IOException
    {
        // Flushes before writing so that the written segments include whatever the store still
        // held pending.
        getStore().flush();

        getMonitor().setPercentDone(1);


        if (Log.isDebug())
        {
            // Fragmentation is checked, and logged, only when debug logging is on; the write goes
            // ahead either way.
            if (getStore().getAllocator().isFragmented())
            {
                Log.debug(this, 41, "Store is fragmented!");
            }
        }
        m_numBytesWritten = getStore().getAllocator().writeUsedSegments(m_stream);

        getMonitor().addResult(RESULT_NUM_BYTES_WRITTEN, new Long(m_numBytesWritten));
        getMonitor().setPercentDone(100);
    }

    //--------------------------------------------------------------------
    protected void taskComplete()
    {
        // nothing to do
    }


    //--------------------------------------------------------------------
    protected void taskError()
    {
        // nothing to do
    }


    //--------------------------------------------------------------------
    public long getNumBytesWritten()
    {
        // Zero until doTask has finished writing.
        return m_numBytesWritten;
    }
}
