// Stand-in for the Minecraft server's plug-in type.
package org.bukkit.plugin;

public interface Plugin {
}
