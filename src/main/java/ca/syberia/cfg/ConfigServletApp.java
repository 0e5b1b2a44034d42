package ca.syberia.cfg;

import ca.syberia.web.JettyServletApp;

import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * Framework application that runs the configuration handler.
 * 
 */
public class ConfigServletApp extends JettyServletApp {

    /**
     * Registers each of the servlets to the the server.
     * 
     * @param context
     *            the context the servlets are added to
     * @throws Exception
     *             if anything goes wrong
     */

    protected void addServlets(ServletHttpContext context) throws Exception {
        // Servlet classes are named as strings, so renaming one shows up at run time, not at
        // compile time. The patterns use exact, prefix and extension mapping, and the exact paths
        // take precedence.
        context
                .addServlet("KeyServlet", "/key",
                        "ca.syberia.web.security.SharedKeyServlet");
        context.addServlet("ConfigServlet", "/config/*",
                "ca.syberia.cfg.ConfigServlet");
        context
                .addServlet("ActionServlet", "*.page",
                        "ca.syberia.web.ActionServlet");
        context.addServlet("ca.syberia.pages.common.genericConfig_jsp",
                "/pages/common/genericConfig.jsp", "ca.syberia.pages.common.genericConfig_jsp");
    }
}
