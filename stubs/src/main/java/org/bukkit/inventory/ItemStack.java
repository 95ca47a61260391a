// Stand-in for the Paper server API: a stack of items, whose meta is copied in and out.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        ItemMeta itemMeta = getItemMeta();
        return itemMeta != null && itemMeta.hasMaxStackSize() ? itemMeta.getMaxStackSize() : DEFAULT_MAX_STACK_SIZE;
    }

    /**
     * Air has no meta; any other stack hands out a copy of its own.
     */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public ItemStack withType(Material newType) {
        ItemStack stack = new ItemStack(newType);
        stack.amount = amount;
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Same type and meta; the amount is not compared.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        return withType(type);
    }
}
