/*
 * Keeps the sacks held by online players in step with the current config: they are refreshed every
 * 20 ticks and again 5 ticks after each join. For each inventory slot and for the cursor, a sack
 * stack is reduced to one refreshed item, which is written back only when it differs. Each extra
 * item in the stack is replaced by a new empty sack, added to the inventory or dropped at the
 * player's location when it does not fit.
 */
package me.dalveRo.sack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SackVisualSyncService implements Listener {
    private static final long SYNC_INITIAL_DELAY_TICKS = 20L;
    private static final long SYNC_PERIOD_TICKS = 20L;

    private final JavaPlugin plugin;
    private final SackItemService sackItemService;

    private BukkitTask syncTask;

    public SackVisualSyncService(JavaPlugin plugin, SackItemService sackItemService) {
        this.plugin = plugin;
        this.sackItemService = sackItemService;
    }

    public void start() {
        // Cancelling first means a second start never leaves two timers running.
        stop();
        this.syncTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::syncOnlinePlayers,
                SYNC_INITIAL_DELAY_TICKS,
                SYNC_PERIOD_TICKS
        );
    }

    public void stop() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A one-off sync that runs alongside the repeating timer, not in place of it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> syncPlayer(event.getPlayer()), 5L);
    }

    private void syncOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayer(player);
        }
    }

    private void syncPlayer(Player player) {
        syncInventory(player);
        syncCursorItem(player);
    }

    private void syncCursorItem(Player player) {
        ItemStack cursor = player.getItemOnCursor();
        if (!isTrackableItem(cursor) || !sackItemService.isSack(cursor)) {
            return;
        }

        ItemStack singlePouch = cursor.clone();
        int originalAmount = singlePouch.getAmount();
        // Sacks are kept one per stack. For example, a cursor stack of 3 keeps 1 refreshed sack,
        // and the other 2 come back as new empty sacks, not as copies of the stored entity.
        singlePouch.setAmount(1);

        Optional<ItemStack> refreshed = sackItemService.refreshVisual(singlePouch);
        if (refreshed.isEmpty()) {
            return;
        }

        ItemStack updated = refreshed.get();
        // When the stack held more than one sack, the amount differs, so this always writes the
        // single item back.
        if (hasChanged(cursor, updated)) {
            player.setItemOnCursor(updated);
        }

        // For a single sack this is 0, so no extra sacks are made.
        returnExcessPouches(player, originalAmount - 1);
    }

    private void syncInventory(Player player) {
        Inventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        List<ItemStack> excessPouches = new ArrayList<>();

        // contents is a snapshot, so the writes below go through setItem on the live inventory.
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (!isTrackableItem(item) || !sackItemService.isSack(item)) {
                continue;
            }

            ItemStack singlePouch = item.clone();
            int originalAmount = singlePouch.getAmount();
            singlePouch.setAmount(1);

            Optional<ItemStack> refreshed = sackItemService.refreshVisual(singlePouch);
            if (refreshed.isEmpty()) {
                continue;
            }

            ItemStack updated = refreshed.get();
            if (hasChanged(item, updated)) {
                inventory.setItem(slot, updated);
            }

            // Extras are only collected here and added after every slot has been processed.
            for (int count = 1; count < originalAmount; count++) {
                excessPouches.add(sackItemService.createSackItem());
            }
        }

        for (ItemStack excessPouch : excessPouches) {
            // addItem returns whatever did not fit; those items are dropped at the player's
            // location.
            inventory.addItem(excessPouch).values().forEach(leftover ->
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover)
            );
        }
    }

    private void returnExcessPouches(Player player, int amount) {
        for (int count = 0; count < amount; count++) {
            ItemStack excessPouch = sackItemService.createSackItem();
            player.getInventory().addItem(excessPouch).values().forEach(leftover ->
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover)
            );
        }
    }

    private boolean isTrackableItem(ItemStack item) {
        return item != null && item.getType() != Material.AIR;
    }

    /**
     * isSimilar ignores amount, so amount is compared on its own.
     */
    private boolean hasChanged(ItemStack before, ItemStack after) {
        return before.getAmount() != after.getAmount()
                || before.getType() != after.getType()
                || !before.isSimilar(after);
    }
}
