package ca.syberia.workstation.webserver;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.workstation.MissionControlWorkstation;

/**
 * Starts the workstation (MissionControlWorkstation), whose web server listens on the port of the
 * port= argument (default 80); APOLLO_LOCATION names the directory of its config/ and logs/.
 */
public final class WebServerLauncher {

    private WebServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        new MissionControlWorkstation().startup(args);
    }

    /**
     * @return the port the local web server listens on
     */
    public static int getWebServerPort() {
        return ApolloServiceLocator.getServiceLocator().getWebPortNumber();
    }
}
