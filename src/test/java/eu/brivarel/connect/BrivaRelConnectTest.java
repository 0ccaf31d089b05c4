/*
 * Drives the plugin end to end by typing console lines into a ConsoleServer loaded from the test
 * classpath, with each test's config.yml and jars kept in a fresh temp folder. Network tests first
 * start a local BrivaRelApi on a free port, make a link code, link, and queue library tasks over
 * HTTP. The console and the API each print into a shared byte buffer. await polls a buffer from a
 * character offset, so a check can be limited to output that came after a given step. After each
 * test, stop disables the plugin and shuts the API down.
 */
package eu.brivarel.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import stub.BrivaRelApi;
import stub.ConsoleServer;

/** Runs the plugin through the console server stand-in and, for network jobs, the API stand-in. */
class BrivaRelConnectTest {

    @TempDir
    Path dir;
    /**
     * run measures this buffer before each command, so earlier output can't satisfy the next
     * check.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * One line per request the API handled; tests wait on it to see what the plugin sent.
     */
    private final ByteArrayOutputStream apiLog = new ByteArrayOutputStream();
    private ConsoleServer server;
    private HttpServer api;
    private String base;

    @AfterEach
    void stop() {
        if (server != null) server.disable();
        if (api != null) api.stop(0);
    }

    /** Loads target/classes the way the console loads a jar, after writing config.yml if given. */
    private void startServer(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(plugins().resolve("BrivaRelConnect"));
            Files.writeString(configFile(), config);
        }
        // Autoflush makes each println reach the buffer at once, where await can see it.
        server = new ConsoleServer(dir.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    private HttpServer startApi() throws IOException {
        // Port 0 lets the system pick a free port; download links serve files from the jars folder
        // under the temp folder.
        return BrivaRelApi.start(0, dir.resolve("jars"), new PrintStream(apiLog, true, StandardCharsets.UTF_8));
    }

    /** Starts the API, then the server pointed at it, and links it with a code made on the API. */
    private void link() throws Exception {
        api = startApi();
        base = "http://127.0.0.1:" + api.getAddress().getPort();
        startServer("api-url: " + base + "\n");
        // post returns a fresh code in the form BM-XXXX-XXXX, and the words after it form the
        // server name.
        run("brivarel vincular " + post("/servidores", "") + " Mi casa", "Vinculado");
        // Waiting for the first sync means linking has finished and the plugin list has reached
        // the API before the test goes on.
        await(apiLog, 0, "POST /api/connect/sync");
    }

    /** Types a console line and waits for the expected text among what it prints. */
    private String run(String line, String expected) {
        int from = console.toString(StandardCharsets.UTF_8).length();
        server.dispatch(line);
        return await(console, from, expected);
    }

    private static String await(ByteArrayOutputStream out, int from, String expected) {
        // Polls every 50 ms for up to 15 seconds, because output may arrive after dispatch
        // returns.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            String text = out.toString(StandardCharsets.UTF_8).substring(from);
            if (text.contains(expected)) return text;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail never returns normally; the return only fits the String result type.
        return fail("No llegó «" + expected + "»:\n" + out.toString(StandardCharsets.UTF_8).substring(from));
    }

    private String post(String path, String body) throws Exception {
        // Uses base, so it works only after link has set it.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private void queue(String action, String fileName) throws Exception {
        // fileName is pasted in unescaped, so it must hold no quotes. Title and version are fixed
        // at Hola and 1.0, which is what the status line later lists.
        post("/biblioteca", "{\"action\":\"" + action + "\",\"fileName\":\"" + fileName
                + "\",\"title\":\"Hola\",\"version\":\"1.0\"}");
    }

    private void serve(String fileName, String content) throws IOException {
        Files.createDirectories(dir.resolve("jars"));
        // writeString replaces any earlier file, so serving the same name again changes what the
        // next download gets.
        Files.writeString(dir.resolve("jars").resolve(fileName), content);
    }

    private Path plugins() {
        return dir.resolve("plugins");
    }

    private Path configFile() {
        return plugins().resolve("BrivaRelConnect/config.yml");
    }

    private Map<String, Object> savedConfig() throws IOException {
        return new Yaml().load(Files.readString(configFile()));
    }

    private static JavaPlugin plugin() {
        // The plugin under test is the only one loaded, so it is first in the list.
        return (JavaPlugin) Bukkit.getPluginManager().getPlugins()[0];
    }

    // ─────────────────────── Sin API ───────────────────────

    @Test
    void enablingWritesConfigAndStatusSaysUnlinked() throws Exception {
        startServer(null);
        // With no config.yml the plugin writes its bundled default, whose api-url is this value.
        assertEquals("https://market.example", savedConfig().get("api-url"));
        assertTrue(run("brivarel", "Estado").contains("sin vincular"));
        assertTrue(run("brivarel status", "Estado").contains("sin vincular"));
    }

    @Test
    void syncWhileUnlinkedAsksToLinkFirst() throws Exception {
        startServer(null);
        run("brivarel sincronizar", "Primero vincula el servidor: /brivarel vincular <código>");
    }

    @Test
    void unlinkSavesAnEmptyToken() throws Exception {
        startServer("token: abc\n");
        run("brivarel desvincular", "Servidor desvinculado");
        assertEquals("", savedConfig().get("token"));
    }

    @Test
    void completionOffersMatchingSubCommandsOnly() throws Exception {
        startServer(null);
        // A trailing Tab asks for completions. SIN matches sincronizar regardless of case, and x
        // matches nothing, so only the newline prints.
        assertEquals("sincronizar\n", run("brivarel SIN\t", "\n"));
        assertEquals("\n", run("brivarel x\t", "\n"));
    }

    @Test
    void unknownSubCommandListsTheCommands() throws Exception {
        startServer(null);
        run("brivarel nada", "Comandos: vincular <código> [nombre] · estado · sincronizar · desvincular");
    }

    @Test
    void linkRefusesMalformedCodesAndShowsUsage() throws Exception {
        startServer(null);
        // The middle group has three characters, where codes made by the API have four.
        run("brivarel vincular BM-ABC-DEFG", "Ese código no es válido");
        run("brivarel vincular", "Uso: /brivarel vincular <código> [nombre]");
        assertEquals("", savedConfig().get("token"));
    }

    // ─────────────────────── Con la API ───────────────────────

    @Test
    void linkSavesTokenAndNameAndSendsThePluginList() throws Exception {
        link();
        assertFalse(savedConfig().get("token").toString().isEmpty());
        assertEquals("Mi casa", savedConfig().get("server-name"));
        // The API gets 1.21.4 here, while Bukkit reports 1.21.4-R0.1-SNAPSHOT.
        await(apiLog, 0, "«Mi casa» ConsolaStandIn 1.21.4 plugins: BrivaRelConnect 1.0");
        // The API drops each code once it is used, and this one was never made.
        run("brivarel vincular BM-AAAA-BBBB", "Código desconocido o ya usado");
    }

    @Test
    void installThenUpdateLandAndAreReported() throws Exception {
        link();
        // The octal escapes give bytes 3 and 4, so the content starts with the zip signature.
        serve("Hola.jar", "PK\3\4 uno");
        queue("install", "Hola.jar");
        run("brivarel sincronizar", "Sincronizado.");
        assertEquals("PK\3\4 uno", Files.readString(plugins().resolve("Hola.jar")));
        await(apiLog, 0, "\"status\":\"INSTALLED\"");

        serve("Hola.jar", "PK\3\4 dos");
        queue("update", "Hola.jar");
        run("brivarel sincronizar", "Sincronizado.");
        // The copy in place stays as it was, and the new jar is staged in plugins/update.
        assertEquals("PK\3\4 uno", Files.readString(plugins().resolve("Hola.jar")));
        assertEquals("PK\3\4 dos", Files.readString(plugins().resolve("update/Hola.jar")));
        // Both tasks carry title Hola and version 1.0, hence the entry appears twice.
        assertTrue(run("brivarel estado", "Pendiente").contains("Pendiente de reinicio: Hola 1.0, Hola 1.0"));
    }

    @Test
    void removeDeletesBothCopiesAndIsReported() throws Exception {
        link();
        Files.createDirectories(plugins().resolve("update"));
        Files.writeString(plugins().resolve("Hola.jar"), "PK\3\4");
        Files.writeString(plugins().resolve("update/Hola.jar"), "PK\3\4");
        queue("remove", "Hola.jar");
        run("brivarel sincronizar", "Sincronizado.");
        assertFalse(Files.exists(plugins().resolve("Hola.jar")));
        assertFalse(Files.exists(plugins().resolve("update/Hola.jar")));
        await(apiLog, 0, "\"status\":\"REMOVED\"");
    }

    @Test
    void refusedTasksAreReportedFailedAndWriteNothing() throws Exception {
        link();
        serve("x.jar", "PK\3\4");
        serve("BrivaRelConnect-1.0.jar", "PK\3\4");
        serve("Texto.jar", "no es un zip");
        // These are a name that climbs out of plugins/, the plugin's own jar, and a download that
        // is not a zip.
        queue("install", "../x.jar");
        queue("update", "BrivaRelConnect-1.0.jar");
        queue("install", "Texto.jar");
        run("brivarel sincronizar", "Sincronizado.");
        String log = await(apiLog, 0, "El archivo descargado no es un .jar válido");
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts the matches:
        // three reports give four pieces.
        assertEquals(3, log.split("\"status\":\"FAILED\"", -1).length - 1);
        // ../x.jar taken against plugins/ would land in the temp folder root.
        assertFalse(Files.exists(dir.resolve("x.jar")));
        assertFalse(Files.exists(plugins().resolve("BrivaRelConnect-1.0.jar")));
        assertFalse(Files.exists(plugins().resolve("Texto.jar")));
    }

    @Test
    void tokenUnknownToTheApiIsCleared() throws Exception {
        link();
        // A second API shares no state with the first, so it does not know the saved token.
        // Setting api-url only in memory points the next sync at it.
        HttpServer fresh = startApi();
        try {
            plugin().getConfig().set("api-url", "http://127.0.0.1:" + fresh.getAddress().getPort());
            run("brivarel sincronizar", "Error: El servidor ya no está vinculado");
            assertEquals("", savedConfig().get("token"));
            run("brivarel estado", "Último error: El servidor ya no está vinculado");
        } finally {
            fresh.stop(0);
        }
    }

    @Test
    void reportsNotDeliveredAreKeptForTheNextSync() throws Exception {
        link();
        serve("Hola.jar", "PK\3\4");
        int closedPort;
        // Binds a free port and closes it at once, so a connection there is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // A 404 reply, then a refused connection: the api-url goes wrong right after the download,
        // so the sync carrying the report fails.
        for (String[] broken : new String[][] {{base + "/x", "Error: HTTP 404"},
                {"http://127.0.0.1:" + closedPort, "Error: ConnectException"}}) {
            queue("install", "Hola.jar");
            // This is the logger the plugin writes to, since getLogger looks it up by the plugin's
            // name.
            Logger logger = Logger.getLogger("BrivaRelConnect");
            Handler breakUrl = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (record.getMessage().startsWith("Instalado")) plugin().getConfig().set("api-url", broken[0]);
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            // Offset taken before the failing sync, so the later await matches only what arrives
            // after it.
            int from = apiLog.toString(StandardCharsets.UTF_8).length();
            logger.addHandler(breakUrl);
            try {
                run("brivarel sincronizar", broken[1]);
            } finally {
                // Removed in finally so the handler can't break the next round.
                logger.removeHandler(breakUrl);
            }
            // No INSTALLED since the offset shows the failed sync did not deliver the report.
            assertFalse(apiLog.toString(StandardCharsets.UTF_8).substring(from).contains("INSTALLED"));
            plugin().getConfig().set("api-url", base);
            run("brivarel sincronizar", "Sincronizado.");
            await(apiLog, from, "\"status\":\"INSTALLED\"");
        }
    }

    @Test
    void scheduledSyncReachesTheApiUnasked() throws Exception {
        api = startApi();
        startServer("api-url: http://127.0.0.1:" + api.getAddress().getPort() + "\ntoken: abc\n");
        // The API never issued abc, so a request reaching it without any command shows the plugin
        // syncs on its own schedule.
        await(apiLog, 0, "POST /api/connect/sync → 401");
    }
}
