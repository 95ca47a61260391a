// Stand-in for the Paper server: the host that loads a plug-in, lets players join and advances ticks.
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StubServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final Map<NamespacedKey, Recipe> recipes = new HashMap<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private String ip = "";

    /**
     * The new server becomes the one that Bukkit forwards to.
     */
    public StubServer() {
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml through the loader, creates its main class with a data folder named after the
     * plug-in, and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        YamlConfiguration description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("No plugin.yml found");
            }
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        plugin.init(this, description.getString("name"), new File(pluginsFolder, description.getString("name")));
        // Enables the plug-in straight away, while Paper calls the plug-in's onLoad before
        // enabling it.
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void disable(JavaPlugin plugin) {
        pluginManager.disablePlugin(plugin);
        // Tasks are cancelled here because this stub's disablePlugin does not cancel them, while
        // Paper's disablePlugin cancels the plug-in's tasks itself.
        scheduler.cancelTasks(plugin);
    }

    /**
     * Logs the player in with the address they typed, as "host:port", puts them in their world and
     * joins them.
     */
    public void join(Player player, String hostname) {
        pluginManager.callEvent(new PlayerLoginEvent(player, hostname));
        player.spawnAt(player.getLocation(), CreatureSpawnEvent.SpawnReason.CUSTOM);
        player.setOnline(true);
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player);
        player.setOnline(false);
        player.remove();
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // Ticks advance only through this loop, while on Paper they pass on their own, about
            // twenty a second.
            scheduler.tick();
        }
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    /**
     * A key that is already taken keeps its recipe.
     */
    @Override
    public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override
    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers);
    }
}
