// Stand-in for the Paper server API: a player clicks into the air or at a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand = Event.Result.ALLOW;

    /**
     * An air click has no block to use, so it starts out cancelled, as the server hands it over.
     */
    public PlayerInteractEvent(Player player, Action action, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    @Override
    public boolean isCancelled() {
        return useClickedBlock == Event.Result.DENY;
    }

    /**
     * Cancelling denies both the block's and the held item's use; uncancelling allows both.
     */
    @Override
    public void setCancelled(boolean cancel) {
        this.useClickedBlock = cancel ? Event.Result.DENY : Event.Result.ALLOW;
        this.useItemInHand = useClickedBlock;
    }
}
