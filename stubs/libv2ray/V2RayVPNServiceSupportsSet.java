// Stand-in for the libv2ray VPN engine's service callbacks (the engine is not rebuilt here).
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long code, String message);

    long prepare();

    long setup(String vpnInterfaceAddressConfigMsg);

    long shutdown();

    boolean protect(long fd);
}
