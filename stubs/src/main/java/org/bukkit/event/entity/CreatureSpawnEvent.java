// Stand-in for the Paper server API: only the spawn reasons that the plug-in names.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public abstract class CreatureSpawnEvent extends Event {
    public enum SpawnReason {
        CUSTOM
    }
}
