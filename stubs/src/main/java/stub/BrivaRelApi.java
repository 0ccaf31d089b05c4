/*
 * Stand-in for the BrivaRel marketplace API, not the real one: only what the plugin calls, plus the
 * two things a person does on the web pages (making a link code and queueing a library task). It
 * keeps its state in memory, listens on 127.0.0.1 only and prints a line for each request.
 * Usage: java -cp stubs-1.0.jar stub.BrivaRelApi [port, 8080] [folder of jars, the current one]
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BrivaRelApi implements HttpHandler {

    private static final String DOWNLOADS = "/api/connect/descargas/";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Path jars;
    private final PrintStream log;
    /** Link codes made and not used yet. */
    private final Set<String> codes = new HashSet<>();
    /** Linked servers: token → name, and token → tasks waiting for its next sync. */
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, JsonArray> queues = new HashMap<>();
    private int nextId = 1;

    private BrivaRelApi(Path jars, PrintStream log) {
        this.jars = jars;
        this.log = log;
    }

    public static HttpServer start(int port, Path jars, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BrivaRelApi(jars, log));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "."), System.out);
        System.out.println("API de prueba en http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.startsWith("{") ? gson.fromJson(text, JsonObject.class) : new JsonObject();

        if (route.equals("POST /servidores")) {
            String code = "BM-" + randomText(4) + "-" + randomText(4);
            codes.add(code);
            log.println(route + " → " + code);
            reply(ex, 200, code);
        } else if (route.equals("POST /api/connect/vincular")) {
            String code = str(body, "code");
            log.println(route + " " + code + " «" + str(body, "name") + "»");
            if (!codes.remove(code)) {
                reply(ex, 404, json("error", "Código desconocido o ya usado. Genera otro en /servidores."));
                return;
            }
            String newToken = randomText(32);
            names.put(newToken, str(body, "name"));
            queues.put(newToken, new JsonArray());
            reply(ex, 200, json("token", newToken));
        } else if (route.equals("POST /api/connect/sync")) {
            if (!names.containsKey(token)) {
                log.println(route + " → 401");
                reply(ex, 401, "");
                return;
            }
            StringBuilder line = new StringBuilder(route + " «" + names.get(token) + "» " + str(body, "platform")
                    + " " + str(body, "mcVersion") + " plugins:");
            for (JsonElement p : body.getAsJsonArray("plugins")) {
                JsonObject o = p.getAsJsonObject();
                line.append(" ").append(str(o, "name")).append(" ").append(str(o, "version"))
                        .append(" (").append(str(o, "file")).append(")");
            }
            log.println(line);
            for (JsonElement r : body.getAsJsonArray("reports")) log.println("  informe " + r);
            // The download link starts with the host the plugin called, so it matches its api-url.
            JsonArray tasks = queues.put(token, new JsonArray());
            for (JsonElement t : tasks) {
                JsonObject task = t.getAsJsonObject();
                if (!str(task, "action").equals("remove")) {
                    task.addProperty("download", "http://" + ex.getRequestHeaders().getFirst("Host") + DOWNLOADS
                            + str(task, "fileName").replace(" ", "%20"));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("tasks", tasks);
            reply(ex, 200, reply.toString());
        } else if (route.equals("POST /biblioteca")) {
            // Stands for a click on install, update or remove in the library page.
            JsonObject task = new JsonObject();
            task.addProperty("id", String.valueOf(nextId++));
            for (String key : new String[] {"action", "title", "version", "fileName"}) {
                task.addProperty(key, str(body, key));
            }
            for (JsonArray queue : queues.values()) queue.add(task.deepCopy());
            log.println(route + " " + task + " → " + queues.size() + " servidor(es)");
            reply(ex, 200, str(task, "id"));
        } else if (route.startsWith("GET " + DOWNLOADS)) {
            Path file = jars.resolve(route.substring(("GET " + DOWNLOADS).length()));
            int status = !names.containsKey(token) ? 401 : Files.isRegularFile(file) ? 200 : 404;
            log.println(route + " → " + status);
            if (status == 200) {
                reply(ex, 200, Files.readAllBytes(file));
            } else {
                reply(ex, status, "");
            }
        } else {
            log.println(route + " → 404");
            reply(ex, 404, "");
        }
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    private static String json(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        reply(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
