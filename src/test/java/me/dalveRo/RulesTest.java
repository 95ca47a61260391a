/*
 * Checks the rules the jobs rest on: the order in which captures are refused, the exceptions to
 * those refusals, and a release that fails on unreadable bytes. It also covers recipe padding and
 * rejection, the warning on the migration fallback, and the pack server's refusals and switch-off.
 * Most tests fire events through PluginTestBase and compare the last chat line with colour codes
 * removed.
 */
package me.dalveRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest extends PluginTestBase {

    @Test
    void captureDenyRulesApplyInOrder() throws Exception {
        // The cow is blacklisted, the pig is left off the whitelist, and vehicles, hostile and
        // passive mobs are refused. Bosses stay refused through the merged default.
        enable("blacklist:", "  enabled: true", "  entities: [COW]",
                "whitelist:", "  enabled: true", "  entities: [COW, WITHER, MINECART, ZOMBIE, SHEEP]",
                "settings:", "  allow-vehicles: false", "  allow-hostile: false", "  allow-passive: false");
        Player other = new Player("Sam", new Location(world, 0.5, 65.0, 3.5));
        // Each target also breaks a later rule, so the message shows which rule came first.
        assertEquals("Players cannot be captured.", denial(other));
        assertEquals("Only mobs and vehicles can be captured.", denial(spawn(EntityType.ARROW)));
        // The wither is whitelisted, so its denial comes from the boss rule, which runs before the
        // list checks.
        assertEquals("Bosses cannot be captured.", denial(spawn(EntityType.WITHER)));
        // The cow is on both lists, and the blacklist answers because it is checked before the
        // whitelist.
        assertEquals("This mob cannot be captured.", denial(spawn(EntityType.COW)));
        // The pig is on no list, so only the whitelist refuses it.
        assertEquals("This mob is not on the capture list.", denial(spawn(EntityType.PIG)));
        assertEquals("Vehicles cannot be captured.", denial(spawn(EntityType.MINECART)));
        assertEquals("Hostile mobs cannot be captured.", denial(spawn(EntityType.ZOMBIE)));
        assertEquals("Passive mobs cannot be captured.", denial(spawn(EntityType.SHEEP)));
    }

    @Test
    void allowedBlacklistedBossIsCapturedButRiderFullPouchAndCooldownDeny() throws Exception {
        // Bosses are allowed while the wither is blacklisted, and the wither is still captured
        // below.
        enable("blacklist:", "  enabled: true", "  entities: [WITHER]", "settings:", "  allow-bosses: true");
        Entity cow = spawn(EntityType.COW);
        // A player riding the cow gives the player message, and the cow stays in the world.
        cow.addPassenger(new Player("Sam", cow.getLocation()));
        assertEquals("Players cannot be captured.", denial(cow));
        assertTrue(cow.isInWorld());

        assertFalse(captureWithNewPouch(spawn(EntityType.WITHER)).isInWorld());
        // The pouch in hand now holds the wither, so clicking the cow reports a full pouch.
        rightClick(spawn(EntityType.COW));
        assertEquals("This pouch already holds a mob.", lastMessage());
        // A fresh pouch removes the full-pouch reason and leaves the cooldown started by the
        // wither capture. The merged default cooldown must therefore be above zero.
        assertEquals("Wait a moment before capturing again.", denial(spawn(EntityType.COW)));
    }

    @Test
    void releaseOfUnreadableDataKeepsThePouchContents() throws Exception {
        enable();
        ItemStack broken = pouch();
        ItemMeta meta = broken.getItemMeta();
        meta.getPersistentDataContainer().set(key("stored_entity_type"), PersistentDataType.STRING, "COW");
        // Three bytes that are not a serialized entity, so the release must fail.
        meta.getPersistentDataContainer().set(key("stored_entity_data"), PersistentDataType.BYTE_ARRAY, new byte[] {1, 2, 3});
        broken.setItemMeta(meta);
        player.getInventory().setItemInMainHand(broken);
        sneakRightClickGround();
        assertEquals("The mob could not be released.", lastMessage());
        // The stored bytes come back unchanged, so a failed release does not lose the mob.
        assertArrayEquals(new byte[] {1, 2, 3}, held().getItemMeta().getPersistentDataContainer()
                .get(key("stored_entity_data"), PersistentDataType.BYTE_ARRAY));
        assertTrue(world.getEntities().isEmpty());
    }

    @Test
    void recipeRowsArePaddedAndBadRecipesLeaveNoneUnderTheKey() throws Exception {
        // X becomes a space and each short row is padded to the widest row's 3 characters, so S
        // becomes "S  ".
        enable("crafting:", "  recipe: [DXD, S]", "  ingredients: {D: DIAMOND, S: STICK}");
        assertArrayEquals(new String[] {"D D", "S  "}, ((ShapedRecipe) server.getRecipe(key("mob_pouch"))).getShape());
        // No recipe in three cases. Q names an unknown material, which lookup drops, while L still
        // resolves because the merge adds the bundled crafting.ingredients.L beside Q. Four rows
        // do not fit the 3x3 grid, and crafting is turned off.
        for (String crafting : List.of("  recipe: [LQ]\n  ingredients: {Q: NO_SUCH_MATERIAL}",
                "  recipe: [L, L, L, L]", "  enabled: false")) {
            enable("crafting:", crafting);
            // The crafting text is the failure message, naming the case that still registered a
            // recipe.
            assertNull(server.getRecipe(key("mob_pouch")), crafting);
        }
    }

    @Test
    void versionWithoutMigrationStepWarnsAndStillGetsTheDefaultMerge() throws Exception {
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                warnings.add(logRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("DalveRo");
        logger.addHandler(handler);
        // The handler is attached only around this enable and removed in finally, so later tests
        // do not add to this list.
        try {
            // Version 0 has no migration step, yet the merge still stamps version 2 and fills the
            // messages.
            enable("config-version: 0");
        } finally {
            logger.removeHandler(handler);
        }
        assertTrue(warnings.contains("No explicit migration registered for config version 0. Falling back to default merge update."));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(2, saved.getInt("config-version", 0));
        assertTrue(saved.contains("messages.capture-success"));
    }

    @Test
    void packServerRefusesNonGetAndSkipsPlayerWithoutUsableHost() throws Exception {
        enable();
        // A DELETE is answered 405, method not allowed.
        assertEquals(405, packResponse("DELETE"));
        server.setIp("0.0.0.0");
        server.join(player, "");
        server.tick(40);
        assertNull(player.getResourcePackRequest());
    }

    @Test
    void ownResourcePackStartsNoServerAndSendsNothing() throws Exception {
        enable("resource-pack:", "  own-resource-pack: true");
        // With its own pack set, no HTTP server is started, so the connection is refused.
        assertThrows(ConnectException.class, () -> packResponse("GET"));
        server.join(player, "localhost:25565");
        server.tick(40);
        assertNull(player.getResourcePackRequest());
    }

    private String denial(Entity target) {
        captureWithNewPouch(target);
        // Each refusal must leave the new pouch empty before its message is read.
        assertTrue(lore(held()).contains("Contains: Empty"));
        return lastMessage();
    }
}
