/* Stand-in for the Bukkit API, not the real one: only what the plugin calls, for the console server stand-in. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static PluginManager pluginManager;

    private Bukkit() {
    }

    public static String getName() {
        return "ConsolaStandIn";
    }

    public static String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Set by the console server stand-in when it starts. */
    public static void setPluginManager(PluginManager manager) {
        pluginManager = manager;
    }
}
