// Stand-in for the analytics collection server, written for this project because the real server
// can't be had here. Runs on 127.0.0.1 (free port) and records each batch the SDK uploads.
package fm.backtracks.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionServer implements AutoCloseable {

    public static final class Batch {
        public final String path;
        public final Map<String, String> headers;
        public final String key;
        public final List<JSONObject> events;

        Batch(String path, Map<String, String> headers, String key, List<JSONObject> events) {
            this.path = path;
            this.headers = Collections.unmodifiableMap(headers);
            this.key = key;
            this.events = Collections.unmodifiableList(events);
        }
    }

    private final List<Batch> batches = new ArrayList<>();
    private volatile int maxBodyBytes = Integer.MAX_VALUE;
    private HttpServer server;

    public CollectionServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Batch> batches() {
        synchronized (batches) {
            return new ArrayList<>(batches);
        }
    }

    public List<Batch> awaitBatches(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (batches) {
            for (long left = timeoutMillis; batches.size() < count && left > 0;
                 left = deadline - System.currentTimeMillis()) {
                batches.wait(left);
            }
            return new ArrayList<>(batches);
        }
    }

    public void setMaxBodyBytes(int max) {
        maxBodyBytes = max;
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            if (raw.length > maxBodyBytes) {
                respond(exchange, 413, "{\"error\": \"body too large\"}");
                return;
            }
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((name, values) ->
                    headers.put(name.toLowerCase(Locale.ROOT), values.isEmpty() ? "" : values.get(0)));
            Batch batch;
            try {
                byte[] body = raw;
                if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                    try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                        body = gz.readAllBytes();
                    }
                }
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray data = json.getJSONArray("data");
                List<JSONObject> events = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) events.add(data.getJSONObject(i));
                batch = new Batch(exchange.getRequestURI().getPath(), headers, json.getString("key"), events);
            } catch (JSONException | IOException e) {
                respond(exchange, 400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                return;
            }
            synchronized (batches) {
                batches.add(batch);
                batches.notifyAll();
            }
            respond(exchange, 200, "{\"received\": " + batch.events.size() + "}");
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
