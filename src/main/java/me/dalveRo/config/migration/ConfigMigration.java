/*
 * Contract for one config upgrade step between two schema version numbers.
 */
package me.dalveRo.config.migration;

import org.bukkit.configuration.file.YamlConfiguration;

public interface ConfigMigration {
    int sourceVersion();

    int targetVersion();

    void apply(YamlConfiguration config);
}
