/*
 * Reports whether all critical services are running by passing each query to the service watchdog.
 * The static delegate can be replaced with set, which changes what get returns.
 */
package ca.syberia.apollo.core.conditions;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.criticalservice.ServiceWatchdog;
import ca.syberia.util.criticalservice.ServiceWatchdogLocator;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

public class AllCriticalServicesRunningOk extends AbstractDescriptiveCondition {
   private static DescriptiveCondition s_delegate = new AllCriticalServicesRunningOk();
   
   public static DescriptiveCondition get() {
      return s_delegate;
   }
   
   public static void set(DescriptiveCondition condition) {
      s_delegate = condition;
   }

   private ServiceWatchdog getServiceWatchdog() {
      // The watchdog is looked up again on each call; the cast throws ClassCastException if the
      // global locator is not a ServiceWatchdogLocator.
      ServiceWatchdogLocator serviceLocator = (ServiceWatchdogLocator)GlobalServiceLocator.getServiceLocator();
      return serviceLocator.getServiceWatchdog();
   }

   protected boolean checkCondition() {
      return getServiceWatchdog().conditionMet();
   }
   
   public String why() {
      return getServiceWatchdog().why();
   }

   public String whyNot() {
      return getServiceWatchdog().whyNot();
   }
}
