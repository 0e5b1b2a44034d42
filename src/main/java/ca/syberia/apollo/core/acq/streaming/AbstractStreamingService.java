/*
 * Base for a critical service that streams packets through a PacketSender, receives on a
 * subclass-supplied receiver, and answers retransmit requests through a ReTxRequestHandler. The
 * live sender and handler are kept in a shared components object, which the service and its
 * running-ok condition objects both read. init registers a configuration observer and starts the
 * service. initAfterSystemStartupComplete lets the retransmit handler start. doStart brings up
 * sender, receiver and handler in that order. doStop detaches them and stops them outside the
 * lock. Health comes from evaluating the composed rule.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.apollo.core.acq.streaming.udp.StreamingFactory;
import ca.syberia.apollo.core.status.StatusMessages;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.packet.core.Packet;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.criticalservice.AbstractDelayedCriticalService;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;
import ca.syberia.util.rules.InvertedCondition;
import ca.syberia.util.rules.Rule;
import ca.syberia.util.rules.ShortCircuitRule;
import ca.syberia.util.rules.ThreadSafeShortCircuitRule;

import java.io.IOException;

/**
 * S is the receiver state passed from getAndClearReceiverComponentsForDelayedStop to stopReceiver;
 * C is the components holder that the running-ok conditions share with the service.
 */
