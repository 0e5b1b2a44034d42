package ca.syberia.workstation.webserver;

/**
 * The workstation's local web server, as the rest of the workstation finds it. Its port is a
 * setting: the system property ca.syberia.workstation.webserver.port, or 80 when that is not set.
 */
public final class WebServerLauncher {

    public static final String PORT_PROPERTY = "ca.syberia.workstation.webserver.port";

    private static final int DEFAULT_PORT = 80;

    private WebServerLauncher() {
    }

    /**
     * @return the port the local web server listens on
     */
    public static int getWebServerPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT).intValue();
    }
}
