// Stand-in for the Paper server API: a player logs in with the address they typed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    private final String hostname;

    /**
     * The hostname is "host:port" as the client typed it.
     */
    public PlayerLoginEvent(Player player, String hostname) {
        super(player);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * The stand-in host has no whitelist or bans, so it allows every login.
     */
    public Result getResult() {
        return Result.ALLOWED;
    }

    /**
     * Whether the login goes on to a join.
     */
    public enum Result {
        ALLOWED
    }
}