public abstract class AbstractStreamingService<S extends StoppableReceiverComponents, P extends Packet, C extends AbstractStreamingService.StreamingServiceComponents<P>> extends AbstractDelayedCriticalService
      implements
         DataStreamingService,
         PacketSenderProvider<P> {

   static final long MAX_PACKETSENDER_FAIL_MS = Time.minutesToMillis(1);
   /**
    * Minimum gap of 15 seconds between two fix attempts that PacketSenderRunningOk.isPossibleToFix
    * will approve.
    */
   static final long DELAY_NEXT_FIX_MS = Time.secondsToMillis(15);

   private static final long FIVE_MINUTES = Time.secondsToMillis(300);
   private static final String INITIALIZING = "Initializing ";


   private final StreamingFactory m_factory;
   /**
    * Set true by doStop, and nothing in this class sets it back, so later init and
    * initAfterSystemStartupComplete calls return early.
    */
   private volatile boolean m_isStopping = false;

   private final C m_components;

   private final Rule m_runningOkRule;
   private final PacketSenderRunningOk<P> m_packetSenderCondition;
   /**
    * Stays false until initAfterSystemStartupComplete runs, so a doStart before then brings up the
    * sender and receiver but leaves the retransmit handler uncreated.
    */
   private volatile boolean m_canStartReTxHandler = false;

   private ResourceValueObserver m_configurationObserver;

   private final StreamThrottle m_throttle;


   /**
    * The order of assignments matters. m_components must be set before getComponents() is passed
    * to the rule factory, and m_packetSenderCondition must exist before the rule is built, so that
    * the same condition instance serves both the rule and isPacketSenderRunningOk. The base class
    * gets a five-minute delay.
    */
   protected AbstractStreamingService(StreamingFactory factory, StreamThrottle throttle, final C components, RunningOkFactory<P, C> runningOkFactory) {
      super(FIVE_MINUTES);
      m_factory = factory;
      m_throttle = throttle;
      m_components = components;
      m_packetSenderCondition = runningOkFactory.createPacketSenderRunningOk(components);
      // Each explanation from the rule is wrapped in parentheses and prefixed with the service
      // name, so the text stays tied to this service when it is nested in larger messages.
      m_runningOkRule = runningOkFactory.createRunningOkRule(new ThreadSafeShortCircuitRule() {

         @Override
         public String why() {
            return '(' + getServiceName() + super.why() + ')';
         }


         @Override
         public String whyNot() {
            return '(' + getServiceName() + super.whyNot() + ')';
         }


         @Override
         public String whyLast() {
            return '(' + getServiceName() + super.whyLast() + ')';
         }


         @Override
         public String whyNotLast() {
            return '(' + getServiceName() + super.whyNotLast() + ')';
         }
      }, getComponents(), m_packetSenderCondition);
   }

   protected C getComponents() {
      return m_components;
   }

   protected abstract PacketSender<P> createPacketSender(StreamThrottle throttle) throws IOException;

   protected abstract ReTxRequestHandler createReTxRequestHandler();

   protected abstract boolean initReceiverIfNecessary();


   @Override
   public final boolean isStreamingEnabled() {
      return getResourceHelper().isEnabled();
   }

   @Override
   public final void registerAsAllDataObserver(DataMonitor dataMonitor) {
      if (dataMonitor != null) {
         dataMonitor.registerAllDataObserver(this);
         dataMonitor.registerNcObserver(this);
      }
   }

   @Override
   public final void removeFromAllDataObserver(DataMonitor dataMonitor) {
      if (dataMonitor != null) {
         dataMonitor.removeObserver(this);
         dataMonitor.removeNcObserver(this);
      }
   }

   protected StreamingFactory getStreamingFactory() {
      return m_factory;
   }

   @Override
   public void setEntryRdf(final RdfModelReadOnly rdf) {
      getResourceHelper().setEntryRdf(rdf);
   }

   @Override
   public StreamingResourceHelper getResourceHelper() {
      return getComponents().getHelper();
   }

   /**
    * The configuration observer is registered before the stopping and enabled check, so a service
    * that is disabled now still hears a later change through updateConfiguration. Each call
    * registers a new observer and keeps only the latest in the field, which removed() unregisters.
    */
   public final synchronized void init() {

      StreamingFactory factory = getStreamingFactory();

      // Listen for configuration changes
      m_configurationObserver = factory.createConfigurationObserver(this);
      getResourceHelper().registerObserver(m_configurationObserver);

      if (m_isStopping || !getResourceHelper().isEnabled()) {
         Log.warning(this, 75, getServiceName() + " ignoring init call because the streamer is already stopping or stopped");
         return;
      }

      start();
   }

   protected Object getMutex() {
      return this;
   }

   /**
    * This is true whenever the sender condition fails, including when no sender exists yet. The
    * check also starts or clears the failure timer inside PacketSenderRunningOk.
    */
   public final boolean isDataStreamingStopped() {
      return !isPacketSenderRunningOk();
   }

   protected boolean isPacketSenderRunningOk() {
      return m_packetSenderCondition.checkCondition();
   }

   public final synchronized void initAfterSystemStartupComplete() {
      if (Log.isDebug()) Log.debug(this, 76, INITIALIZING + getServiceName() + " after system startup complete");

      // The flag is set before the early return, so a later doStart can still start the retransmit
      // handler even if this call gives up.
      m_canStartReTxHandler = true;

      if (m_isStopping || !getResourceHelper().isEnabled()) {
         Log.warning(this, 78, getServiceName() + " ignoring initialization after startup complete because the streamer is already stopping or stopped");
         return;
      }

      boolean status;
      // The retransmit handler is started only if the receiver objects could be created.
      status = initReceiverIfNecessary();
      if (status) {
         startReTxRequestHandlerIfNotAlreadyStarted();
      } else {
         Log.error(this, 77, getServiceName() + " failed to create receiver objects - will not respond to retransmit requests");
      }

   }

   @Override
   public void removed() {
      // The observer is unregistered before stopping, so a configuration change during shutdown
      // cannot call updateConfiguration.
      getResourceHelper().unregisterObserver(m_configurationObserver);
      stop();
   }

   @Override
   protected final synchronized void doStart() {

      if (!isStreamingEnabled()) return;

      // A false result from the subclass hook skips the whole start, including registration with
      // the data monitor.
      if (!preStart()) return;

      registerAsAllDataObserver(DataAcquisitionFinder.getDataMonitor());

      if (Log.isVerbose()) Log.verbose(this, 41, getServiceName() + " is starting data streaming");

      setupAndStartPacketSenderIfNotAlreadyStarted();

      try {
         setupAndStartReceiverIfNotAlreadyStarted();

      } catch (IOException e) {
         // A failed receiver start drops the handler reference, so the call below builds a fresh
         // handler if starting is allowed.
         getComponents().setReTxRequestHandler(null);
         Log.error(this, 74, "Attempt to start UDP receiver failed for " + getServiceName(), e);
      }

      startReTxRequestHandlerIfNotAlreadyStarted();
   }

   protected abstract void setupAndStartReceiverIfNotAlreadyStarted() throws IOException;

   protected abstract boolean preStart();

   @Override
   protected void doStop() {

      ReTxRequestHandler retxHandler = null;
      PacketSender<P> packetSender = null;
      S components = null;

      // References are taken and cleared under the lock. The stop calls run after it is released,
      // so the synchronized start and init methods are not held up while they run.
      synchronized (this) {
         removeFromAllDataObserver(DataAcquisitionFinder.getDataMonitor());
         m_isStopping = true;

         // With no sender, nothing is cleared, the retransmit handler is left alone, and
         // stopReceiver receives null, so subclasses must accept null there.
         if (getPacketSender() != null) {

            if (Log.isDebug()) Log.debug(this, 40, getServiceName() + " is stopping data streaming");

            retxHandler = getReTxRequestHandler();
            getComponents().setReTxRequestHandler(null);

            packetSender = getPacketSender();

            setPacketSender(null);

            components = getAndClearReceiverComponentsForDelayedStop();
         }
      }

      // Shutdown runs in this order: retransmit handler, then packet sender, then receiver.
      if (retxHandler != null) retxHandler.stop();

      if (packetSender != null) packetSender.stop(true);

      stopReceiver(components);
   }

   protected abstract S getAndClearReceiverComponentsForDelayedStop();

   protected abstract void stopReceiver(S components);

   private void setupAndStartPacketSenderIfNotAlreadyStarted() {

      // The lock comes from getMutex, which is this object unless a subclass overrides it.
      synchronized (getMutex()) {
         if (getPacketSender() == null) {
            try {
               PacketSender<P> packetSender = createPacketSender(m_throttle);
               packetSender.start();
               // The sender is stored only after start returns. A failure leaves the field null,
               // and the next doStart tries again. A null sender is also never reported as fixable
               // by isPossibleToFix.
               setPacketSender(packetSender);
            } catch (IOException e) {
               Log.warning(this, 982, getServiceName() + " could not start the packet sender", e);
            }
         }
      }
   }

    public int getSecondaryQueueSize() {
        int size = 0;
        // The sender is read once into a local, because doStop may set the shared field to null
        // between two reads.
        PacketSender<P> packetSender = getPacketSender();
        if (packetSender != null && packetSender.getSecondaryQueue() != null) {
            size = packetSender.getSecondaryQueue().size();
        }
        return size;
    }

    @Override
   public final PacketSender<P> getPacketSender() {
      return getComponents().getPacketSender();
   }

   protected final void setPacketSender(PacketSender<P> packetSender) {
      getComponents().setPacketSender(packetSender);
   }

   protected final PacketSenderRunningOk<P> getPacketSenderCondition() {
      return m_packetSenderCondition;
   }

   public ReTxRequestHandler getReTxRequestHandler() {
      return getComponents().getReTxRequestHandler();
   }

    /**
     * Unlike isPacketSenderRunningOk, this check leaves the failure timer in PacketSenderRunningOk
     * untouched.
     */
    protected boolean isPacketSenderStarted() {
        PacketSender<P> packetSender = getPacketSender();
        return packetSender != null && packetSender.isRunningOk();
    }

   // called externally to turn streaming back on
   @Override
   public void resumeStreamingAndReTxProcessing() {
      if (getPacketSender() != null) getPacketSender().unpause();
      unpauseReTxRequestHandler();
   }

   @Override
   public void pauseReTxRequestHandler() {
      // Does nothing when there is no handler or streaming is disabled. unpauseReTxRequestHandler
      // follows the same rule.
      if (getReTxRequestHandler() != null && isStreamingEnabled()) {
         getReTxRequestHandler().pause();
      }
   }

   @Override
   public void unpauseReTxRequestHandler() {
      if (getReTxRequestHandler() != null && isStreamingEnabled()) {
         getReTxRequestHandler().unpause();
      }
   }

   private void startReTxRequestHandlerIfNotAlreadyStarted() {

      // Returns early until initAfterSystemStartupComplete has set the flag.
      if (!m_canStartReTxHandler) return;


      if (getReTxRequestHandler() == null) {
         if (Log.isDebug()) Log.debug(this, 70, getServiceName() + " creating ReTxRequest Handler...");

         getComponents().setReTxRequestHandler(createReTxRequestHandler());
      }

      // The second null check covers createReTxRequestHandler returning null. A handler that is
      // already alive is not started again.
      if (getReTxRequestHandler() != null && !getReTxRequestHandler().isAlive()) {
         if (Log.isVerbose()) Log.verbose(this, 71, getServiceName() + " starting ReTxRequest Handler...");

         getReTxRequestHandler().start();
      }

   }

   /**
    * Delegates to the shared sender condition. See PacketSenderRunningOk.isPossibleToFix for the
    * timing rules.
    */
   protected boolean isPossibleToFix() {
      return m_packetSenderCondition.isPossibleToFix();
   }

   /**
    * Sets the failure timeout that isPossibleToFix compares against. The value lives in the
    * components and is 0 until set.
    */
   public void setMaxPacketSenderFailTimeout(long maxPacketSenderFailMs) {
      getComponents().setMaxPacketSenderFailTimeout(maxPacketSenderFailMs);
   }

   @Override
   public final String getConfigName() {
      return getResourceHelper().getName().toString();
   }

   public int getNumPacketsProcessed() {
      PacketSender<P> packetSender = getPacketSender();
      return packetSender == null ? 0 : packetSender.getPacketsSent();
   }

   @Override
   public int getNumPacketsWaitingToBeProcessed() {
      PacketSender<P> packetSender = getPacketSender();
      return packetSender == null ? 0 : packetSender.getNumPacketsWaitingToBeProcessed();
   }

   @Override
   public int getTotalDiscardCount() {
      PacketSender<P> packetSender = getPacketSender();
      return packetSender == null ? 0 : packetSender.getTotalDiscardCount();
   }

   protected String whyNotRunningOk() {
      // Returns the reasons from the most recent evaluation of the rule, wrapped as described in
      // the constructor.
      return m_runningOkRule.whyNotLast();
   }

   @Override
   public final int getPercentQueueFull() {
      PacketSender<P> packetSender = getPacketSender();
      return packetSender == null ? 0 : packetSender.getPercentQueueFull();
   }

    @Override
    public long getSecondaryPacketsSent() {
        PacketSender<P> packetSender = getPacketSender();
        return packetSender == null ? 0 : packetSender.getSecondaryPacketsSent();
    }

    @Override
   public StatusMessages getMessages() {
      return new RunningOkStatusMessages();
   }

   /**
    * Never reports a warning. The error text is null while the running-ok rule holds.
    */
   protected class RunningOkStatusMessages implements StatusMessages {

      @Override
      public String getWarning() {
         return null;
      }


      @Override
      public String getError() {
         return checkIsRunningOK() ? null : whyNotLast();
      }
   }

   protected boolean checkIsRunningOK() {
      return m_runningOkRule.conditionMet();
   }

   public String why() {
      return m_runningOkRule.why();
   }

   public String whyNot() {
      return m_runningOkRule.whyNot();
   }


   /**
    * Reads the helper on every check, so the result follows live configuration changes without a
    * restart.
    */
   static class StreamingEnabled extends AbstractDescriptiveCondition {

      private final StreamingServiceComponents<?> m_components;

      StreamingEnabled(StreamingServiceComponents<?> components) {
         m_components = components;
      }

      @Override
      protected boolean checkCondition() {
         return m_components.getHelper().isEnabled();
      }


      @Override
      public String why() {
         return "enabled";
      }


      @Override
      public String whyNot() {
         return "disabled";
      }
   }

   /**
    * A condition that holds when a sender exists and reports running ok. It also tracks when the
    * current failure began and when a fix was last attempted, and uses both to decide when a retry
    * is due.
    */
   protected static class PacketSenderRunningOk<P extends Packet> extends AbstractDescriptiveCondition {

      private static final String SENDER_NOT_CREATED = "sender not created";
      private volatile Long m_firstPacketSenderFailureTimeMark = null;
      private volatile Long m_lastFixAttemptedTimeMark = null;

      private final StreamingServiceComponents<P> m_components;

      public PacketSenderRunningOk(StreamingServiceComponents<P> components) {
         m_components = components;
      }

      /**
       * The failure mark is set only on the first failing check after a success or after creation.
       * It is cleared on success, so it measures how long the current failure has lasted.
       */
      @Override
      protected boolean checkCondition() {
         PacketSender<P> packetSender = m_components.getPacketSender();
         boolean isPacketSenderRunningOK = packetSender != null && packetSender.isRunningOk();

         if (isPacketSenderRunningOK) {
            m_firstPacketSenderFailureTimeMark = null;

         } else if (null == m_firstPacketSenderFailureTimeMark) {
            m_firstPacketSenderFailureTimeMark = MonotonicTime.mark();
         }

         return isPacketSenderRunningOK;
      }

      @Override
      public String why() {
         PacketSender<P> sender = m_components.getPacketSender();
         return null == sender ? SENDER_NOT_CREATED : sender.why();
      }

      @Override
      public String whyNot() {
         PacketSender<P> sender = m_components.getPacketSender();
         return null == sender ? SENDER_NOT_CREATED : sender.whyNot();
      }

      /**
       * Example with a 60000 ms timeout. The failure is first seen at time 0. At 61 s, with no
       * prior attempt, this returns true. If fixAttempted is then called at 61 s, a check at 70 s
       * gives 9 s, which is under 15 s, so it returns false. A check at 77 s returns true and
       * clears the mark.
       */
      boolean isPossibleToFix() {

         // Calling checkCondition here guarantees the failure mark is set before elapsedMillis
         // reads it.
         if (m_components.getPacketSender() != null && !checkCondition()) {

            if (MonotonicTime.elapsedMillis(m_firstPacketSenderFailureTimeMark) > m_components.getMaxPacketSenderFailTimeout()) {

               if (m_lastFixAttemptedTimeMark == null) {
                  m_lastFixAttemptedTimeMark = null;
                  return true;

               } else if (MonotonicTime.elapsedMillis(m_lastFixAttemptedTimeMark) > DELAY_NEXT_FIX_MS) {
                  // Clearing the mark means a caller that never calls fixAttempted gets true again
                  // on the very next check.
                  m_lastFixAttemptedTimeMark = null;
                  return true;
               }
            }
         }

         return false;
      }

      /**
       * Callers call this after acting on a true result from isPossibleToFix, which starts the
       * 15-second wait.
       */
      public void fixAttempted() {
         m_lastFixAttemptedTimeMark = MonotonicTime.mark();
      }
   }  // end of class PacketSenderRunningOk

   /**
    * Holds only when a retransmit handler exists and reports running ok. Its explanations come
    * from the handler, or a fixed text when none exists.
    */
   static class ReTxHandlerRunningOk<P extends Packet> extends AbstractDescriptiveCondition {

      private static final String RE_TX_HANDLER_NOT_CREATED = "ReTxHandler not created";
      private final StreamingServiceComponents<P> m_components;

      public ReTxHandlerRunningOk(StreamingServiceComponents<P> components) {
         m_components = components;
      }

      @Override
      protected boolean checkCondition() {
         ReTxRequestHandler reTxRequestHandler = m_components.getReTxRequestHandler();
         return reTxRequestHandler != null && reTxRequestHandler.isRunningOk();
      }

      @Override
      public String why() {
         ReTxRequestHandler handler = m_components.getReTxRequestHandler();
         return null == handler ? RE_TX_HANDLER_NOT_CREATED : handler.why();
      }

      @Override
      public String whyNot() {

         ReTxRequestHandler handler = m_components.getReTxRequestHandler();
         return null == handler ? RE_TX_HANDLER_NOT_CREATED : handler.whyNot();
      }

   }

   /**
    * Holds only when a retransmit handler exists and says it has started.
    */
   static class ReTxHandlerStarted<P extends Packet> extends AbstractDescriptiveCondition {

      private final StreamingServiceComponents<P> m_components;

      public ReTxHandlerStarted(StreamingServiceComponents<P> components) {
         m_components = components;
      }

      @Override
      protected boolean checkCondition() {
         ReTxRequestHandler retxHandler = m_components.getReTxRequestHandler();
         return retxHandler != null && retxHandler.isStarted();
      }

      @Override
      public String why() {
         return "ReTxHandler started";
      }

      @Override
      public String whyNot() {
         return "ReTxHandler not started";
      }
   }

   /**
    * False when there is no sender. Otherwise it reads the full state of the sender's secondary
    * queue.
    */
   static class SecondaryPacketQueueFull<P extends Packet> extends AbstractDescriptiveCondition {

      private final StreamingServiceComponents<P> m_components;

      public SecondaryPacketQueueFull(StreamingServiceComponents<P> components) {
         m_components = components;
      }

      @Override
      protected boolean checkCondition() {
         PacketSender<P> packetSender = m_components.getPacketSender();
         return packetSender != null && packetSender.getSecondaryQueue().isFull();
      }

      @Override
      public String why() {
         return "secondary queue full";
      }

      @Override
      public String whyNot() {
         return "secondary queue not full";
      }

   }

   /**
    * Holds the mutable pieces the service and its conditions share. The conditions keep a
    * reference to this object rather than to the service, so they always see the current sender
    * and handler.
    */
   public static class StreamingServiceComponents<P extends Packet> {

      private final StreamingResourceHelper m_helper;
      /**
       * These fields are volatile, so condition checks on other threads see a sender or handler
       * set or cleared under the service lock.
       */
      private volatile PacketSender<P> m_packetSender;
      private volatile ReTxRequestHandler m_reTxRequestHandler;
      private volatile long m_maxPacketSenderFailMs;

      public StreamingServiceComponents(StreamingResourceHelper helper) {
         m_helper = helper;
      }

      public StreamingResourceHelper getHelper() {
         return m_helper;
      }

      public final PacketSender<P> getPacketSender() {
         return m_packetSender;
      }

      public void setMaxPacketSenderFailTimeout(long maxPacketSenderFailMs) {
         m_maxPacketSenderFailMs = maxPacketSenderFailMs;
      }

      public long getMaxPacketSenderFailTimeout() {
         return m_maxPacketSenderFailMs;
      }


      public ReTxRequestHandler getReTxRequestHandler() {
         return m_reTxRequestHandler;
      }

      /**
       * Package-private, so only code in this package can replace the sender or handler.
       */
      void setPacketSender(PacketSender<P> packetSender) {
         m_packetSender = packetSender;
      }

      void setReTxRequestHandler(ReTxRequestHandler retxHandler) {
         m_reTxRequestHandler = retxHandler;
      }
   }

   /**
    * Subclasses supply only the receiver condition. The sender condition and the layout of the
    * rule come from here.
    */
   public static abstract class RunningOkFactory<P extends Packet, C extends StreamingServiceComponents<P>> {

      public PacketSenderRunningOk<P> createPacketSenderRunningOk(StreamingServiceComponents<P> components) {
         return new PacketSenderRunningOk<>(components);
      }

      protected abstract DescriptiveCondition createReceiverRunningOkRule(C components);


      /**
       * The overall rule gets two unconditional entries: streaming disabled (the inverted enabled
       * check), and a nested rule. The nested rule's conditional entries are the sender condition,
       * the receiver condition, and a sub-rule over handler not started, handler running ok, and
       * secondary queue full.
       */
      public Rule createRunningOkRule(Rule overallRule,
                                      C components,
                                      DescriptiveCondition senderCondition) {

         overallRule.addUnconditional(new InvertedCondition(new StreamingEnabled(components)));

         Rule rule = new ShortCircuitRule();
         rule.addConditional(senderCondition);
         rule.addConditional(createReceiverRunningOkRule(components));


         Rule retxHandlerNotStartedOrRunningOkOrSecondaryQueueFull = new ShortCircuitRule();
         retxHandlerNotStartedOrRunningOkOrSecondaryQueueFull.addUnconditional(
               new InvertedCondition(new ReTxHandlerStarted<>(components)));        // this first so if false, skip the rest
         retxHandlerNotStartedOrRunningOkOrSecondaryQueueFull.addUnconditional(new ReTxHandlerRunningOk<>(components));
         retxHandlerNotStartedOrRunningOkOrSecondaryQueueFull.addUnconditional(new SecondaryPacketQueueFull<>(components));

         // These casts rely on ShortCircuitRule also being a DescriptiveCondition; otherwise they
         // throw ClassCastException.
         rule.addConditional((DescriptiveCondition) retxHandlerNotStartedOrRunningOkOrSecondaryQueueFull);
         overallRule.addUnconditional((DescriptiveCondition) rule);

         return overallRule;
      }

   }

}  // end of class AbstractStreamingService
