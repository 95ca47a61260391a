// Stand-in for the Paper server: one player's session on a server with the built plug-in jar installed.
package stubhost;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.kyori.adventure.resource.ResourcePackInfo;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExampleRun {
    private static int chatLinesShown;

    private ExampleRun() {
    }

    /**
     * Arguments: the plug-in jar, and the folder that takes the server's plugins folder.
     */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        World world = new World("world");
        Block ground = world.getBlockAt(0, 64, 0);
        ground.setType(Material.GRASS_BLOCK);
        Player player = new Player("Alex", new Location(world, 0.5, 65.0, -3.5));

        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                ExampleRun.class.getClassLoader())) {
            JavaPlugin plugin = server.loadPlugin(loader, new File(args[1], "plugins"));
            server.join(player, "localhost:25565");
            // Time passes only in this call, and no later step advances ticks, so tasks scheduled
            // afterwards never run.
            server.tick(40);
            System.out.println("Joined as localhost:25565, 40 ticks passed.");

            ResourcePackInfo pack = player.getResourcePackRequest().packs().get(0);
            System.out.println("Pack URL sent: " + pack.uri());
            System.out.println("Pack hash sent: " + pack.hash());
            try (InputStream download = URI.create(pack.uri().toString()).toURL().openStream()) {
                byte[] bytes = download.readAllBytes();
                System.out.println("Downloaded " + bytes.length + " bytes, SHA-1 "
                        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)));
            }

            player.getInventory().setItemInMainHand(server.getRecipe(new NamespacedKey(plugin, "mob_pouch")).getResult());
            show(player, "Got the recipe's result");

            Entity cow = world.spawnEntity(new Location(world, 0.5, 65.0, 3.5), EntityType.COW);
            // The interaction reaches the plug-in only as this event called by hand, for the main
            // hand, while Paper builds such events from the player's actions.
            server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, cow, EquipmentSlot.HAND));
            show(player, "Right-clicked the cow " + cow.getUniqueId());
            System.out.println("  cow in world: " + cow.isInWorld());

            player.setSneaking(true);
            server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, ground,
                    EquipmentSlot.HAND));
            show(player, "Sneak-right-clicked the block at " + ground.getLocation());
            for (Entity entity : world.getEntities()) {
                System.out.println("  in world: " + entity.getType() + " " + entity.getUniqueId() + " at " + entity.getLocation());
            }

            // No quit is called first, so the plug-in gets no PlayerQuitEvent, while a stopping
            // Paper server kicks players before disabling plug-ins.
            server.disable(plugin);
        }
        try (ServerSocket socket = new ServerSocket(25568)) {
            System.out.println("Plug-in disabled; port " + socket.getLocalPort() + " is free again.");
        }
    }

    private static void show(Player player, String step) {
        System.out.println(step + ":");
        for (String line : player.getReceivedMessages().subList(chatLinesShown, player.getReceivedMessages().size())) {
            System.out.println("  chat: " + line.replaceAll("§.", ""));
            chatLinesShown++;
        }
        ItemMeta pouch = player.getInventory().getItemInMainHand().getItemMeta();
        System.out.println("  pouch name: " + plain(pouch.displayName()));
        pouch.lore().forEach(line -> System.out.println("  pouch lore: " + plain(line)));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
