/*
 * Checks the Quartz triggers that SchedulingInfo builds. A days-of-week schedule becomes a cron
 * trigger in UTC, a fixed frequency becomes a simple trigger first due one interval from now, and
 * a days-of-month schedule survives a round trip through a project entry. Fire times are compared
 * as UTC dates from the utc helper. The last test builds a project configuration saved in the
 * temporary folder, writes the schedule into a templated entry, and rebuilds SchedulingInfo from
 * that entry.
 */
package ca.syberia.apollo.server.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.server.configuration.ResourceOwnerFactoryApolloProject;
import ca.syberia.apollo.server.configuration.ResourceRegistryApolloProject;
import ca.syberia.apollo.server.configuration.RootOwnerApolloProject;
import ca.syberia.cfg.ConfigServiceLocator;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.cfg.GlobalConfigServiceImpl;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ResourceLibrary;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.cfg.generate.java.JavaConfigurationGenerator;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.NmxFieldFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * The triggers that QuartzProjectScheduler puts a project on: a weekly schedule runs at the hour
 * and minute (UTC) of the days chosen, a regular interval first one interval from now.
 */
public class SchedulingInfoTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Parses "yyyy-MM-dd HH:mm" in UTC, so expected fire times do not depend on the host's time
     * zone.
     */
    private static Date utc(String time) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    @Test
    public void weeklyScheduleRunsOnTheChosenDaysAtTheTimeInUtc() throws Exception
    {
        // EnumSet iterates in declaration order, so listing Wednesday before Monday still yields
        // MON,WED.
        SchedulingInfo info = new SchedulingInfo(new SpecificTime(13, 30),
            new DaysOfWeek(EnumSet.of(DayOfWeek.WEDNESDAY, DayOfWeek.MONDAY)));
        Trigger trigger = info.createTrigger(NmxFieldFactory.load("apollo_0000/project/library/table/entry#_1"));
        assertTrue(trigger instanceof CronTrigger);
        // Quartz fields in order: second 0, minute 30, hour 13, day of month "?", every month,
        // days of week MON,WED.
        assertEquals("0 30 13 ? * MON,WED", ((CronTrigger) trigger).getCronExpression());
        assertEquals(QuartzProjectScheduler.TRIGGER_GROUP, trigger.getGroup());
        // The start lies before every probed time, so the start time never holds back a fire time.
        trigger.setStartTime(utc("2024-01-01 00:00"));
        // 2024-01-07 is a Sunday
        assertEquals(utc("2024-01-08 13:30"), trigger.getFireTimeAfter(utc("2024-01-07 00:00")));
        // getFireTimeAfter excludes the time given, so from Monday's fire the next one is
        // Wednesday the 10th.
        assertEquals(utc("2024-01-10 13:30"), trigger.getFireTimeAfter(utc("2024-01-08 13:30")));
        // One minute past Wednesday's fire, the next day chosen is Monday the 15th.
        assertEquals(utc("2024-01-15 13:30"), trigger.getFireTimeAfter(utc("2024-01-10 13:31")));
        // With no days chosen, both day fields are "?" and the text keeps its trailing space.
        assertEquals("? * ? ", new DaysOfWeek(EnumSet.noneOf(DayOfWeek.class)).cronDayScheduleExpression());
    }

    @Test
    public void regularIntervalFirstRunsOneIntervalFromNow() throws Exception
    {
        // Taken before the trigger exists, so the start can be bounded from both sides.
        long before = System.currentTimeMillis();
        Trigger trigger = new SchedulingInfo(new SpecificFrequency(900)).createTrigger(NmxFieldFactory.load("p"));
        assertTrue(trigger instanceof SimpleTrigger);
        long start = trigger.getStartTime().getTime();
        // 900 s is 900000 ms, so the start falls between before + 900000 and now + 900000.
        assertTrue(start >= before + 900000L && start <= System.currentTimeMillis() + 900000L);
        assertEquals(900000L, ((SimpleTrigger) trigger).getRepeatInterval());
        // After the first run, the next fire is exactly one interval later.
        assertEquals(new Date(start + 900000L), trigger.getFireTimeAfter(new Date(start)));
    }

    /** The data server's configuration, as ConfigServiceApolloProject builds it, saved in the folder. */
    private class Locator extends StoreFixture.Locator implements ConfigServiceLocator
    {
        /**
         * The generator builds the project resource registry, the saver writes apolloProject.ttl
         * into the temporary folder's root, and the primary root owner is a project.
         */
        private final ConfigServiceApollo m_config = new ConfigServiceApollo(getInstrumentId(),
            new JavaConfigurationGenerator(new ResourceOwnerFactoryApolloProject()) {
                public InstrumentResourceRegistry createResourceRegistry() { return new ResourceRegistryApolloProject(); } },
            new DefaultConfigSaver(m_folder.getRoot(), "apolloProject.ttl"), null) {
                protected ResourceOwnerLocal createPrimaryRootOwner() { return RootOwnerApolloProject.createProject(); } };

        Locator()
        {
            // This locator wraps no store.
            super(null);
        }

        public GlobalConfigService getGlobalConfigService()
        {
            // Each call gives a new service over the same m_config.
            return new GlobalConfigServiceImpl(m_config);
        }
    }

    @Test
    public void daysOfMonthScheduleIsReadBackFromTheProjectEntry() throws Exception
    {
        Locator locator = new Locator();
        try
        {
            // init has to run before the resource registry and its project library are read.
            locator.m_config.init();
            TemplatedEntry entry = ((ResourceLibrary) ((ResourceRegistryApolloProject) locator.m_config.getResourceRegistry())
                .getProjectLibrary()).addTemplatedEntry(null);
            // The text "1, 15" with a space must come back as the cron field 1,15.
            new SchedulingInfo(new SpecificTime(13, 30), new DaysOfMonth("1, 15")).copyIntoTemplatedEntry(entry);
            Trigger trigger = new SchedulingInfo(entry).createTrigger(NmxFieldFactory.load("p"));
            assertEquals("0 30 13 1,15 * ?", ((CronTrigger) trigger).getCronExpression());
        }
        finally
        {
            // Runs even when an assertion fails, so the locator's setup never outlives this test.
            locator.restore();
        }
    }
}
