/*
 * Runs each main feature from enable onward. Enabling exports the config and pack and registers
 * the recipe, and an old config is migrated. Capture and release move a mob into and out of the
 * pouch's persistent data, and pouches are kept from taking damage and from being placed. The
 * timed sync refreshes outdated pouches and splits stacks, and a joining player receives the pack
 * request after a delay. Each test starts from the fresh fixture of PluginTestBase and changes the
 * config only through enable's lines.
 */
package me.dalveRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/**
 * One test a job, each through the plug-in as the server enables it.
 */
class JobsTest extends PluginTestBase {

    @Test
    void startExportsFilesRegistersRecipeAndEnablesAgainAfterDisable() throws Exception {
        enable();
        assertTrue(Files.exists(dataFolder().resolve("config.yml")));
        assertArrayEquals(bundledPack(), Files.readAllBytes(dataFolder().resolve("resourcepack/dalvero-pack.zip")));
        assertNotNull(server.getRecipe(key("mob_pouch")));

        // Disabling must release the pack server's port. The GET below is expected to be refused,
        // and the second enable must bind the port again and answer 200.
        server.disable(plugin);
        // Cleared so that enable and the after-each hook do not disable the already disabled
        // plug-in a second time.
        plugin = null;
        assertThrows(ConnectException.class, () -> packResponse("GET"));
        enable();
        assertEquals(200, packResponse("GET"));
    }

    @Test
    void versionOneConfigIsMigratedMergedAndKeepsItsValues() throws Exception {
        // A minimal version-one file: only the old version key and one custom sack name.
        enable("version: 1", "sack:", "  display-name: Own Pouch");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(2, saved.getInt("config-version", 0));
        // Migration leaves no old "version" key behind, while config-version now reads 2.
        assertFalse(saved.contains("version"));
        assertTrue(saved.contains("sack.lore") && saved.contains("crafting.ingredients.L") && saved.contains("messages.blacklisted"));
        // The custom name survives because the merge copies only keys the file lacks.
        assertEquals("Own Pouch", plain(pouch().getItemMeta().displayName()));
    }

    @Test
    void recipeFollowsConfiguredShapeOrShapelessCounts() throws Exception {
        enable();
        ShapedRecipe shaped = (ShapedRecipe) server.getRecipe(key("mob_pouch"));
        // A space marks an empty slot in the shape.
        assertArrayEquals(new String[] {"LSL", "L L", "LLL"}, shaped.getShape());
        assertEquals(Material.STRING, shaped.getIngredientMap().get('S').getType());
        assertEquals(Material.LEATHER, shaped.getIngredientMap().get('L').getType());
        // Only the first lore line is checked; a freshly crafted pouch holds nothing.
        assertEquals(List.of("Contains: Empty"), lore(shaped.getResult()).subList(0, 1));

        // Only crafting.type is given, and the merge fills the rest, so the bundled rows become a
        // shapeless list.
        enable("crafting:", "  type: SHAPELESS");
        ShapelessRecipe shapeless = (ShapelessRecipe) server.getRecipe(key("mob_pouch"));
        // Counted by material, the rows LSL, L L and LLL hold 2 + 2 + 3 = 7 leather and 1 string,
        // with the empty slot left out.
        assertEquals(Map.of(Material.LEATHER, 7L, Material.STRING, 1L), shapeless.getIngredientList().stream()
                .collect(Collectors.groupingBy(ItemStack::getType, Collectors.counting())));
    }

    @Test
    void rightClickCapturesMobIntoPouch() throws Exception {
        enable();
        Entity cow = captureWithNewPouch(spawn(EntityType.COW));
        assertFalse(cow.isInWorld());
        PersistentDataContainer data = held().getItemMeta().getPersistentDataContainer();
        // The pouch stores the entity type as its enum name and the serialized bytes under two
        // keys namespaced by the plug-in.
        assertEquals("COW", data.get(key("stored_entity_type"), PersistentDataType.STRING));
        assertNotNull(data.get(key("stored_entity_data"), PersistentDataType.BYTE_ARRAY));
        assertEquals("Contains: Cow", lore(held()).get(0));
        assertEquals("Captured a Cow!", lastMessage());
    }

