/* Stand-in for the Bukkit API, not the real one: a command from plugin.yml, run by the console server stand-in. */
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {

    // Until the plugin sets one, the owning plugin runs the command and nothing completes it.
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(CommandExecutor owner) {
        executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
