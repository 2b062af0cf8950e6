// Stand-in for the Minecraft server's event of a player about to teleport.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent {

    public enum TeleportCause {
        /**
         * Only two causes here; Bukkit's also has ENDER_PEARL and others.
         */
        PLUGIN, COMMAND
    }

    private final Player player;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        this.player = player;
        this.cause = cause;
    }

    public Player getPlayer() {
        return player;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
