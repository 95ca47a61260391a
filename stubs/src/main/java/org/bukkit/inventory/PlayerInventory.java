// Stand-in for the Paper server API: a player's 36 storage slots, armour and off hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    /**
     * Fixed at slot 0 here, while on Paper the main hand is the selected hotbar slot.
     */
    private static final int MAIN_HAND_SLOT = 0;
    private static final int OFF_HAND_SLOT = 40;

    public PlayerInventory() {
        super(41, 36);
    }

    public ItemStack getItemInMainHand() {
        return orAir(getItem(MAIN_HAND_SLOT));
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND_SLOT));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND_SLOT, item);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND_SLOT, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
