// Stand-in for the Paper server API: an item's name, lore, data and tooltip settings.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private PersistentDataContainer container = new PersistentDataContainer();
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Integer maxStackSize;
    private Map<?, ?> attributeModifiers;
    private boolean unbreakable;
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private Set<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    public int getMaxStackSize() {
        // With no size set this unboxes null and throws NullPointerException, while Paper throws
        // IllegalStateException and asks callers to check hasMaxStackSize first.
        return maxStackSize;
    }

    public void setMaxStackSize(Integer maxStackSize) {
        // No range check here, while Bukkit rejects values below 1 or above 99.
        this.maxStackSize = maxStackSize;
    }

    /**
     * The real API takes a Guava Multimap of attributes; null clears them.
     */
    public void setAttributeModifiers(Map<?, ?> attributeModifiers) {
        this.attributeModifiers = attributeModifiers;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new HashMap<>(enchants);
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public void addItemFlags(ItemFlag... flags) {
        itemFlags.addAll(Arrays.asList(flags));
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.container = new PersistentDataContainer();
            container.copyTo(copy.container, true);
            copy.enchants = new HashMap<>(enchants);
            copy.itemFlags = EnumSet.copyOf(itemFlags);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && state().equals(meta.state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    private List<Object> state() {
        return Arrays.asList(container, displayName, lore, customModelData, maxStackSize, attributeModifiers,
                unbreakable, enchants, itemFlags);
    }
}
