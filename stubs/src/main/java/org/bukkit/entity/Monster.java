// Stand-in for the Paper server API: a hostile living entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Monster extends LivingEntity {
    public Monster(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
    }
}
