package ca.syberia.util;

/**
 * Tells which operating system and Java virtual machine the program runs on.
 */
public class PlatformHelper
{
    private PlatformHelper()
    {
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean isLinux()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }

    /**
     * True on the GNU compiler for Java (GCJ), which runs some things more slowly.
     */
    public static boolean isGcj()
    {
        String vmName = System.getProperty("java.vm.name", "").toLowerCase();
        return vmName.indexOf("gcj") >= 0 || vmName.indexOf("gnu libgcj") >= 0;
    }
}
