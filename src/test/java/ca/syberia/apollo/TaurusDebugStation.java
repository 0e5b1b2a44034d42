package ca.syberia.apollo;

import java.io.File;

import stubs.taurus.ArmStandIn;

/**
 * The station started in Taurus debug mode (MissionControl arm=true) against the ARM stand-in,
 * started here from its class; all on free ports (the ARM also on port 80 of a loopback address
 * of its own), with discovery off, in a working directory of its own.
 */
public final class TaurusDebugStation
{
    public final String serial;
    public final String armUrl;
    public final ArmStandIn arm;
    public final StationProcess station;

    private TaurusDebugStation(String serial, String armUrl, ArmStandIn arm, StationProcess station)
    {
        this.serial = serial;
        this.armUrl = armUrl;
        this.arm = arm;
        this.station = station;
    }

    /**
     * Starts both and waits until the station's start page shows the supply voltage read from
     * the ARM's state of health.
     */
    public static TaurusDebugStation start(File dir, String serial, boolean withFonts) throws Exception
    {
        return start(dir, serial, withFonts, StationProcess.freePort());
    }

    /** As start, with the station's web server on the given port. */
    public static TaurusDebugStation start(File dir, String serial, boolean withFonts, int webPort) throws Exception
    {
        StationProcess.prepare(dir, withFonts);
        new File(dir, "media/ide/store").mkdirs();
        // No discovery, so nothing binds its fixed UDP ports.
        StationProcess.write(new File(dir, "config.ttl"),
            "<http://example.org/taurus_" + serial + "/discovery/enableDiscovery> "
            + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#value> \"false\" .\n");
        int armPort = StationProcess.freePort();
        int armHeartbeat = StationProcess.freeUdpPort();
        // The ARM on a loopback address of its own, where it also takes port 80 for the station's
        // data acknowledgements.
        String address = "127.0." + (1 + (int) (Math.random() * 254)) + "." + (1 + (int) (Math.random() * 254));
        String armUrl = "http://" + address + ":" + armPort + "/";
        ArmStandIn arm = new ArmStandIn(new String[] {
            "serialNumber=" + serial, "address=" + address, "port=" + armPort, "dspPort=" + StationProcess.freePort(),
            "heartbeatPort=" + armHeartbeat, "bufferSeconds=30", "station=http://127.0.0.1:" + webPort + "/"});
        arm.start();
        try
        {
            StationProcess station = StationProcess.start(dir, webPort,
                new String[] {"-Dapollo.arm.address=" + address, "-Dapollo.heartbeat.armPort=" + armHeartbeat,
                              "-Dapollo.heartbeat.localPort=" + StationProcess.freeUdpPort(), "-Dapollo.media.ide=media/ide/"},
                new String[] {"arm=true", "serialNumber=" + serial, "port=" + webPort, armUrl})
                .waitForStart("/pages/taurus/statusupdate.jsp", "12.0 V");
            return new TaurusDebugStation(serial, armUrl, arm, station);
        }
        catch (Exception e)
        {
            arm.stop();
            throw e;
        }
    }

    public void stop() throws InterruptedException
    {
        station.stop();
        arm.stop();
    }
}
