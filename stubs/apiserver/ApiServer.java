// Stand-in for the app's API server (https://vpn-api.example/vpn/v1/go): an HTTP server on
// loopback answering from a data file, by default stubs/apiserver/api-data.json. It also opens a
// loopback listener for each online server without an address of its own, and gives its address as
// that server's outbound.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ApiServer {
    public static final File DEFAULT_DATA = new File("stubs/apiserver/api-data.json");

    private final HttpServer server;
    private final JsonObject data;
    private final List<ServerSocket> outbounds = new ArrayList<>();

    private ApiServer(JsonObject data) throws IOException {
        this.data = data;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        JsonArray servers = data.has("servers") ? data.getAsJsonArray("servers") : new JsonArray();
        for (JsonElement element : servers) {
            JsonObject config = element.getAsJsonObject();
            if (config.has("address") || config.has("auto") && config.get("auto").getAsBoolean()) continue;
            ServerSocket outbound = new ServerSocket(0, 50, loopback);
            if (config.has("online") && !config.get("online").getAsBoolean()) {
                // An offline server's address is reserved, then closed: connections to it are refused.
                outbound.close();
            } else {
                outbounds.add(outbound);
                Thread acceptor = new Thread(() -> accept(outbound), "outbound-" + outbound.getLocalPort());
                acceptor.setDaemon(true);
                acceptor.start();
            }
            config.addProperty("address", loopback.getHostAddress() + ":" + outbound.getLocalPort());
        }
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/vpn/v1/go", this::handle);
        server.start();
    }

    /** Starts the server on a free loopback port and points the engine's API setting at it. */
    public static ApiServer start(File dataFile) throws IOException {
        ApiServer api = new ApiServer(JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject());
        System.setProperty("libv2ray.api", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + api.server.getAddress().getPort());
        return api;
    }

    public void stop() {
        System.clearProperty("libv2ray.api");
        server.stop(0);
        for (ServerSocket outbound : outbounds) {
            try {
                outbound.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void accept(ServerSocket outbound) {
        while (!outbound.isClosed()) {
            try (Socket ignored = outbound.accept()) {
                // A connection that is taken is all a delay measurement needs.
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply = answer(request).toString();
        } catch (RuntimeException e) {
            reply = refusal("The request could not be read").toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(JsonObject request) {
        JsonObject session = request.getAsJsonObject("data");
        if (session == null || !session.has("session") || session.get("session").getAsString().isEmpty()) {
            return refusal("A session is required");
        }
        String type = request.has("type") ? request.get("type").getAsString() : "version";
        switch (type) {
            case "version": {
                if (!data.has("version")) return refusal("No version information");
                JsonObject version = data.getAsJsonObject("version").deepCopy();
                int latest = version.remove("version").getAsInt();
                version.addProperty("update", session.get("version").getAsInt() < latest);
                return version;
            }
            case "servers": {
                if (!data.has("servers")) return refusal("No servers are offered");
                JsonArray servers = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("servers")) {
                    JsonObject config = element.getAsJsonObject().deepCopy();
                    config.remove("online");
                    servers.add(config);
                }
                return servers;
            }
            default:
                return refusal("Unknown request type: " + type);
        }
    }

    private static JsonObject refusal(String message) {
        JsonObject status = new JsonObject();
        status.addProperty("status", false);
        status.addProperty("message", message);
        return status;
    }
}
