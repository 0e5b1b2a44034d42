/*
 * Opens streaming HTTP GET requests to instrument band servers and turns each response body into
 * NP packets handed to one consumer. addConnection sends the request while holding a shared mutex.
 * A 200 reply starts an HttpPacketReceiver on its own thread, kept in a map keyed by band server;
 * a failure schedules an HttpRetryTask on the shared timer that calls addConnection again every 30
 * seconds. Receivers remove themselves from the map when they finish and schedule a retry unless
 * they were stopped or their source was disabled. disconnect clears the stay-connected flag, which
 * stops new retries and makes retries that are still pending cancel themselves.
 */
package ca.syberia.apollo.workstation.client;

import ca.syberia.apollo.core.acq.AddressableNpDataBlock;
import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.http.HttpBandServer;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalParameters;
import ca.syberia.apollo.workstation.client.HttpSourceDescription.SourceStatus;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.block.SinglePacketNpDataBlock;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.collections.CopyOnAddList;
import ca.syberia.util.timer.AbstractSaferTimerTask;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class HttpPacketClient implements PacketClient
{
	private static final String OPEN_PARENTHESIS = " (";
	private static final String CLOSE_PARENTHESIS = ")";
	private static final int SO_TIMEOUT_MS = (int) Time.secondsToMillis(60L);
	private static final long DEFAULT_TIMEOUT_MS = Time.minutesToMillis(2L);
	private static final long RETRY_INTERVAL_MS = Time.secondsToMillis(30L);
	private static final int HTTPCLIENT_RETRY_MS = (int) Time.secondsToMillis(3L);
	
	// immutable
	private final AddressableNpDataBlockConsumer m_consumer;
	/**
	 * Given to every receiver as its idle limit: a receiver that reads no complete packet for this
	 * long ends and reconnects.
	 */
	private final long m_httpGetTimeoutMs = DEFAULT_TIMEOUT_MS;
	/**
	 * Holds at most one receiver per band server; guarded by m_mutex and changed both by
	 * addConnection and by receivers ending on their own threads.
	 */
	private final Map<BandServer, HttpPacketReceiver> m_receivers = new HashMap<BandServer, HttpPacketReceiver>();
	private final Counter m_connections = new Counter();
	private final HttpClientFactory m_clientFactory = new HttpClientFactory();
	/**
	 * Timer supplied by the caller; retry tasks are scheduled on it and purged from it when
	 * cancelled.
	 */
	private final Timer m_retryThread;
	/**
	 * Keeps every retry task ever scheduled so that disconnect can cancel them all.
	 */
	private final Collection<HttpRetryTask> m_retryTasks = new CopyOnAddList<HttpRetryTask>();
	
	private final Object m_mutex = new Object();
	
	// mutable
	private volatile boolean m_stayConnected = true;	
	
	public HttpPacketClient(AddressableNpDataBlockConsumer consumer, Timer helperThread)
	{
		m_consumer = consumer;
		m_retryThread = helperThread;
	}
	
	@Override
	public Collection<PacketClientStatus> getStatus()
	{
		Collection<PacketClientStatus> result = new ArrayList<PacketClientStatus>();

		for (HttpSourceDescription source : getSourceDescriptions())
		{
			SourceStatus sourceStatus = source.getStatus();
			// A source with a 200 reply but no packet read yet counts as connected but not running
			// OK; only RECEIVING, set after each packet, counts as both.
			boolean isConnected = (sourceStatus == SourceStatus.CONNECTED || sourceStatus == SourceStatus.RECEIVING);
			boolean isRunningOk = sourceStatus == SourceStatus.RECEIVING;
			String statusMessage = source.getStatusMessage();
			PacketClientStatusImpl status = new PacketClientStatusImpl("http://", source.getIpWithPort(), source.getInstrumentId().toString(), isConnected, isRunningOk, statusMessage);
			
			result.add(status);
		}

		return result;
	}
	
	/**
	 * The list is built under the mutex so callers can iterate it without holding the lock; it
	 * holds the receivers' own description objects.
	 */
	public Collection<HttpSourceDescription> getSourceDescriptions()
	{
		Collection<HttpSourceDescription> result;
		synchronized(m_mutex)
		{
			result = new ArrayList<HttpSourceDescription>(m_receivers.size());
			for (HttpPacketReceiver receiver : m_receivers.values())
			{
				result.add(receiver.getSourceDescription());
			}
		}
		return result;
	}
	
	@Override
	public void disconnect()
	{
		synchronized(m_mutex)
		{
			m_stayConnected = false;
			
			// Iterates over a copy of the keys because disconnectReceiver removes entries from the
			// map during the loop.
			for (BandServer host : new ArrayList<BandServer>(m_receivers.keySet()))
			{
				disconnectReceiver(host);
			}
			for (HttpRetryTask task : m_retryTasks)
			{
				task.cancel();
			}
			m_retryTasks.clear();
		}
	}	

	/**
	 * Public first attempt: turns the instrument's address text back into an InetAddress to build
	 * the band server key and passes no task, so a failure schedules a new retry task. A host that
	 * cannot be resolved is only logged and never retried.
	 */
	public void addConnection(HttpSourceDescription description, LiveAndHistoricalNpRetrievalParameters parameters)
	{
		String host = description.getInstrument().getAddress().getHostAddress();
		int port = description.getInstrument().getHttpPort();
		try
		{
			HttpBandServer bandServer = new HttpBandServer(InetAddress.getByName(host), port);
			addConnection(description, bandServer, parameters, null);
		}
		catch (UnknownHostException e)
		{
			Log.error(this, 7, "Could not determine host: " + host, e);
		}
	}
	
	/**
	 * The whole attempt runs under m_mutex, so attempts for different servers take turns. task is
	 * null for a first attempt and is the calling retry task otherwise; it decides below whether a
	 * new retry is scheduled or the current one is cancelled.
	 */
	void addConnection(HttpSourceDescription source, BandServer bandServer, LiveAndHistoricalNpRetrievalParameters parameters, HttpRetryTask task)
	{
		synchronized(m_mutex)
		{
			// A retry task left over from before disconnect() ends itself here.
			if (task != null && !m_stayConnected)
			{
				task.cancel();
				return;
			}
			// A first attempt re-enables retries after an earlier disconnect().
			if (task == null)
			{
				m_stayConnected = true;
			}
			HttpPacketReceiver receiver = m_receivers.get(bandServer);
			// An existing receiver with the same filter and short-term-complete settings is kept
			// as is; one with different settings is stopped and replaced by a new connection.
			if (receiver != null)
			{
				if (receiver.matches(source))
				{
					if (Log.isVerbose())
					{
						Log.verbose(this, 9, "Already connected to " + bandServer);
					}
					return;
				}
				else
				{
					disconnectReceiver(bandServer);
				}
			}
			
			String url = getUrl(source, parameters);
			// doRetry stays true for every outcome except a 200 or a 404, so busy, refused, failed
			// and unexpected replies are all retried.
			boolean doRetry = true;
			boolean success = false;
			int responseCode = 0;
			String responseMessage = "";
			GenericHttpClient client = null;
			try
			{
				if (Log.isVerbose())
				{
					Log.verbose(this, 2, "Connecting to " + url);
				}
				
				client = m_clientFactory.getHttpClientNonBlockingResponseBody(url, 3, HTTPCLIENT_RETRY_MS); // client will be wrapped in HttpPacketReceiver
				client.setRequestHeader("Accept", PredefinedTokens.MEDIA_TYPE_NP.toString());
				client.setSocketTimeout(SO_TIMEOUT_MS);
				client.get();
				
				responseCode = client.getResponseCode();
				responseMessage = client.getResponseMessage();
				if (responseCode == 200)
				{
					source.setStatus(SourceStatus.CONNECTED);
					
					// establish and start receiver now so that it handles failures and does retries
					HttpPacketReceiver getter = new HttpPacketReceiver(source, bandServer, client, m_httpGetTimeoutMs, parameters);
					// From here the receiver owns the client and ends it in its cleanup; setting
					// success keeps the finally block below from ending it too.
					m_receivers.put(bandServer, getter);
					// The thread name is the connection counter, a dash, and the server's address
					// with port.
					new Thread(getter, m_connections.increment() + "-" + bandServer.getIpAddressWithPort()).start();

					doRetry = false;
					success = true;
					Log.info(this, 3, "Connected to " + bandServer);
				}
				else 
				{
					// Status codes other than 503 and 404 leave the source status unchanged but
					// are still retried.
					if (responseCode == 503)
					{
						source.setStatus(SourceStatus.BUSY);
					}
					else if (responseCode == 404)
					{
						source.setStatus(SourceStatus.NOT_SUPPORTED);
						doRetry = false;
					}
						
					success = false;
					Log.info(this, 5, "Could not get data from " + bandServer + OPEN_PARENTHESIS + responseCode + " " + responseMessage + CLOSE_PARENTHESIS);
				}
			}
			catch (ConnectException e)
			{
				success = false;
				source.setStatus(SourceStatus.NOT_AVAILABLE);
				Log.info(this, 3, bandServer + " is not available");
			}
			catch (Exception e)
			{
				success = false;
				Log.error(this, 4, "Error connecting to " + bandServer + OPEN_PARENTHESIS + responseCode + " " + responseMessage + CLOSE_PARENTHESIS, e);
				source.setStatus(SourceStatus.NOT_CONNECTED, e.getMessage());
			}
			finally
			{
				// Every failed attempt ends its client here, because no receiver took ownership of
				// it.
				if (!success && client != null)
				{
					try { client.end(); }
					catch (IOException e) { }
				}
			}
			
			if (doRetry)
			{
				Log.info(this, 15, "Will retry connection to " + bandServer + " in " + Time.millisToSeconds(RETRY_INTERVAL_MS) + "sec");
			}
			
			// A failed first attempt starts a repeating task; a failed retry leaves its own task
			// in place for the next interval; a retry ending in a 200 or 404 cancels itself and
			// purges the timer. Example: a first attempt gets 503, the task runs at 30 s and then
			// every 30 s, and when its third run gets 200 it is cancelled.
			if (doRetry && task == null)
			{
				scheduleRetryTask(source, bandServer, parameters);
			}
			else if (!doRetry && task != null)
			{
				task.cancel();
				m_retryThread.purge();
			}
		}
	}
	
	private String getUrl(HttpSourceDescription description, LiveAndHistoricalNpRetrievalParameters parameters) 
	{
		String host = description.getInstrument().getAddress().getHostAddress();
		int port = description.getInstrument().getHttpPort();
		// The path and query come from the retrieval parameters and are appended directly after
		// the port.
		return "http://" + host + ":" + port + parameters.getServletPathWithQuery();
	}
	
	/**
	 * Called from addConnection under the mutex and from receiver threads without it; after
	 * disconnect it schedules nothing. The first run comes after 30 seconds, then one every 30
	 * seconds until cancelled.
	 */
	void scheduleRetryTask(HttpSourceDescription description, BandServer bandServer, LiveAndHistoricalNpRetrievalParameters parameters)
	{
		if (m_stayConnected)
		{
			HttpRetryTask task = new HttpRetryTask(description, bandServer, parameters);
			m_retryTasks.add(task);
			m_retryThread.schedule(task, RETRY_INTERVAL_MS, RETRY_INTERVAL_MS);
		}
	}

	/**
	 * Runs on receiver threads; each packet becomes its own data block, tagged with the server it
	 * came from.
	 */
	void consume(BandServer server, NPPacket packet)
	{
		m_consumer.consumeNpDataBlock(new AddressableNpDataBlock(server, new SinglePacketNpDataBlock(packet)));
	}

	/**
	 * Stopping only clears the receiver's flag; its thread ends at its next keep-alive check and
	 * then does its own cleanup.
	 */
	private void disconnectReceiver(BandServer host)
	{
		HttpPacketReceiver getter = removeReceiver(host);

		if (getter != null)
			getter.stop();
	}

	/**
	 * m_mutex is reentrant, so this also works when disconnect or addConnection call it while
	 * already holding the lock.
	 */
	private HttpPacketReceiver removeReceiver(BandServer host)
	{
		HttpPacketReceiver receiver;
		synchronized(m_mutex)
		{
			receiver = m_receivers.remove(host);
		}
		return receiver;
	}
	
	/**
	 * Removes by value rather than by key, so a finished receiver that has already been replaced
	 * does not remove the new receiver stored under the same server.
	 */
	void removeReceiver(HttpPacketReceiver receiver)
	{
		synchronized(m_mutex)
		{
			Iterator<HttpPacketReceiver> it = m_receivers.values().iterator();
			while (it.hasNext())
			{
				if (it.next().equals(receiver))
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * Owns one open HTTP response and reads packets from it on its own thread until it is stopped,
	 * its source is disabled, an I/O error occurs, too many other errors occur, or no data arrives
	 * within the timeout.
	 */
	private class HttpPacketReceiver implements Runnable
	{
		private static final int ERROR_LIMIT = 3;
		private static final String ERROR_WHILE_READING_PACKET = "Error while reading packet #";
		
		// immutable
		private final BandServer m_bandServer;
		private final GenericHttpClient m_client;
		private final DataInputStream m_dataInput;
		private final Counter m_packetCount = new Counter();
		private final long m_timeoutMs;

		// mutable
		private volatile boolean m_keepAlive = true;
		private volatile long m_lastPacketMark = MonotonicTime.mark();
		/**
		 * Touched only by the receiver's own thread, so it is not volatile.
		 */
		private int m_errorCount = 0;
		private final HttpSourceDescription m_source;
		private final LiveAndHistoricalNpRetrievalParameters m_parameters;

		HttpPacketReceiver(HttpSourceDescription source, BandServer bandServer, GenericHttpClient client, long timeoutMs, LiveAndHistoricalNpRetrievalParameters connection)
		{
			m_source = source;
			m_parameters = connection;
			m_bandServer = bandServer;
			m_client = client;
			m_dataInput = new DataInputStream(client.getResponseBodyAsStream());
			m_timeoutMs = timeoutMs;
		}
		
		/**
		 * The threshold is compared only when short-term-complete is enabled: two disabled
		 * settings match whatever their thresholds, while enabled settings with 10 s and 20 s
		 * thresholds do not.
		 */
		public boolean matches(HttpSourceDescription source)
		{
			ShortTermCompleteConfiguration thisShortTermComplete = m_parameters.getShortTermComplete();
			ShortTermCompleteConfiguration thatShortTermComplete = source.getShortTermComplete();
			return 
				m_parameters.getFilter().equals(source.getFilter()) &&
				thisShortTermComplete.isShortTermCompleteEnabled() == thatShortTermComplete.isShortTermCompleteEnabled() && 
				(!thisShortTermComplete.isShortTermCompleteEnabled() || (thisShortTermComplete.getShortTermCompleteThresholdSeconds() == thatShortTermComplete.getShortTermCompleteThresholdSeconds()));
		}
		
		void stop()
		{
			m_keepAlive = false;
		}
		
		HttpSourceDescription getSourceDescription()
		{
			return m_source;
		}

		@Override
		public void run()
		{
			Log.info(this, 1, "Start reading packets from " + m_bandServer); 
			try
			{
				while (isKeepAlive())
				{
					try
					{
						m_lastPacketMark = MonotonicTime.mark();

						// wait until at least 32 bytes are available
						while (isKeepAlive() && m_dataInput.available() < 32)
						{
							// Leaves the loop with keep-alive still true, so the finally block
							// schedules a reconnect.
							if (!isWithinTimeout())
							{
								// time out
								return;
							}
							
							rest();
						}

						NPPacket packet = NpPacketFactory.instance().create(m_dataInput);
						consume(m_bandServer, packet);
						
						m_packetCount.increment();
						m_lastPacketMark = MonotonicTime.mark();
						m_source.setStatus(SourceStatus.RECEIVING);
					}
					catch (EOFException end)
					{
						if (!isWithinTimeout())
						{
							// time out
							return;
						}

						rest();
					}
					catch (IOException e)
					{
						// I/O errors stop the receiver at once, so the finally block schedules no
						// reconnect.
						Log.warning(this, 2, ERROR_WHILE_READING_PACKET + m_packetCount, e);
						m_source.setStatus(SourceStatus.ERROR, e.getMessage());
						stop();
					}
					catch (Exception e)
					{
						Log.warning(this, 3, ERROR_WHILE_READING_PACKET + m_packetCount, e);
						m_source.setStatus(SourceStatus.ERROR, e.getMessage());
						// Because of the post-increment the check sees 0, 1, 2, 3 and then 4, so
						// the fifth such error stops the receiver; good packets never reset the
						// count.
						if (m_errorCount++ > ERROR_LIMIT) 
						{
							stop();
						}
					}
				}
			}
			finally
			{
				// Cleanup runs on every exit; a reconnect follows only when the loop was left
				// while keep-alive still held, as on a timeout, and not after stop() or when the
				// source is disabled.
				cleanup();
				
				if (isKeepAlive())
				{
					// retry connection
					scheduleRetryTask(m_source, m_bandServer, m_parameters);
				}
			}
		}

		private boolean isKeepAlive()
		{
			// Disabling the source both ends the read loop and suppresses the reconnect in run.
			return m_keepAlive && m_source.isEnabled();
		}

		private void rest()
		{
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				// ignored
			}
		}

		private void cleanup()
		{
			try
			{
				m_dataInput.close();
				m_client.end();
			}
			catch (IOException e)
			{
				// cannot respond to this
			}
			finally
			{
				// In finally so that the status still ends as NOT_CONNECTED and the receiver still
				// leaves the map when closing fails.
				m_source.setStatus(SourceStatus.NOT_CONNECTED);
				removeReceiver(this);
				Log.info(this, 5, "Done reading " + m_packetCount + " packets from " + m_bandServer);
			}
		}

		private boolean isWithinTimeout()
		{
			// Strict comparison: with the 2-minute limit, exactly 120000 ms since the last mark
			// already counts as timed out.
			return MonotonicTime.elapsedMillis(m_lastPacketMark) < m_timeoutMs;
		}
	}
	
	/**
	 * Repeating timer task that passes itself to addConnection, which cancels it on success, on a
	 * 404, or when it runs after disconnect.
	 */
	private class HttpRetryTask extends AbstractSaferTimerTask
	{
		private final BandServer m_bandServer;
		private final HttpSourceDescription m_description;
		private final LiveAndHistoricalNpRetrievalParameters m_parameters;

		HttpRetryTask(HttpSourceDescription description, BandServer bandServer, LiveAndHistoricalNpRetrievalParameters parameters)
		{
			super(Log.getSimpleName(HttpRetryTask.class));
			m_description = description;
			m_bandServer = bandServer;
			m_parameters = parameters;
		}

		@Override
		protected void doRun()
		{
			addConnection(m_description, m_bandServer, m_parameters, this);
		}
	}

}
