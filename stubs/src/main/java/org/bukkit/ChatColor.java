// Stand-in for the Minecraft server's chat colours: each prints as its colour code.
package org.bukkit;

public enum ChatColor {
    /**
     * Only six of the colours Bukkit's ChatColor defines.
     */
    BLUE('9'), GREEN('a'), WHITE('f'), RED('c'), BOLD('l'), GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
