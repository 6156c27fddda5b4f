// Stand-in for the Xray core library (libv2ray AAR, not available from any registry here):
// the callback interface the core reports through. Only what XrayEngine uses.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long level, String message);
}