    @Test
    void sneakRightClickReleasesMobOnTopOfBlockWithHealthPenalty() throws Exception {
        // A 25 percent penalty and no cooldown, so the same pouch can capture again right after
        // the release.
        enable("settings:", "  release-health-penalty: 25", "  capture-cooldown: 0");
        Entity cow = captureWithNewPouch(spawn(EntityType.COW));
        sneakRightClickGround();
        LivingEntity released = (LivingEntity) world.getEntities().get(0);
        assertEquals(cow.getUniqueId(), released.getUniqueId());
        Location at = released.getLocation();
        // The mob is released on top of the clicked block: the block at y 64 gives y 65, centred
        // at 0.5 on x and z.
        assertEquals(List.of(0.5, 65.0, 0.5), List.of(at.getX(), at.getY(), at.getZ()));
        // A cow's full 10 health minus 25 percent gives 7.5.
        assertEquals(7.5, released.getHealth());
        assertEquals("Contains: Empty", lore(held()).get(0));
        // Release removes the stored type key, not just the lore.
        assertNull(held().getItemMeta().getPersistentDataContainer().get(key("stored_entity_type"), PersistentDataType.STRING));
        // An air click arrives already cancelled and still releases.
        player.setSneaking(false);
        // Sneaking is off, so this right-click captures the cow again instead of releasing it.
        rightClick(released);
        assertEquals("Contains: Cow", lore(held()).get(0));
        player.setSneaking(true);
        // No clicked block is passed, yet the pouch empties and the same cow comes back.
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null, EquipmentSlot.HAND));
        assertEquals("Contains: Empty", lore(held()).get(0));
        assertEquals(cow.getUniqueId(), world.getEntities().get(0).getUniqueId());
    }

    @Test
    void pouchesTakeNoDamageAndAreNotPlaced() throws Exception {
        enable();
        ItemStack leather = new ItemStack(Material.LEATHER);
        // The results follow the order of the four events: damage to a pouch and placing a pouch
        // are cancelled, while plain leather is left alone.
        assertEquals(List.of(true, true, false, false), List.of(
                cancelled(new PlayerItemDamageEvent(player, pouch())), cancelled(new BlockPlaceEvent(pouch())),
                cancelled(new PlayerItemDamageEvent(player, leather)), cancelled(new BlockPlaceEvent(leather))));
    }

    @Test
    void pouchesInInventoryAndOnCursorAreRefreshedAndSplit() throws Exception {
        enable();
        ItemStack outdated = pouch();
        ItemMeta meta = outdated.getItemMeta();
        meta.displayName(Component.text("Old name"));
        outdated.setItemMeta(meta);
        // An outdated pouch in slot 5; after the join, five ticks let the sync rewrite its name to
        // the configured one.
        player.getInventory().setItem(5, outdated);
        server.join(player, "localhost:25565");
        server.tick(5);
        assertEquals("Mob Pouch", plain(player.getInventory().getItem(5).getItemMeta().displayName()));

        ItemStack stack = pouch();
        stack.setAmount(3);
        // A stack of three on the cursor is split. One stays on the cursor and two go into the
        // inventory, which with the refreshed pouch in slot 5 makes three single pouches there.
        player.setItemOnCursor(stack);
        server.tick(15);
        assertEquals(1, player.getItemOnCursor().getAmount());
        assertEquals(3, Arrays.stream(player.getInventory().getContents())
                .filter(Objects::nonNull).filter(item -> item.isSimilar(pouch())).count());
    }

    @Test
    void joiningPlayerIsSentThePackServedOverHttp() throws Exception {
        enable();
        server.join(player, "localhost:25565");
        // Nothing is sent after 39 ticks and the request arrives on the 40th, so the delay after
        // join is 40 ticks.
        server.tick(39);
        assertNull(player.getResourcePackRequest());
        server.tick(1);
        // The hash is the hex SHA-1 of the bundled zip. It is also appended as the v parameter, so
        // a changed pack gets a new address.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bundledPack()));
        ResourcePackInfo pack = player.getResourcePackRequest().packs().get(0);
        assertEquals(PACK_ADDRESS + "?v=" + sha1, pack.uri().toString());
        assertEquals(sha1, pack.hash());
        // Opening the sent address downloads the same bytes as the bundled pack.
        assertArrayEquals(bundledPack(), pack.uri().toURL().openStream().readAllBytes());
    }

    /**
     * Passes the event through all registered listeners, then reports whether any of them
     * cancelled it.
     */
    private <E extends Event & Cancellable> boolean cancelled(E event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
