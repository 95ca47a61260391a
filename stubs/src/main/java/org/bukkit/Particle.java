// Stand-in for the Paper server API: the particles that the plug-in spawns.
package org.bukkit;

public enum Particle {
    CLOUD
}
