// Stand-in for the Paper server API: the sounds that config.yml uses.
package org.bukkit;

public enum Sound {
    ENTITY_CHICKEN_EGG, ENTITY_ITEM_PICKUP
}
