// Stand-in for the Paper server API: an entity with a place, an id and passengers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class Entity {
    private final EntityType type;
    private final UUID uniqueId;
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private boolean inWorld;

    public Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getHeight() {
        return type.height;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean addPassenger(Entity passenger) {
        return passengers.add(passenger);
    }

    public boolean isInWorld() {
        return inWorld;
    }

    /**
     * Adds this entity and its passengers to the location's world.
     */
    public boolean spawnAt(Location location, CreatureSpawnEvent.SpawnReason reason) {
        if (inWorld) {
            return false;
        }
        this.location = location.clone();
        inWorld = true;
        location.getWorld().addEntity(this);
        for (Entity passenger : passengers) {
            passenger.spawnAt(location, reason);
        }
        return true;
    }

    /**
     * Always moves and returns true here; Bukkit returns false without moving for a removed entity
     * or one that carries passengers.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void remove() {
        inWorld = false;
    }
}
