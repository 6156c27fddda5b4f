// Stand-in for the Xray core library (libv2ray AAR, not available from any registry here):
// the library's entry points. Only what XrayEngine uses; it moves no packets.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {
    }

    /** The real core points its asset lookup (geoip.dat, geosite.dat) at envPath; the stand-in loads no assets. */
    public static void initCoreEnv(String envPath, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
