// Stand-in for the libv2ray VPN engine's connection point (the engine is not rebuilt here): the
// loop "runs" once the service callbacks succeed and the link's outbound answers; no traffic is
// forwarded, so the stats stay at zero.
package libv2ray;

public final class V2RayPoint {
    private final V2RayVPNServiceSupportsSet callbacks;
    private volatile boolean running;
    private volatile long linkId;

    V2RayPoint(V2RayVPNServiceSupportsSet callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isRunning() {
        return running;
    }

    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }

    public void runLoop(boolean preferIpv6) throws Exception {
        if (callbacks.prepare() != 0) throw new Exception("prepare failed");
        if (callbacks.setup("") != 0) throw new Exception("setup failed");
        Libv2ray.measureOutboundDelay(linkId);
        running = true;
    }

    /** Times one connection through the running link. */
    public long measureDelay() throws Exception {
        if (!running) throw new Exception("not running");
        return Libv2ray.measureOutboundDelay(linkId);
    }

    public void stopLoop() throws Exception {
        running = false;
    }

    /** Bytes that went through the loop under the tag; nothing goes through this stand-in. */
    public long queryStatsNoTagNoReset(String tag) {
        return 0L;
    }
}
