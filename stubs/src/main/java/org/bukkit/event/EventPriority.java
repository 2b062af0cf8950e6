// Stand-in for the Minecraft server's handler order: LOWEST is called first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
