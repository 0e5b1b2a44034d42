package ca.syberia.acq;

import ca.syberia.util.Log;
import ca.syberia.util.Stoppable;

/**
 * Wrapper around watchdog c functions that provides watchdog initialization and
 * cleanup.
 */
public class Watchdog implements Runnable {

    /**
     * The low three bits carry the NAQS light state, one bit each: green 0x04, yellow 0x02, red
     * 0x01.
     */
    static public final int WDG_ALARM_NAQS_MASK = 0x07;
    static public final int WDG_ALARM_NAQS_GREEN = 0x04;
    static public final int WDG_ALARM_NAQS_YELLOW = 0x02;
    static public final int WDG_ALARM_NAQS_RED = 0x01;

    static public final int WDG_ALARM_CIDA_MASK = 0x3f;
    /**
     * Each light value keeps its NAQS bit, so masking with WDG_ALARM_NAQS_MASK recovers it: green
     * 0x14, yellow 0x24, red 0x39. All fit within WDG_ALARM_CIDA_MASK 0x3f.
     */
    static public final int WDG_ALARM_GREEN_LIGHT = 0x10 | WDG_ALARM_NAQS_GREEN;
    static public final int WDG_ALARM_YELLOW_LIGHT = 0x20 | WDG_ALARM_NAQS_YELLOW;
    static public final int WDG_ALARM_RED_LIGHT = 0x38 | WDG_ALARM_NAQS_RED;
    /**
     * This covers the three event bits below: 0x08 | 0x10 | 0x20 = 0x38.
     */
    static public final int WDG_ALARM_EVENT_MASK = 0x38;

    static public final int WDG_ALARM_EVENT_RED = 0x08;
    static public final int WDG_ALARM_EVENT_YELLOW = 0x10;
    static public final int WDG_ALARM_EVENT_SOUND = 0x20;

    private static Watchdog singleton = null;

    /**
     * Loads the <code>nmxqjni</code> library that provides access to the c
     * functions.
     */
    static {
        // Runs before any native method can be called. If the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("nmxqjni");
    }

    /**
     * Integer that tells whether the watchdog device is open
     * 
     * <ul>
     * <li>0 means the device is closed.</li>
     * <li>any other value means the device is open</li>
     * </ul>
     */
    private int hwdg;

    /**
     * Private constructor, use singleton pattern for instantiation
     */
    private Watchdog() {
        // The singleton opens the device once, when first requested.
        open();
    }

    /**
     * Get the watchdog singleton
     */
    public static Watchdog getWatchdog() {
        if (singleton == null) {
            singleton = new Watchdog();
        }

        return singleton;
    }

    /**
     * Closes connections to the hardware device.
     */
    public void finalize() {
        close();
    }

    /**
     * Returns whether the watchdog device has been successfully opened
     * 
     * @return <code>true</code> if the device has been opened, else
     *         <code>false</code>
     */
    public boolean isOpen() {
        return hwdg != 0;
    }

    /**
     * Implementation of watchdog opening, which uses native C code to open the
     * watchdog device.
     */
    private native void open();

    /**
     * Implementation of watchdog closing, which uses native C code to close the
     * watchdog device.
     */
    private native void close();

    /**
     * Implementation of the watchdog hit, which uses the native C code to hit
     * the watchdog device.
     * <p>
     * Note: A compiled executable that uses this method must be able to locate
     * the <code>nmxqjni</code> library.
     * </p>
     */
    public native void hitWatchdog();

    public native int sendAlarm(int alarm, int param);

    private native boolean monitorKillEvent();

    private Stoppable app = null;
    private Thread shutdownMonitor = null;

    /**
     * Starts the shutdown monitor. This method starts a thread that waits for a
     * kill signal by blocking until it occurs.
     */
    public void startShutdownMonitor() {
        startShutdownMonitor(null);
    }

    /**
     * Starts the shutdown monitor. This method starts a thread that waits for a
     * kill signal by blocking until it occurs.
     * 
     * @param stoppable
     *            the class that should be stopped when the shutdown event
     *            occurs. This parameter is optional and can be null
     */
    synchronized public void startShutdownMonitor(Stoppable stoppable) {
        app = stoppable;

        // A second call while the monitor is still blocked only swaps the Stoppable and does not
        // start another thread.
        if (shutdownMonitor == null || shutdownMonitor.isAlive() == false) {
            shutdownMonitor = new Thread(this);
            // Daemon, so a monitor blocked in native code does not keep the JVM from exiting.
            shutdownMonitor.setDaemon(true);
            shutdownMonitor.start();
        }

    }

    /**
     * Invoked when the shutdown event happens. This method is synchronized so
     * that only one thread stops the application and exits if there is ever
     * more than one thread running.
     */
    synchronized private void shutdown() {
        Log.warning(this, 1, "Received shutdown message");

        /*
         * Call app.stop(), if we have been given an app
         */
        if (app != null) {
            app.stop();
        }

        // Exits with status 0 only after stop() has returned.
        System.exit(0);

    }

    public void run() {
        /*
         * Block until we get notified
         */
        if (monitorKillEvent()) {
            shutdown();
        }
        // Cleared so a later startShutdownMonitor starts a fresh thread. When monitorKillEvent
        // returns false, no shutdown happens.
        shutdownMonitor = null;
    }
}
