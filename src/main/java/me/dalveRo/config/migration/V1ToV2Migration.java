/*
 * Registers the step from config version 1 to 2; apply leaves the config unchanged, so only the
 * version number moves.
 */
package me.dalveRo.config.migration;

import org.bukkit.configuration.file.YamlConfiguration;

public final class V1ToV2Migration implements ConfigMigration {
    @Override
    public int sourceVersion() {
        return 1;
    }

    @Override
    public int targetVersion() {
        return 2;
    }

    @Override
    public void apply(YamlConfiguration config) {
        // Nothing to transform.
    }
}
