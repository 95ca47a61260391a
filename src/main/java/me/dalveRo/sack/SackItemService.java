/*
 * Builds and reads sack items. A sack is marked by a byte flag in its persistent data and may also
 * carry a stored entity type name and serialized entity bytes. createSackItem and withStoredEntity
 * set the marker, pick the open or closed material, and rebuild the whole look from config:
 * cleaned meta, model data, name and lore with the entity name filled in. Readers check the marker
 * first and return empty for anything that is not a sack. refreshVisual rereads the stored data
 * and writes it back, so config changes reach existing items.
 */
package me.dalveRo.sack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import me.dalveRo.config.DalveRoConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class SackItemService {
    private static final String ENTITY_PLACEHOLDER = "%entity%";
    private static final String EMPTY_ENTITY_NAME = "Empty";
    /**
     * These model data values are applied only when the state's config enables a custom model;
     * otherwise model data is cleared.
     */
    private static final int OPEN_MODEL_DATA = 1;
    private static final int CLOSED_MODEL_DATA = 2;

    private final DalveRoConfig config;
    private final NamespacedKey sackMarkerKey;
    private final NamespacedKey storedEntityTypeKey;
    private final NamespacedKey storedEntityDataKey;
    private final LegacyComponentSerializer serializer;

    public SackItemService(JavaPlugin plugin, DalveRoConfig config) {
        this.config = config;
        this.sackMarkerKey = new NamespacedKey(plugin, "sack_marker");
        this.storedEntityTypeKey = new NamespacedKey(plugin, "stored_entity_type");
        this.storedEntityDataKey = new NamespacedKey(plugin, "stored_entity_data");
        // Config text is parsed with & colour codes.
        this.serializer = LegacyComponentSerializer.legacyAmpersand();
    }

    public ItemStack createSackItem() {
        // A new sack is empty, so it takes the open-state material.
        ItemStack itemStack = new ItemStack(resolveItemMaterial(false));
        ItemMeta meta = itemStack.getItemMeta();
        // With no meta, the item is returned without a marker, so isSack will reject it.
        if (meta == null) {
            return itemStack;
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(sackMarkerKey, PersistentDataType.BYTE, (byte) 1);
        container.remove(storedEntityTypeKey);
        container.remove(storedEntityDataKey);

        applyVisual(meta, null);
        itemStack.setItemMeta(meta);

        return itemStack;
    }

    public boolean isSack(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return false;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }

        Byte marker = meta.getPersistentDataContainer().get(sackMarkerKey, PersistentDataType.BYTE);
        // Only a marker of exactly 1 counts as a sack.
        return marker != null && marker == 1;
    }

    public Optional<EntityType> getStoredEntity(ItemStack itemStack) {
        if (!isSack(itemStack)) {
            return Optional.empty();
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }

        String rawType = meta.getPersistentDataContainer().get(storedEntityTypeKey, PersistentDataType.STRING);
        if (rawType == null || rawType.isBlank()) {
            return Optional.empty();
        }

        try {
            // Types are stored by enum name; a name that no longer parses yields empty instead of
            // throwing.
            return Optional.of(EntityType.valueOf(rawType));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * A null entityType empties the sack. The material is switched to the closed or open config
     * item before the meta is rewritten, so the material always matches the contents. Non-sacks
     * and items without meta give empty.
     */
    public Optional<ItemStack> withStoredEntity(ItemStack itemStack, EntityType entityType, byte[] serializedEntity) {
        if (!isSack(itemStack)) {
            return Optional.empty();
        }

        boolean containsEntity = entityType != null;
        ItemStack updatedItem = itemStack.withType(resolveItemMaterial(containsEntity));

        ItemMeta meta = updatedItem.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        applyStoredEntityData(container, entityType, serializedEntity);
        applyVisual(meta, entityType);

        updatedItem.setItemMeta(meta);
        return Optional.of(updatedItem);
    }

    public Optional<byte[]> getStoredEntityData(ItemStack itemStack) {
        if (!isSack(itemStack)) {
            return Optional.empty();
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }

        byte[] raw = meta.getPersistentDataContainer().get(storedEntityDataKey, PersistentDataType.BYTE_ARRAY);
        if (raw == null || raw.length == 0) {
            return Optional.empty();
        }

        // A clone is returned, so changes to the array do not reach the stored data.
        return Optional.of(raw.clone());
    }

    /**
     * For example, a sack holding PIG is rewritten with PIG and its bytes: it gets the closed
     * material, and "%entity%" in the lore becomes "Pig".
     */
    public Optional<ItemStack> refreshVisual(ItemStack itemStack) {
        if (!isSack(itemStack)) {
            return Optional.empty();
        }

        EntityType entityType = getStoredEntity(itemStack).orElse(null);
        // If the stored type name no longer parses, entityType is null here, and the rewrite
        // clears both the type and the data.
        byte[] serializedData = getStoredEntityData(itemStack).orElse(null);
        return withStoredEntity(itemStack, entityType, serializedData);
    }

    private void applyStoredEntityData(PersistentDataContainer container, EntityType entityType, byte[] serializedEntity) {
        // The marker is written again so every rewritten item stays recognisable as a sack.
        container.set(sackMarkerKey, PersistentDataType.BYTE, (byte) 1);

        if (entityType == null) {
            container.remove(storedEntityTypeKey);
            container.remove(storedEntityDataKey);
            return;
        }

        container.set(storedEntityTypeKey, PersistentDataType.STRING, entityType.name());
        // A type can be kept with no entity bytes; the data key is then removed.
        if (serializedEntity == null || serializedEntity.length == 0) {
            container.remove(storedEntityDataKey);
            return;
        }

        container.set(storedEntityDataKey, PersistentDataType.BYTE_ARRAY, serializedEntity.clone());
    }

    private void applyVisual(ItemMeta itemMeta, EntityType entityType) {
        boolean containsEntity = entityType != null;
        DalveRoConfig.SackItem stateItem = containsEntity
                ? config.sack().closeItem()
                : config.sack().openItem();

        // Cleaning runs first so the model data, name and lore set below are not touched by it.
        sanitizeMeta(itemMeta);

        if (stateItem.useCustomModel()) {
            setModelData(itemMeta, containsEntity ? CLOSED_MODEL_DATA : OPEN_MODEL_DATA);
        } else {
            setModelData(itemMeta, null);
        }

        // The name is the same in both states; only the lore changes with the contents.
        itemMeta.displayName(ItemTextFormatter.deserialize(serializer, config.sack().displayName()));

        List<Component> loreComponents = new ArrayList<>();
        for (String line : config.sack().lore()) {
            String parsedLine = line.replace(ENTITY_PLACEHOLDER, toDisplayName(entityType));
            loreComponents.add(ItemTextFormatter.deserialize(serializer, parsedLine));
        }

        itemMeta.lore(loreComponents);
    }

    private void sanitizeMeta(ItemMeta itemMeta) {
        itemMeta.setMaxStackSize(1);
        itemMeta.setAttributeModifiers(null);
        itemMeta.setUnbreakable(false);

        // The keys are copied first, because removing enchantments while iterating the live key
        // view could fail.
        for (Enchantment enchantment : new HashSet<>(itemMeta.getEnchants().keySet())) {
            itemMeta.removeEnchant(enchantment);
        }

        // Every flag is added, hiding all extra tooltip sections.
        itemMeta.addItemFlags(ItemFlag.values());
    }

    /**
     * Turns the enum name into words. ZOMBIE_VILLAGER becomes "Zombie Villager", null becomes
     * "Empty", and empty pieces from doubled underscores are skipped.
     */
    private String toDisplayName(EntityType entityType) {
        if (entityType == null) {
            return EMPTY_ENTITY_NAME;
        }

        String[] words = entityType.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            if (!builder.isEmpty()) {
                builder.append(' ');
            }

            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }

        return builder.toString();
    }

    private Material resolveItemMaterial(boolean containsEntity) {
        DalveRoConfig.SackItem stateItem = containsEntity
                ? config.sack().closeItem()
                : config.sack().openItem();
        return stateItem.material();
    }

    /**
     * Sets the plain integer model data, then, through reflection, the newer float-list component
     * if this server's meta class offers it. For example, 2 becomes the list [2.0]. null clears
     * both forms. Missing methods are caught and ignored, which leaves only the integer form.
     */
    private void setModelData(ItemMeta itemMeta, Integer modelData) {
        itemMeta.setCustomModelData(modelData);

        try {
            // getMethod throws when the method is absent; the catch below then ends the reflective
            // step quietly.
            Method getComponentMethod = itemMeta.getClass().getMethod("getCustomModelDataComponent");
            // The setter is found by name and arity, because its parameter type is not referenced
            // at compile time.
            Method setComponentMethod = findSingleArgMethod(itemMeta.getClass(), "setCustomModelDataComponent");
            if (setComponentMethod == null) {
                return;
            }

            if (modelData == null) {
                setComponentMethod.invoke(itemMeta, (Object) null);
                return;
            }

            Object component = getComponentMethod.invoke(itemMeta);
            if (component == null) {
                return;
            }

            Method setFloatsMethod = component.getClass().getMethod("setFloats", List.class);
            setFloatsMethod.invoke(component, List.of(modelData.floatValue()));
            setComponentMethod.invoke(itemMeta, component);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Returns the first public method with this name and one parameter. getMethods gives no fixed
     * order, so if there are overloads any one may be picked.
     */
    private Method findSingleArgMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }

        return null;
    }
}
