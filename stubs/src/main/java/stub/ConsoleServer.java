/*
 * Stand-in for a Minecraft server, not a real one: started in a server folder, it loads every
 * plugins/*.jar that holds a plugin.yml, enables it, then runs console lines as commands with the
 * console as sender. A line ending in a Tab prints completions; "stop" or the end of input disables
 * the plugins and exits.
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {

    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    // Messages print without their § colour codes.
    private final CommandSender console;

    public ConsoleServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = message -> out.println(message.replaceAll("§.", ""));
        Bukkit.setPluginManager(() -> plugins.toArray(new Plugin[0]));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.strip().replaceFirst("^/", "").equals("stop")) {
            server.dispatch(line);
        }
        server.disable();
    }

    /** Loads the plugin whose plugin.yml the loader holds, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) return;
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        for (Object command : ((Map<String, Object>) desc.getOrDefault("commands", Map.of())).keySet()) {
            own.put(command.toString(), new PluginCommand(plugin));
        }
        commands.putAll(own);
        plugin.init(new PluginDescriptionFile(name, String.valueOf(desc.get("version"))),
                new File(folder, "plugins/" + name), own);
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Runs one console line: "<command> [args…]", with or without a leading "/". */
    public void dispatch(String line) {
        boolean tab = line.endsWith("\t");
        // Completing keeps a trailing space, so "brivarel \t" completes an empty argument.
        String text = line.replace("\t", "").stripLeading().replaceFirst("^/", "");
        if (!tab) text = text.stripTrailing();
        if (text.isEmpty()) return;
        String[] words = text.split(" +", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            out.println("Comando desconocido: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            out.println(String.join(" ", command.tabComplete(console, words[0], args)));
        } else {
            command.execute(console, words[0], args);
        }
    }

    public void disable() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }
}
