// Stand-in for the Paper server API: the materials that config.yml, the tests and the example use.
package org.bukkit;

public enum Material {
    AIR, BUNDLE, DIAMOND, GRASS_BLOCK, LEATHER, STICK, STRING
}
