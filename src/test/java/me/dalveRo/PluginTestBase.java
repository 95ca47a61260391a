/*
 * Shared fixture for the plug-in tests: each test gets a new server, world, grass block and
 * player. enable writes an optional config and then loads the plug-in from a temporary plugins
 * folder. The helpers fire the events a player's clicks would, read the pouch in hand and the last
 * chat line, and reach the pack server over HTTP. disablePlugin runs after each test and before
 * each re-enable, so no two plug-in instances hold the pack port at once.
 */
package me.dalveRo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubServer;

/**
 * A stand-in server with one world, a grass block and a player in front of it; the plug-in is enabled
 * from plugin.yml as the server would.
 */
abstract class PluginTestBase {
    /**
     * The address the tests expect the pack server to answer on; players get it with a v parameter
     * appended.
     */
    static final String PACK_ADDRESS = "http://localhost:25568/dalvero-pack.zip";

    /**
     * A new temporary folder for each test, so config.yml and the exported pack never carry over
     * between tests.
     */
    @TempDir
    Path pluginsFolder;
    StubServer server;
    JavaPlugin plugin;
    World world;
    Block ground;
    Player player;

    @BeforeEach
    void createServer() {
        server = new StubServer();
        world = new World("world");
        ground = world.getBlockAt(0, 64, 0);
        ground.setType(Material.GRASS_BLOCK);
        // The player stands at z -3.5 and mobs spawn at z 3.5, on either side of the grass block
        // at 0, 64, 0.
        player = new Player("Alex", new Location(world, 0.5, 65.0, -3.5));
    }

    @AfterEach
    void disablePlugin() {
        if (plugin != null) {
            server.disable(plugin);
        }
    }

    /**
     * Disables a running plug-in, writes the given lines as its config.yml and enables it.
     */
    void enable(String... configLines) throws Exception {
        disablePlugin();
        // With no lines nothing is written. The first enable then exports the bundled config, and
        // a later enable keeps whatever file is already there.
        if (configLines.length > 0) {
            Files.createDirectories(dataFolder());
            Files.write(dataFolder().resolve("config.yml"), List.of(configLines));
        }
        // getClass() is the concrete test class, whose loader also sees the plug-in's classes and
        // resources.
        plugin = server.loadPlugin(getClass().getClassLoader(), pluginsFolder.toFile());
    }

    Path dataFolder() {
        return pluginsFolder.resolve("DalveRo");
    }

    NamespacedKey key(String name) {
        // The key is namespaced by the running plug-in, so this works only after enable.
        return new NamespacedKey(plugin, name);
    }

    ItemStack pouch() {
        // The recipe result serves as a fresh empty pouch, so this fails when no recipe is
        // registered.
        return server.getRecipe(key("mob_pouch")).getResult();
    }

    Entity spawn(EntityType type) {
        // Seven blocks in front of the player, standing on top of the grass block.
        return world.spawnEntity(new Location(world, 0.5, 65.0, 3.5), type);
    }

    void rightClick(Entity target) {
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
    }

    /**
     * Right-clicks the target with a new empty pouch in hand.
     */
    Entity captureWithNewPouch(Entity target) {
        player.getInventory().setItemInMainHand(pouch());
        rightClick(target);
        return target;
    }

    void sneakRightClickGround() {
        player.setSneaking(true);
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, ground, EquipmentSlot.HAND));
    }

    ItemStack held() {
        return player.getInventory().getItemInMainHand();
    }

    String lastMessage() {
        List<String> messages = player.getReceivedMessages();
        // Removes each section sign with the character after it, so colour codes do not affect
        // comparisons.
        return messages.get(messages.size() - 1).replaceAll("§.", "");
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static List<String> lore(ItemStack item) {
        return item.getItemMeta().lore().stream().map(PluginTestBase::plain).toList();
    }

    static byte[] bundledPack() throws IOException {
        // The same resource the plug-in exports to its data folder and serves.
        try (InputStream input = PluginTestBase.class.getClassLoader().getResourceAsStream("resourcepack/dalvero-pack.zip")) {
            return input.readAllBytes();
        }
    }

    static int packResponse(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(PACK_ADDRESS).toURL().openConnection();
        connection.setRequestMethod(method);
        // getResponseCode sends the request; while nothing listens on the port it throws
        // ConnectException.
        return connection.getResponseCode();
    }
}
