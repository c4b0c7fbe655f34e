// Stand-in for the libv2ray VPN engine (the engine is not rebuilt here). req and getServers POST
// to the API; the system property "libv2ray.api" (for example http://127.0.0.1:8080) replaces the
// URL's scheme and host, so that runs reach the API stand-in on this machine. The delays are real
// TCP connections to the outbound address the servers reply gave each link.
package libv2ray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Libv2ray {
    private static final Map<Long, InetSocketAddress> outbounds = new ConcurrentHashMap<>();

    public static String req(String url, String json) throws Exception {
        URL target = new URL(url);
        String api = System.getProperty("libv2ray.api");
        if (api != null) target = new URL(api + target.getFile());
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + target);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Like req; also keeps each listed server's link with its outbound address ("host:port"). */
    public static String getServers(String url, String json) throws Exception {
        String reply = req(url, json);
        JsonElement servers = JsonParser.parseString(reply);
        if (servers.isJsonArray()) {
            for (JsonElement element : servers.getAsJsonArray()) {
                JsonObject server = element.getAsJsonObject();
                if (!server.has("address")) continue;
                String address = server.get("address").getAsString();
                int colon = address.lastIndexOf(':');
                outbounds.put(server.get("link").getAsLong(),
                        new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            }
        }
        return reply;
    }

    /** Milliseconds (rounded up) that one TCP connection to the link's outbound takes. */
    public static long measureOutboundDelay(long link) throws Exception {
        InetSocketAddress address = outbounds.get(link);
        if (address == null) throw new Exception("unknown link " + link);
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(address, 3000);
        }
        return (System.nanoTime() - start + 999_999L) / 1_000_000L;
    }

    /** The engine reads its geo files; here it only lists the assets through the callback. */
    public static void initFiles(String apkPath, String filesDir, InitFilesInterface callbacks) {
        callbacks.listAssets("");
    }

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet callbacks, boolean adns) {
        return new V2RayPoint(callbacks);
    }
}
