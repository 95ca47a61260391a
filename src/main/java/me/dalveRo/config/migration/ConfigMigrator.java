/*
 * Upgrades a YAML config step by step by chaining registered migrations, each keyed by the version
 * it starts from, until the latest version or a gap is reached.
 */
package me.dalveRo.config.migration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigMigrator {
    private final Logger logger;
    /**
     * Keyed by source version; if two migrations share a source, the later one in the constructor
     * list replaces the earlier.
     */
    private final Map<Integer, ConfigMigration> migrations;

    public ConfigMigrator(Logger logger, List<ConfigMigration> migrations) {
        this.logger = logger;
        this.migrations = new HashMap<>();
        for (ConfigMigration migration : migrations) {
            this.migrations.put(migration.sourceVersion(), migration);
        }
    }

    /**
     * Returns the version actually reached: with current 1, latest 3 and only a 1-to-2 step, it
     * applies that step, warns at 2 and returns 2.
     */
    public int migrate(YamlConfiguration configuration, int currentVersion, int latestVersion) {
        int version = currentVersion;
        while (version < latestVersion) {
            ConfigMigration migration = migrations.get(version);
            if (migration == null) {
                logger.warning("No explicit migration registered for config version " + version
                        + ". Falling back to default merge update.");
                break;
            }
            logger.info("Applying config migration: v" + migration.sourceVersion() + " -> v"
                    + migration.targetVersion());
            migration.apply(configuration);
            version = migration.targetVersion();
            configuration.set("config-version", version);
        }

        // Remove the old "version" key.
        configuration.set("version", null);

        return version;
    }
}
