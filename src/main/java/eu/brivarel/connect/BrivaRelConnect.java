/*
 * Links a Bukkit server to a remote marketplace API with a one-time code, then regularly posts its
 * installed plugin list and any queued task reports, and receives install, update or remove tasks
 * in reply. Each task downloads a jar from the API, checks its name, size and ZIP header, and
 * writes it into the plugins folder, or into plugins/update when that name already exists, or
 * deletes it; the outcome is queued as a report for the next sync. The token stored in config is
 * the shared link state: commands set or clear it, sync reads it and clears it on a 401. All
 * network work runs on one worker thread, so link requests, manual syncs and scheduled syncs run
 * one after another.
 */
package eu.brivarel.connect;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BrivaRelConnect
 * ·················
 * Conector servidor ↔ BrivaRel.
 *
 *   1. Se vincula con un código generado en la web.
 *   2. Cada cierto tiempo informa de qué plugins tiene instalados.
 *   3. Si la biblioteca le indica instalar, actualizar o quitar un recurso,
 *      descarga el .jar en plugins/ (o plugins/update/ si ya existía). El
 *      cambio se aplica al reiniciar.
 */
public final class BrivaRelConnect extends JavaPlugin implements TabCompleter {

    /** Nombres de .jar aceptados. */
    private static final Pattern SAFE_JAR = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9 ._()+-]{0,118}\\.jar$");

    /**
     * Codes are upper-cased after trimming before this check, so "bm-ab12-cd34" typed by a user
     * matches, while a group with three characters is rejected before any request is made.
     */
    private static final Pattern LINK_CODE = Pattern.compile("^BM-[A-Z0-9]{4}-[A-Z0-9]{4}$");

    /** Tamaño máximo que aceptaremos descargar. */
    private static final long MAX_DOWNLOAD = 60L * 1024 * 1024;

    private final Gson gson = new Gson();
    /**
     * One client is reused for linking, sync and downloads; the 10 s limit covers connecting only,
     * and each request sets its own overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Reports made by handleTask wait here; each sync drains them into its body, and they are put
     * back when the request fails or the reply is neither 200 nor 401.
     */
    private final ConcurrentLinkedQueue<JsonObject> reports = new ConcurrentLinkedQueue<>();
    /**
     * Holds "title version" entries for the status command; entries are added on each install or
     * update and never removed here.
     */
    private final List<String> pendingRestart = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set for the length of a syncSafe pass; a call that finds it already set returns without
     * syncing.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    private ScheduledExecutorService worker;
    /**
     * Empty means the last sync attempt succeeded; the status and sync commands show it.
     */
    private volatile String lastError = "";
    /**
     * Epoch milliseconds of the last 200 sync reply; 0 means never and hides the elapsed part of
     * the status line.
     */
    private volatile long lastSync = 0L;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so token, api-url and interval have a
        // file to be read from and saved to.
        saveDefaultConfig();

        PluginCommand cmd = getCommand("brivarel");
        // A missing command leaves syncing running but no way to link from the console.
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        // A daemon thread, so a request still in progress does not keep the JVM from exiting.
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BrivaRelConnect");
            t.setDaemon(true);
            return t;
        });

        // Interval in seconds with a floor of 30: a configured 10 gives 30, a missing value gives
        // 60. The first run is 10 s after enable, and with a fixed delay each wait starts when the
        // previous pass ends.
        long interval = Math.max(30, getConfig().getLong("interval", 60));
        worker.scheduleWithFixedDelay(this::syncSafe, 10, interval, TimeUnit.SECONDS);

        // Only a hint; scheduled syncs still run and return at once while the token is empty.
        if (token().isEmpty()) {
            getLogger().info("Servidor sin vincular. Genera un código en " + apiUrl()
                    + "/servidores y escribe: brivarel vincular <código>");
        }
    }

    @Override
    public void onDisable() {
        // Interrupts the running task and drops queued ones, such as a pending link request.
        if (worker != null) worker.shutdownNow();
    }

    // ─────────────────────── Comandos ───────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means status; sub-commands match case-insensitively, with Spanish and
        // English names.
        String sub = args.length == 0 ? "estado" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "vincular", "link" -> {
                if (args.length < 2) {
                    msg(sender, "Uso: /" + label + " vincular <código> [nombre]. "
                            + "Genera el código en " + apiUrl() + "/servidores");
                    return true;
                }
                String code = args[1].trim().toUpperCase(Locale.ROOT);
                if (!LINK_CODE.matcher(code).matches()) {
                    msg(sender, ChatColor.RED + "Ese código no es válido. Tiene la forma BM-XXXX-XXXX.");
                    return true;
                }
                // Every word after the code becomes the name, so "vincular BM-AAAA-BBBB My Server"
                // gives "My Server"; otherwise the saved server-name is reused.
                String name = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : getConfig().getString("server-name", "Mi servidor");
                msg(sender, "Vinculando con BrivaRel…");
                // The request runs on the worker, so it waits behind any sync in progress and
                // replies later from that thread.
                worker.execute(() -> link(sender, code, name));
            }
            case "estado", "status" -> {
                boolean linked = !token().isEmpty();
                // Elapsed time uses integer division: a sync 95 400 ms ago shows "95 s".
                msg(sender, "Estado: " + (linked ? ChatColor.GREEN + "vinculado" : ChatColor.YELLOW + "sin vincular")
                        + ChatColor.RESET
                        + (lastSync > 0 ? " · última sincronización hace "
                        + ((System.currentTimeMillis() - lastSync) / 1000) + " s" : ""));
                if (!lastError.isEmpty()) msg(sender, ChatColor.RED + "Último error: " + lastError);
                if (!pendingRestart.isEmpty()) {
                    msg(sender, ChatColor.YELLOW + "Pendiente de reinicio: "
                            + String.join(", ", pendingRestart));
                }
            }
            case "sincronizar", "sync" -> {
                if (token().isEmpty()) {
                    msg(sender, ChatColor.YELLOW + "Primero vincula el servidor: /" + label + " vincular <código>");
                    return true;
                }
                msg(sender, "Sincronizando…");
                // Runs on the same worker thread as syncSafe, so the message reads lastError only
                // after the pass has finished.
                worker.execute(() -> {
                    syncSafe();
                    msg(sender, lastError.isEmpty() ? ChatColor.GREEN + "Sincronizado."
                            : ChatColor.RED + "Error: " + lastError);
                });
            }
            case "desvincular", "unlink" -> {
                // Only the local token is cleared; the next scheduled sync finds it empty and
                // stops contacting the API.
                getConfig().set("token", "");
                saveConfig();
                msg(sender, "Servidor desvinculado en este lado. "
                        + "Quítalo también en " + apiUrl() + "/servidores");
            }
            default -> msg(sender, "Comandos: vincular <código> [nombre] · estado · sincronizar · desvincular");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix against the lower-cased input, so "SIN"
        // offers "sincronizar"; English aliases are not offered.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String s : List.of("vincular", "estado", "sincronizar", "desvincular")) {
                if (s.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(s);
            }
            return out;
        }
        return List.of();
    }

    private void msg(CommandSender sender, String text) {
        sender.sendMessage(ChatColor.AQUA + "[BrivaRel] " + ChatColor.RESET + text);
    }

    private String apiUrl() {
        String url = getConfig().getString("api-url", "https://market.example");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String token() {
        // Trimmed, so a value of only spaces counts as unlinked.
        return getConfig().getString("token", "").trim();
    }

    // ─────────────────────── Vinculación ───────────────────────

    private void link(CommandSender sender, String code, String name) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("name", name);
            body.addProperty("platform", Bukkit.getName());
            body.addProperty("mcVersion", mcVersion());

            // No bearer token here; the link code in the body is what the API checks.
            HttpResponse<String> res = http.send(post("/api/connect/vincular", body, null),
                    HttpResponse.BodyHandlers.ofString());
            // An empty body gives null and a non-JSON body throws, which ends in the catch below.
            JsonObject json = gson.fromJson(res.body(), JsonObject.class);
            // On failure the server's "error" text is preferred, falling back to the status, e.g.
            // "HTTP 404".
            if (res.statusCode() != 200 || json == null || !json.has("token")) {
                msg(sender, ChatColor.RED + (json != null && json.has("error")
                        ? json.get("error").getAsString()
                        : "No se ha podido vincular (HTTP " + res.statusCode() + ")."));
                return;
            }
            // Token and name are saved before syncing, so the sync right after already
            // authenticates.
            getConfig().set("token", json.get("token").getAsString());
            getConfig().set("server-name", name);
            saveConfig();
            msg(sender, ChatColor.GREEN + "¡Vinculado como «" + name + "»! "
                    + "Ya puedes instalar recursos desde " + apiUrl() + "/biblioteca");
            syncSafe();
        } catch (Exception e) {
            msg(sender, ChatColor.RED + "No se ha podido conectar con BrivaRel: " + e.getMessage());
        }
    }

    /**
     * A null token leaves out the Authorization header, as linking needs; the body is the Gson
     * form of the object.
     */
    private HttpRequest post(String path, JsonObject body, String token) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(apiUrl() + path))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("User-Agent", "BrivaRelConnect/" + getDescription().getVersion())
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b.build();
    }

    // ─────────────────────── Bucle de sincronización ───────────────────────

    /** Si quedan informes por enviar tras una vuelta, se vuelve a sincronizar al momento. */
    private void syncSafe() {
        if (!syncing.compareAndSet(false, true)) return;
        try {
            // A lo sumo 3 vueltas seguidas.
            for (int i = 0; i < 3; i++) {
                // sync returns true only when reports remain after its tasks ran, so an install
                // made in this pass has its report sent in the next iteration instead of a full
                // interval later. Reports still left after the third iteration wait for the next
                // scheduled run.
                if (!sync()) break;
            }
        } catch (Exception e) {
            // Any exception ends the remaining iterations; the message stays until a later 200
            // reply clears it.
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            syncing.set(false);
        }
    }

    private boolean sync() throws IOException, InterruptedException {
        String token = token();
        // Unlinked: no request is made, and false ends the loop in syncSafe.
        if (token.isEmpty()) return false;

        JsonObject body = new JsonObject();
        body.addProperty("platform", Bukkit.getName());
        body.addProperty("mcVersion", mcVersion());
        // The whole plugin list is sent every time, not only changes.
        body.add("plugins", pluginList());
        JsonArray sent = new JsonArray();
        JsonObject r;
        while ((r = reports.poll()) != null) sent.add(r);
        body.add("reports", sent);

        HttpResponse<String> res;
        try {
            res = http.send(post("/api/connect/sync", body, token),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Sin respuesta los informes no han llegado: vuelven a la cola antes de salir.
            for (JsonElement el : sent) reports.add(el.getAsJsonObject());
            throw e;
        }
        // A 401 clears the stored token, so later passes stop at the empty-token check until the
        // server is linked again.
        if (res.statusCode() == 401) {
            lastError = "El servidor ya no está vinculado. Vuelve a vincularlo desde " + apiUrl() + "/servidores";
            getLogger().warning(lastError);
            getConfig().set("token", "");
            saveConfig();
            return false;
        }
        // Returning false ends this pass; the re-queued reports go out with the next scheduled
        // sync.
        if (res.statusCode() != 200) {
            // No reintentar al instante: devolvemos los informes a la cola y salimos.
            for (JsonElement e : sent) reports.add(e.getAsJsonObject());
            lastError = "HTTP " + res.statusCode();
            return false;
        }
        lastError = "";
        lastSync = System.currentTimeMillis();

        JsonObject json = gson.fromJson(res.body(), JsonObject.class);
        // A reply without "tasks" ends the pass even when reports are queued.
        if (json == null || !json.has("tasks")) return false;
        for (JsonElement el : json.getAsJsonArray("tasks")) {
            // Tasks run one by one on this thread, each download waiting up to two minutes, and
            // each task adds at most one report.
            handleTask(el.getAsJsonObject(), token);
        }
        return !reports.isEmpty(); // hay informes acumulados: vamos otra vez
    }

    private void handleTask(JsonObject task, String token) {
        // str turns missing or null fields into "", so a task without fileName fails the name
        // check below and is reported FAILED.
        String id = str(task, "id");
        String action = str(task, "action");
        String title = str(task, "title");
        String version = str(task, "version");
        String fileName = str(task, "fileName");

        try {
            // The name must be a bare jar name: a letter or digit, then up to 118 more allowed
            // characters, then ".jar", with no slashes, so "../x.jar" is refused. Names starting
            // with "brivarelconnect" in any case are refused, so this plugin's own jar is never
            // replaced or deleted.
            if (!SAFE_JAR.matcher(fileName).matches() || fileName.toLowerCase(Locale.ROOT).startsWith("brivarelconnect")) {
                throw new IOException("Nombre de archivo no permitido: " + fileName);
            }
            // The plugins folder is taken as the parent of this plugin's data folder.
            Path plugins = getDataFolder().toPath().getParent();
            Path target = plugins.resolve(fileName).normalize();
            // After normalizing, the target must sit directly inside plugins.
            if (!target.getParent().equals(plugins.normalize())) throw new IOException("Ruta no permitida");

            // An unknown or empty action only logs a warning and sends no report.
            switch (action) {
                case "install", "update" -> {
                    // Nothing is written until the download has passed its URL, size and header
                    // checks.
                    byte[] jar = download(str(task, "download"), token);
                    // Si ya hay un jar con ese nombre, el nuevo va a update/ y se aplica al reiniciar.
                    Path dest = Files.exists(target) ? plugins.resolve("update").resolve(fileName) : target;
                    Files.createDirectories(dest.getParent());
                    // Written to a temp file in the target directory, then moved, so the final
                    // name never holds a partly written jar.
                    Path tmp = Files.createTempFile(dest.getParent(), ".bm-", ".part");
                    Files.write(tmp, jar);
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    pendingRestart.add(title + " " + version);
                    getLogger().info((action.equals("install") ? "Instalado " : "Actualizado ") + title + " "
                            + version + " → " + plugins.relativize(dest) + " (se activa al reiniciar)");
                    report(id, "INSTALLED", version, fileName, "");
                }
                case "remove" -> {
                    // Removes both the live jar and any staged copy in update/; missing files are
                    // not errors, so repeating a remove still reports REMOVED.
                    Files.deleteIfExists(target);
                    Files.deleteIfExists(plugins.resolve("update").resolve(fileName));
                    getLogger().info("Quitado " + title + " (" + fileName + "). Reinicia para descargarlo de memoria.");
                    report(id, "REMOVED", version, fileName, "");
                }
                default -> getLogger().warning("Tarea desconocida: " + action);
            }
        } catch (Exception e) {
            getLogger().warning("No se ha podido " + (action.equals("remove") ? "quitar " : "instalar ")
                    + title + ": " + e.getMessage());
            // Covers name, path, download and file errors; without a message the report uses the
            // exception class name.
            report(id, "FAILED", version, fileName, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private byte[] download(String url, String token) throws IOException, InterruptedException {
        // Solo descargamos desde la propia API, con el token como autorización.
        if (url == null || !url.startsWith(apiUrl() + "/")) {
            throw new IOException("Descarga fuera de BrivaRel");
        }
        // Downloads carry the same bearer token as sync, with a two minute overall timeout.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", "BrivaRelConnect/" + getDescription().getVersion())
                .GET().build();
        // Streamed, so the size can be capped without reading the whole body first.
        HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = res.body()) {
            if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode());
            // Reads at most MAX_DOWNLOAD + 1 bytes: 60 MiB is 62 914 560, so getting 62 914 561
            // bytes proves the file is too large without reading the rest.
            byte[] data = in.readNBytes((int) (MAX_DOWNLOAD + 1));
            if (data.length > MAX_DOWNLOAD) throw new IOException("Archivo demasiado grande");
            // Un .jar empieza por la firma ZIP "PK".
            if (data.length < 4 || data[0] != 'P' || data[1] != 'K') {
                // Files shorter than four bytes are refused too, even if they start with the
                // signature.
                throw new IOException("El archivo descargado no es un .jar válido");
            }
            return data;
        }
    }

    private void report(String id, String status, String version, String fileName, String error) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("status", status);
        r.addProperty("version", version);
        r.addProperty("fileName", fileName);
        // Error text is cut to 280 characters.
        r.addProperty("error", error.length() > 280 ? error.substring(0, 280) : error);
        // Queued only; it goes out with the next sync body.
        reports.add(r);
    }

    /** Plugins instalados y el .jar de cada uno. */
    private JsonArray pluginList() {
        JsonArray arr = new JsonArray();
        // Includes this plugin, so its own jar is listed as well.
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("version", p.getDescription().getVersion());
            o.addProperty("file", jarName(p));
            arr.add(o);
        }
        return arr;
    }

    private static String jarName(Plugin p) {
        try {
            CodeSource src = p.getClass().getProtectionDomain().getCodeSource();
            if (src == null) return "";
            // The location path is URL-encoded, so "My%20Plugin.jar" is decoded to "My
            // Plugin.jar"; a missing code source or any failure gives "".
            String path = URLDecoder.decode(src.getLocation().getPath(), StandardCharsets.UTF_8);
            return new File(path).getName();
        } catch (Exception e) {
            return "";
        }
    }

    /** "1.21.4-R0.1-SNAPSHOT" → "1.21.4" */
    private static String mcVersion() {
        String v = Bukkit.getBukkitVersion();
        int dash = v.indexOf('-');
        // With no dash, or a dash at index 0, the whole string is returned.
        return dash > 0 ? v.substring(0, dash) : v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and a JSON null both give "", which callers treat as absent.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
