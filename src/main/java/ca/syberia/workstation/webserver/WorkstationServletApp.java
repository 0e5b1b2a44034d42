/*
 * Adds the workstation's retrieval and availability servlets to the core servlet setup.
 * addServlets first lets the superclass register its own servlets and pages, then maps seven more
 * through a helper that names each servlet after its class.
 */
package ca.syberia.workstation.webserver;

import ca.syberia.apollo.core.ApolloServletApp;
import ca.syberia.apollo.retrieval.store.availability.AvailableTimesServlet;
import ca.syberia.apollo.retrieval.store.availability.DataAvailabilitySummaryServlet;
import ca.syberia.apollo.retrieval.store.availability.OverallAvailableTimeServlet;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AvailablePositionsServlet;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.BandOldestLivePacketTimeServlet;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.LiveNpRetrievalServlet;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.RetrievalMarkServlet;

import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * The workstation's web services: the core's servlets and pages, and the retrieval servlets that
 * the core has no twin of, each at the path of its own constant.
 */
public class WorkstationServletApp extends ApolloServletApp
{
    @Override
    protected void addServlets(ServletHttpContext servletContext) throws Exception
    {
        // The core's servlets are registered before any of the workstation's own ones.
        super.addServlets(servletContext);
        addServlet(servletContext, AvailableTimesServlet.BASE_URI + "/*", AvailableTimesServlet.class);
        addServlet(servletContext, OverallAvailableTimeServlet.BASE_URI + "/*", OverallAvailableTimeServlet.class);
        addServlet(servletContext, DataAvailabilitySummaryServlet.BASE_URI + "/*", DataAvailabilitySummaryServlet.class);
        addServlet(servletContext, AvailablePositionsServlet.BASE_URI + "/*", AvailablePositionsServlet.class);
        addServlet(servletContext, BandOldestLivePacketTimeServlet.BASE_URI + "/*", BandOldestLivePacketTimeServlet.class);
        // Only "*" is appended to PATH here, so whether this becomes a prefix mapping depends on
        // how PATH ends.
        addServlet(servletContext, LiveNpRetrievalServlet.PATH + "*", LiveNpRetrievalServlet.class);
        addServlet(servletContext, RetrievalMarkServlet.BASE_URI + "/*", RetrievalMarkServlet.class);
    }

    private static void addServlet(ServletHttpContext servletContext, String pathSpec, Class<?> servlet) throws Exception
    {
        // The simple class name becomes the servlet's name in the context, and the fully qualified
        // name is what the context loads and instantiates.
        servletContext.addServlet(servlet.getSimpleName(), pathSpec, servlet.getName());
    }
}
