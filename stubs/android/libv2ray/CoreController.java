// Stand-in for the Xray core library (libv2ray AAR, not available from any registry here):
// one core instance. It checks the config the way the core's loader would reject it, then
// reports as running through the handler; it moves no packets over the TUN fd.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Throws on a config the core can't load: not JSON, or without inbounds / outbounds. */
    public void startLoop(String configContent, int tunFd) throws Exception {
        if (running) {
            return;
        }
        JSONObject config;
        try {
            config = new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception("failed to load config: " + e.getMessage(), e);
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null || inbounds.length() == 0) {
            throw new Exception("failed to load config: no inbounds");
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("failed to load config: no outbounds");
        }
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "Xray core started: " + inbounds.length() + " inbound(s), "
                + outbounds.length() + " outbound(s), tun fd " + tunFd);
    }

    public void stopLoop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        handler.shutdown();
        handler.onEmitStatus(0, "Xray core stopped");
    }

    public boolean getIsRunning() {
        return running;
    }
}
