package ca.syberia.apollo.discovery;

import ca.syberia.apollo.discovery.message.BinaryDiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessageFactory;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.DiscoveryListenTransport;
import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportParamsBean;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.TokenConstants;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.collections.CopyOnAddList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements a simple Instrument Discovery protocol over discovery transports. Sends queries, listens for messages
 * from instruments and maintains an inventory of discovered instruments.
 */
public class SimpleNetworkDiscovery extends AbstractDiscovery implements NetworkDiscovery
   {
      private final DiscoveryTransportFactory m_transportFactory;

      // should we actually take account of the instrument reply messages and
      // therefore discover instruments and maintain a list of them.
      private final boolean m_shouldInventoryInstruments;

      // if the service is started
      private volatile boolean m_started = false;

      // tasks for listening, querying and dropping instruments that went silent
      private List<ListeningTask> m_listeningTasks;
      private List<QueryTask> m_queryingTasks;
      private TimerTask m_undiscoverTask;

      private Timer m_discoveryTasksTimer;

      /** discovery query task running period */
      private int m_queryPeriodSecs;

      /** listen task period */
      private final int m_listenPeriodSecs;

      /** maximum unanswered queries before dropping discovered instrument */
      private final int m_maxUnansweredQueries;

      private final Collection<DiscoveryFilter> m_filters = new CopyOnAddList<DiscoveryFilter>();

      /** set once a parse failure has been logged, cleared after a successful parse */
      private boolean m_loggedUnparsable = false;
      private boolean m_failedHandleQuery = false;


      /**
       * Creates new <code>NetworkDiscovery</code> object.
       * 
       * @param myInstrumentId
       *           instrument id
       * @param factory
       *           interface to set of discovery transports
       */
      public SimpleNetworkDiscovery (DiscoveryTransportFactory factory, InstrumentId myInstrumentId)
        {
          // The cast selects the varargs constructor with a null array. The result has only the
          // link-local filter.
          this(factory, myInstrumentId, (DiscoveryFilter[]) null);
        }


      /**
       * Creates new <code>NetworkDiscovery</code> object.
       * 
       * @param myInstrumentId
       *           instrument id
       * @param factory
       *           interface to set of discovery transports
       */
      public SimpleNetworkDiscovery (DiscoveryTransportFactory factory, InstrumentId myInstrumentId,
            DiscoveryFilter ... filters)
        {
          super(myInstrumentId);
          m_transportFactory = factory;

          // Settings are read once from the factory parameters. Only the query period can change
          // later, through setQueryPeriod.
          DiscoveryTransportParamsBean params = getTransportFactory().getParams();
          m_shouldInventoryInstruments = params.willInventoryNetworkInstruments();
          m_queryPeriodSecs = params.getQueryPeriod();
          m_listenPeriodSecs = params.getListenPeriod();
          m_maxUnansweredQueries = params.getMaxUnansweredQueries();

          if (filters != null)
            {
              for (DiscoveryFilter filter : filters)
                addDiscoveryFilter(filter);
            }
          // Added after any caller filters and present on every instance unless
          // clearDiscoveryFilters is called.
          addDiscoveryFilter(new LinkLocalManagementInterfaceDiscoveryFilter());

          m_discoveryTasksTimer = null;
        }


      public final void clearDiscoveryFilters()
        {
          m_filters.clear();
        }


      public final boolean addDiscoveryFilter(DiscoveryFilter filter)
        {
          return m_filters.add(filter);
        }


      protected void recreateTransports(List<? extends DiscoveryTask> tasks)
        {
          for (DiscoveryTask task : tasks)
            {
              task.recreateTransport();
            }
        }


      protected final void recreateAllTransports()
        {
          // Does nothing before start or after shutdown. The task lists may also be null when
          // querying is disabled.
          if (!m_started)
            return;

          recreateMoreTransports();
          if (m_listeningTasks != null)
            recreateTransports(m_listeningTasks);
          if (m_queryingTasks != null)
            recreateTransports(m_queryingTasks);
        }


      /**
       * Called when all transports are recreated. Intended to be overridden by subclasses to recreate their own
       * transports.
       */
      protected void recreateMoreTransports()
        {
        }


      /**
       * Returns a human readable name for the given network interface name.
       * 
       * @param networkInterfaceName
       * @return a human readable name for the given network interface name.
       */
      protected String getDisplayNetworkInterfaceName(String networkInterfaceName)
        {
          return AbstractNetworkDiscoveryTransportFactory.getDisplayName(networkInterfaceName);
        }


      /**
       * Starts perpetually executing tasks that do the following: listening for messages from instruments, sending
       * queries for the instruments and monitoring instruments.
       */
      @Override
      public synchronized void start()
        {
          if (Log.isDebug())
            Log.debug(this, 1,
                  "Received request to start discovery");
          if (m_started)
            {
              Log.info(this, 14,
                    "Request to start discovery is being ignored because it has already been started");
              return;
            }

          m_started = true;

          // The daemon timer does not keep the JVM alive. Shutdown cancels it and sets it to null,
          // because a cancelled Timer cannot schedule again and a later start needs a new one.
          if (m_discoveryTasksTimer == null)
            m_discoveryTasksTimer = new Timer(getServiceName(), true);

          createListeningTasks();
          if (m_queryPeriodSecs > 0)
            createQueryTasks();

          // Undiscovery needs periodic queries to refresh instruments, so it only runs when
          // inventory is on and querying is enabled. It runs at the query period.
          if (shouldInventoryNetworkInstruments() && m_queryPeriodSecs > 0)
            createUndiscoverTask();
        }


      /**
       * Creates a task for sending queries to instruments on the network. Override this to make querying instruments
       * different from the default method.
       * 
       * @param udpTransport
       *           the transport that the querying task will use to send queries
       * @return a task for sending queries to instruments on the network
       */
      public QueryTask createQueryTask(DiscoverySendTransport udpTransport)
        {
          return new QueryTask(udpTransport);
        }


      /**
       * Creates a task for listening for messages from instruments on the network. Override this to make listening for
       * instruments different from the default method.
       * 
       * @param transport
       *           the transport that the task will use to listen for messages from instruments
       * @return a task for listening for messages from instruments on the network
       */
      public ListeningTask createListeningTask(DiscoveryListenTransport transport)
        {
          return new ListeningTask(transport);
        }


      private void createUndiscoverTask()
        {
          m_undiscoverTask = new UndiscoverTask();

          scheduleDiscoveryTask(m_undiscoverTask, Time.secondsToMillis(m_queryPeriodSecs));
        }


      protected void scheduleDiscoveryTask(TimerTask task, long period)
        {
          // The first run happens immediately, then repeats every period in milliseconds. The
          // timer must exist, which start guarantees.
          m_discoveryTasksTimer.schedule(task, 0, period);
        }


      protected DiscoveryTransportFactory getTransportFactory()
        {
          return m_transportFactory;
        }


      protected boolean createListeningTasks()
        {
          // Returns false if the listeners already exist, so a repeated call does not start a
          // second thread. Shutdown resets the list to null so that a restart creates them again.
          if (m_listeningTasks != null)
            return false;
          m_listeningTasks = new ArrayList<ListeningTask>();

          DiscoveryListenTransport transport = getTransportFactory().getListenTransport();
          ListeningTask listening = createListeningTask(transport);

          // Listening blocks on receive, so it runs on its own daemon thread rather than on the
          // shared timer, where it would hold up queries and undiscovery.
          Thread t =
                new Thread(listening, "Discovery Listener "
                      + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
          t.setDaemon(true);
          t.start();
          m_listeningTasks.add(listening);

          if (Log.isInfo())
            Log.info(this, 19,
                  "Created a Listening Thread on " +
                        getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
          return true;
        }


      /**
       * Creates the query tasks. The periodic rate that task is run is controlled by m_queryPeriodSecs.
       */
      protected boolean createQueryTasks()
        {
          // Same guard as for listeners. One query task is scheduled per send transport. No
          // transports means an empty list and no queries.
          if (m_queryingTasks != null)
            return false;
          m_queryingTasks = new ArrayList<QueryTask>();

          for (DiscoverySendTransport transport : getTransportFactory().getAllSendTransports())
            {
              QueryTask querying = createQueryTask(transport);
              scheduleDiscoveryTask(querying, Time.secondsToMillis(m_queryPeriodSecs));
              m_queryingTasks.add(querying);
              Log
                    .info(this, 20,
                          "Created a Query TimerTask for interface "
                                + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
            }
          return true;
        }


      public boolean isQueryOkay()
        {
          boolean okay = false;
          // True if at least one send transport is okay. With no transports it is false.
          for (DiscoverySendTransport transport : getTransportFactory().getAllSendTransports())
            {
              if (transport.isOkay())
                okay = true;
            }
          return okay;
        }


      public String getQueryNotOkayReason()
        {
          // Returns the reason of the first failing transport even when another is okay, so it can
          // be non-null while isQueryOkay is true. Null when none fail.
          for (DiscoverySendTransport transport : getTransportFactory().getAllSendTransports())
            {
              if (!transport.isOkay())
                {
                  return transport.getNotOkayReason();
                }
            }
          return null;
        }


      /**
       * Shutdown discovery service by stopping the timer, stopping the tasks and closing all transports
       */
      @Override
      public synchronized void shutdown()
        {
          if (Log.isDebug())
            Log.debug(this, 2, "Shutting down Network Discovery");
          m_started = false;

          if (m_discoveryTasksTimer != null)
            {
              m_discoveryTasksTimer.cancel();
              m_discoveryTasksTimer = null;
            }

          // Order matters. The timer is cancelled first so no query or undiscovery run starts,
          // then the listeners are told to stop, and only then are the transports closed. Because
          // m_started is already false, errors from receives cut short by the close are not
          // logged.
          shutdownTasks();

          getTransportFactory().closeAllTransports();
        }


      protected void shutdownTasks()
        {
          // Dropping the reference is enough because the cancelled timer never runs the task
          // again. Query tasks likewise stop with the timer. Listening tasks need an explicit
          // stop.
          if (m_undiscoverTask != null)
            {
              m_undiscoverTask = null;
            }
          if (m_listeningTasks != null)
            {
              for (ListeningTask task : m_listeningTasks)
                {
                  task.stop();
                }
              m_listeningTasks.clear();
              m_listeningTasks = null;
            }
          if (m_queryingTasks != null)
            {
              m_queryingTasks.clear();
              m_queryingTasks = null;
            }
        }


      /**
       * Receives and handles one instrument message. Blocking, so executed by a thread, with timeout set up.
       */
      protected void listenMessages(DiscoveryListenTransport transport)
        {
          // Each step returns quietly on failure: no packet on timeout or error, no message when
          // parsing fails, and nothing further when a filter rejects.
          DiscoveryPacket packet = receivePacket(transport);
          if (packet == null)
            return;
          DiscoveryMessage message = parseMessage(packet);
          if (message == null)
            return;
          if (!shouldProcess(packet, message))
            return;
          // type 1 is a query, types 2 and 3 are announcements and replies
          if (message.getType() == 1)
            {
              try
                {
                  handleQuery(packet, message);
                  // Logs the recovery once after a failed query, then clears the flag so later
                  // successes stay quiet.
                  if (m_failedHandleQuery)
                    {
                      m_failedHandleQuery = false;
                      Log.info(this, 24,
                            "Received message after previous failure (" + transport + ')');
                    }
                }
              catch (IOException e)
                {
                  m_failedHandleQuery = true;
                  Log.error(this, 18, "Failed to handle query (" + message + ')',
                        e);
                }
            }
          else if ((message.getType() == 2)
                || (message.getType() == 3))
            {
              if (shouldInventoryNetworkInstruments())
                handleAnnouncementOrReply(message);
            }
          else
            {
              if (Log.isDebug())
                {
                  Log.debug(this, 27,
                        "Unknown discovery message type received (" + transport + "):" + message.getType());
                }
            }
        }


      private DiscoveryPacket receivePacket(DiscoveryListenTransport transport)
        {
          try
            {
              return transport.receiveMessage(64);
            }
          catch (SocketTimeoutException e)
            {
              // do nothing, just go back to listening
            }
          catch (IOException e)
            {
              // Errors seen after shutdown began come from transports being closed and are not
              // logged.
              if (m_started)
                Log.error(this, 17,
                      "Could not listen for discovery messages (" + transport + ')', e);
            }
          return null;
        }


      private boolean shouldProcess(DiscoveryPacket packet, DiscoveryMessage message)
        {
          // Every filter must accept. The first rejection stops the check, and an empty filter
          // list accepts everything.
          for (DiscoveryFilter filter : m_filters)
            {
              if (!filter.shouldProcess(packet, message))
                return false;
            }
          return true;
        }


      /**
       * Handles a received query. Does nothing here; intended to be overridden by subclasses.
       */
      protected void handleQuery(DiscoveryPacket packet, DiscoveryMessage message) throws IOException
        {
        }


      public int getListenIntervalInMillis()
        {
          // Seconds are converted to milliseconds and narrowed to int for callers that take an int
          // timeout.
          return (int) Time.secondsToMillis(m_listenPeriodSecs);
        }


      protected DiscoveryMessage parseMessage(DiscoveryPacket packet)
        {
          byte[] buffer = packet.getData();
          try
            {
              DiscoveryMessage message = DiscoveryMessageFactory.parse(buffer, packet.getAddress());
              // Cleared on success so that each run of unparsable packets logs one warning.
              m_loggedUnparsable = false;
              return message;
            }
          catch (Exception e)
            {
              if (!m_loggedUnparsable)
                {
                  Log
                        .warning(
                              this,
                              5,
                              "Could not parse discovery message (will not log again until after a successful parse)",
                              e);
                  m_loggedUnparsable = true;
                }
              return null;
            }
        }


      public String getServiceName()
        {
          return "Network Discovery";
        }


      public void init()
        {
        }


      public void initAfterSystemStartupComplete()
        {
        }


      @Override
      public void setQueryPeriod(int periodInSecs)
        {
          // Tasks already scheduled keep the period they were scheduled with. The new value
          // affects tasks created by a later start and the time to live of instruments created
          // from now on. A period of 0 or less at start means no query or undiscovery task is
          // created.
          m_queryPeriodSecs = periodInSecs;
        }


      @Override
      public void sendQuery(DiscoverySendTransport udpTransport, InetAddress inetAddress, InstrumentId instrumentId)
        {
          sendMessage(udpTransport, inetAddress, BinaryDiscoveryMessage.createQuery(instrumentId));
        }


      @Override
      public void sendQuery(DiscoverySendTransport udpTransport)
        {
          // Passes a null address, leaving the destination to the transport's own default.
          sendMessage(udpTransport, null, BinaryDiscoveryMessage.createQuery(TokenConstants.UNKNOWN_INSTRUMENT));
        }


      public void sendQuery()
        {
          for (DiscoverySendTransport udpTransport : getTransportFactory().getAllSendTransports())
            {
              sendQuery(udpTransport);
            }
        }


      public void handleAnnouncementOrReply(DiscoveryMessage message)
        {
          if (!shouldInventoryNetworkInstruments())
            return;

          InstrumentId instrumentId = message.getInstrumentId();

          if (!shouldInventoryInstrument(instrumentId))
            return;

          NetworkInstrument instrument = getInstrument(instrumentId);

          long time = Time.nowMillis();
          // Only chooses between the discovered and rediscovered log messages.
          boolean rediscovered = false;
          if (instrument != null)
            {
              // Refreshes the last-seen time, which is what keeps an unchanged instrument from
              // being undiscovered.
              instrument.setTime(time);

              // Any change of address, HTTP port or boot time counts as a different instrument.
              // The old entry is reported gone and a fresh one is built from the message, rather
              // than patching the old one.
              boolean isAddressChanged = !message.getInetAddress().equals(instrument.getAddress());
              boolean isHttpPortChanged = message.getHttpPort() != instrument.getHttpPort();
              boolean isBootTimeChanged = message.getBootTimeMillis() != instrument.getBootTime();
              if (isAddressChanged || isHttpPortChanged || isBootTimeChanged)
                {
                  instrumentGone(instrument);
                  rediscovered = true;
                  // need to create a new NI since everything might be different.
                  instrument = null;
                }
            }
          if (instrument == null)
            {
              if (Log.isVerbose())
                {
                  if (rediscovered)
                    Log.verbose(this, 30, "Rediscovered instrument: "
                          + message);
                  else
                    Log.verbose(this, 29, "Discovered new instrument: "
                          + message);
                }
              // Time to live is the query period times the allowed number of unanswered queries,
              // converted to milliseconds; for example a 30 second period with 3 unanswered
              // queries gives 90000 ms. It uses the query period current at the time the
              // instrument is created.
              long timeToLive = Time.secondsToMillis(m_queryPeriodSecs * m_maxUnansweredQueries);
              NetworkInstrumentImpl networkInstrument =
                    new NetworkInstrumentImpl(instrumentId, message.getInetAddress(), time, timeToLive, message
                          .getBootTime(), message.getHttpPort());
              addNetworkInstrument(networkInstrument);
            }
        }


      protected boolean shouldInventoryInstrument(InstrumentId instrumentId)
        {
          // Our own instrument is never inventoried, even if it answers its own query.
          return !instrumentId.equals(getMyInstrumentId());
        }


      private boolean shouldInventoryNetworkInstruments()
        {
          return m_shouldInventoryInstruments;
        }


      protected IpAddressField getLocalAdressFromInterfaceName(String ifName)
        {
          NetworkInterface intf;

          try
            {
              // A missing interface (null) and a lookup exception both fall back to the local host
              // address.
              intf = NetworkInterface.getByName(ifName);
            }
          catch (Exception e)
            {
              intf = null;
            }

          IpAddressField ret;

          if (intf != null && intf.getInetAddresses().hasMoreElements())
            {
              // Takes whichever address the interface enumerates first, which may be IPv4 or IPv6.
              InetAddress address = intf.getInetAddresses().nextElement();

              ret = IpAddressField.get(address.getAddress());
            }
          else
            {
              // fall back to the local host address
              ret = IpAddressField.get(getLocalHost().getAddress());
            }
          return ret;
        }


      protected void sendMessage(DiscoverySendTransport transport, InetAddress address, DiscoveryMessage message)
        {
          try
            {
              transport.sendMessage(address, message.getData());
            }
          catch (IOException e)
            {
              Log.error(this, 13,
                    "Error sending discovery message to " + address
                          + " (" + transport + "): ", e);
            }
        }


      public boolean isAlive()
        {
          return m_started;
        }


      /**
       * Drops every inventoried instrument other than this one that is no longer alive.
       */
      protected void undiscoverInstruments()
        {
          if (!shouldInventoryNetworkInstruments())
            return;

          InstrumentId myId = getMyInstrumentId();
          for (NetworkInstrument instrument : getNetworkInstruments())
            {
              // Our own instrument is skipped. Any other instrument whose isAlive returns false is
              // reported gone.
              if (!myId.equals(instrument.getInstrumentId()) && !instrument.isAlive())
                instrumentGone(instrument);
            }
        }


      //=================================================================================================================
      //               Private Classes
      //=================================================================================================================

      /**
       * Abstract Timer Task that uses the transport factory to get a new transport channel
       * in case the network interface it is sending and listening on either powers up or goes down
       */
      abstract class AbstractTransportTask extends TimerTask implements DiscoveryTask
        {
          private DiscoveryTransport m_transport;


          /**
           * Constructor - sets the transport of this task
           */
          public AbstractTransportTask(DiscoveryTransport transport)
            {
              m_transport = transport;
            }


          private void setTransport(DiscoveryTransport transport)
            {
              // Closes the old transport only when the factory hands back a different one, so a
              // transport returned unchanged is not closed under the task.
              if (m_transport != null && !m_transport.equals(transport))
                m_transport.close();
              m_transport = transport;
            }


          @Override
          public void recreateTransport()
            {
              // Locks the current transport, the same lock the query and listening loops hold
              // while using it. A recreate therefore waits until an in-progress receive times out
              // or returns before swapping.
              synchronized (getTransport())
                {
                  setTransport(getTransportFactory().recreateTransportByName(getTransport().getNetworkInterfaceName()));
                }
            }


          protected DiscoveryTransport getTransport()
            {
              return m_transport;
            }
        }


      /**
       * Timer task which drops any instruments from our discovered instrument list who have not answered a query after
       * a period of time
       */
      class UndiscoverTask extends TimerTask
        {
          public UndiscoverTask()
            {
            }


          @Override
          public void run()
            {
              try
                {
                  undiscoverInstruments();
                }
              catch (Exception e)
                {
                  // Catches everything because an exception escaping a TimerTask would cancel the
                  // shared timer and stop all queries.
                  Log.error(this, 26, "Error in undiscovery", e);
                }
            }
        }

      public class QueryTask extends AbstractTransportTask
        {
          public QueryTask(DiscoveryTransport transport)
            {
              super(transport);
            }


          @Override
          public void run()
            {
              DiscoveryTransport transport = getTransport();
              try
                {
                  synchronized (transport)
                    {
                      sendQuery((DiscoverySendTransport) transport);
                    }
                }
              catch (Exception e)
                {
                  // Also catches everything, for the same reason as in undiscovery: an escaping
                  // exception would kill the shared timer.
                  Log.error(this, 17, "Error in discovery query ("
                        + transport + ')', e);
                }
            }
        }


      /**
       * Task looping to listen for messages on its transport
       */
      public class ListeningTask extends AbstractTransportTask
        {
          private volatile boolean m_stop;


          public ListeningTask(DiscoveryTransport transport)
            {
              super(transport);
              setStop(false);
            }


          public void stop()
            {
              if (Log.isDebug())
                Log.debug(this, 28, "stopping listening task");
              setStop(true);
            }


          @Override
          public void run()
            {
              // m_stop is volatile, so a stop from another thread is seen. It is checked only
              // between receives, so the loop ends after the current receive returns or times out.
              while (!isStop())
                {
                  DiscoveryTransport transport = getTransport();
                  try
                    {
                      // this will block until a message is received or timeout occurs
                      synchronized (transport)
                        {
                          listenMessages((DiscoveryListenTransport) transport);
                        }
                    }
                  catch (Exception e)
                    {
                      // Exceptions are logged and the loop continues, so one bad packet or
                      // transport error does not end listening.
                      Log.error(this, 23, "Error in discovery listener ("
                            + transport + ')', e);
                    }
                }
            }


          private void setStop(boolean stop)
            {
              m_stop = stop;
            }


          protected boolean isStop()
            {
              return m_stop;
            }
        }


      interface DiscoveryTask
        {
          void recreateTransport();
        }
      }
