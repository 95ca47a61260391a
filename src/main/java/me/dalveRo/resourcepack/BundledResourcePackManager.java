/*
 * Copies the pack zip bundled in the plugin jar into the plugin's data folder, replacing any
 * earlier copy, and returns where it lands.
 */
package me.dalveRo.resourcepack;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class BundledResourcePackManager {
    private static final String BUNDLED_RESOURCE_PATH = "resourcepack/dalvero-pack.zip";
    /**
     * saveResource writes to the same relative path under the data folder, so the returned File is
     * only correct while both paths match.
     */
    private static final String EXPORTED_RELATIVE_PATH = "resourcepack/dalvero-pack.zip";

    private final JavaPlugin plugin;

    public BundledResourcePackManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public File ensureExported() {
        File output = new File(plugin.getDataFolder(), EXPORTED_RELATIVE_PATH);
        plugin.saveResource(BUNDLED_RESOURCE_PATH, true);
        return output;
    }
}
