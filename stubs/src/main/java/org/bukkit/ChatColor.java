/* Stand-in for the Bukkit API, not the real one: the colours the plugin uses, as "§" and a code. */
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GREEN('a'), RED('c'), RESET('r'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
