// Stand-in for the Paper server API: a world that holds its blocks, entities and dropped items.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), position -> new Block(new Location(this, x, y, z)));
    }

    /**
     * Entities that were removed leave the list here.
     */
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isInWorld());
        return List.copyOf(entities);
    }

    public <T extends Entity> T addEntity(T entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = createEntity(type, UUID.randomUUID());
        entity.spawnAt(location, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return entity;
    }

    /**
     * Makes the entity the type calls for, not yet in any world.
     */
    Entity createEntity(EntityType type, UUID uniqueId) {
        Location origin = new Location(this, 0.0, 0.0, 0.0);
        if (type.isHostile()) {
            return new Monster(type, uniqueId, origin);
        }
        if (type.isAlive()) {
            return new LivingEntity(type, uniqueId, origin);
        }
        return new Entity(type, uniqueId, origin);
    }

    /**
     * The stand-in has no client to play sounds to.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * The stand-in has no client to show particles to.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
    }

    public List<ItemStack> getDroppedItems() {
        return List.copyOf(droppedItems);
    }
}
