// Stand-in for the Paper server API: a plug-in as the server sees it.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onEnable();

    void onDisable();
}
