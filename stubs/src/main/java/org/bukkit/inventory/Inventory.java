// Stand-in for the Paper server API: slots of item stacks.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] slots;
    private final int storageSize;

    /**
     * addItem fills only the first storageSize slots.
     */
    public Inventory(int size, int storageSize) {
        this.slots = new ItemStack[size];
        this.storageSize = storageSize;
    }

    public ItemStack[] getContents() {
        return Arrays.stream(slots).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    public ItemStack getItem(int index) {
        // Unlike Paper, where getItem hands out a stack mirroring the slot, this stub returns a
        // copy, so changing it leaves the slot unchanged.
        return slots[index] == null ? null : slots[index].clone();
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /**
     * Tops up similar stacks first, then fills empty slots, each up to the stack's max size. Returns what
     * did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // A null element throws NullPointerException here, while Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack item = items[index].clone();
            int maxStackSize = item.getMaxStackSize();
            for (boolean intoEmpty : new boolean[] {false, true}) {
                for (int slot = 0; slot < storageSize && item.getAmount() > 0; slot++) {
                    ItemStack present = slots[slot];
                    if (intoEmpty ? present != null : present == null || !present.isSimilar(item)) {
                        continue;
                    }
                    int current = present == null ? 0 : present.getAmount();
                    int moved = Math.min(maxStackSize - current, item.getAmount());
                    if (moved > 0) {
                        ItemStack stored = item.clone();
                        stored.setAmount(current + moved);
                        slots[slot] = stored;
                        item.setAmount(item.getAmount() - moved);
                    }
                }
            }
            if (item.getAmount() > 0) {
                leftovers.put(index, item);
            }
        }
        return leftovers;
    }
}
