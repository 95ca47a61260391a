// Stand-in for the Paper server API: an entity with health.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private double health;

    public LivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
        this.health = type.maxHealth;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0.0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        }
        this.health = health;
    }

    /**
     * Fixed per type here; Paper reads the max-health attribute, which can change.
     */
    public double getMaxHealth() {
        return getType().maxHealth;
    }
}
