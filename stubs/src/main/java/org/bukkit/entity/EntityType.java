// Stand-in for the Paper server API: the entity types that config.yml, the tests and the example use.
package org.bukkit.entity;

public enum EntityType {
    ARROW(0.0, 0.5, false),
    COW(10.0, 1.4, false),
    ELDER_GUARDIAN(80.0, 2.0, true),
    ENDER_DRAGON(200.0, 8.0, true),
    MINECART(0.0, 0.7, false),
    OAK_BOAT(0.0, 0.5625, false),
    PIG(10.0, 0.9, false),
    PLAYER(20.0, 1.8, false),
    SHEEP(8.0, 1.3, false),
    WARDEN(500.0, 2.9, true),
    WITHER(300.0, 3.5, true),
    ZOMBIE(20.0, 1.95, true);

    final double maxHealth;
    final double height;
    private final boolean hostile;

    EntityType(double maxHealth, double height, boolean hostile) {
        this.maxHealth = maxHealth;
        this.height = height;
        this.hostile = hostile;
    }

    public boolean isAlive() {
        return maxHealth > 0.0;
    }

    /**
     * Tells the host to make this type a Monster.
     */
    public boolean isHostile() {
        return hostile;
    }
}
