/*
 * Shared part of streaming factories. It builds stream throttles through the throttle factory held
 * by the global service locator, and falls back to the do-nothing throttle when that factory is
 * null. It also builds configuration observers that make a streaming service reload its
 * configuration.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottleFactory;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottlePrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottleResourceHelper;
import ca.syberia.apollo.core.acq.streaming.udp.StreamingFactory;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;

public abstract class AbstractStreamingFactory implements StreamingFactory {

   @Override
   public final StreamThrottle createStreamThrottle(ThrottleResourceHelper helper) {
      // The cast assumes the global service locator is an AcquisitionLocator; any other locator
      // makes this throw ClassCastException.
      StreamThrottleFactory factory = ((AcquisitionLocator)GlobalServiceLocator.getServiceLocator()).getThrottleFactory();
      if (factory != null) return factory.createStreamThrottle(helper);
      return ThrottlePrioritizedPacketStreamer.DO_NOTHING_THROTTLE;
   }

   @Override
   public final ResourceValueObserver createConfigurationObserver(final DataStreamingService service) {
      return new ResourceValueObserver() {

         @Override
         public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue) {
            // The changed resource and its old and new values are ignored, so every change causes
            // a full reload.
            service.updateConfiguration();
         }
      };
   }
}
