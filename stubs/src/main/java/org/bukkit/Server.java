// Stand-in for the Paper server API: the running server, implemented by the host in stubhost.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    /**
     * The server-ip setting, empty when the server listens on every address.
     */
    String getIp();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    UnsafeValues getUnsafe();

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    Recipe getRecipe(NamespacedKey key);

    Collection<? extends Player> getOnlinePlayers();
}
