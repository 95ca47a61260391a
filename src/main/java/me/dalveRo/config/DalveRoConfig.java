/*
 * Turns config.yml into one immutable record tree that the plugin's services read. The file is
 * first brought up to date by load, so read always parses a complete, latest-version file. read
 * then turns every material, sound and entity name into a Bukkit enum through lookup. An unknown
 * name is warned about and dropped rather than failing the load, while an unknown crafting type is
 * not caught. The nested records group one config section each, such as crafting for the recipe
 * and resourcePack for the pack server.
 */
package me.dalveRo.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import me.dalveRo.config.migration.ConfigMigrator;
import me.dalveRo.config.migration.V1ToV2Migration;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The settings read from config.yml in the plugin's data folder. Loading writes the bundled file when
 * it is absent, migrates it to the latest version, adds every key it lacks from the bundled file and
 * saves it.
 */
public record DalveRoConfig(
        Crafting crafting,
        Settings settings,
        EntityList blacklist,
        EntityList whitelist,
        Effects effects,
        Sack sack,
        ResourcePack resourcePack,
        Map<String, String> messages
) {
    private static final String FILE_NAME = "config.yml";
    private static final String VERSION_KEY = "config-version";
    /**
     * Both the migrator's target and the value mergeDefaults writes, so a file saved by load
     * always reads back as this version.
     */
    private static final int LATEST_VERSION = 2;

    public static DalveRoConfig load(JavaPlugin plugin) {
        Logger logger = plugin.getLogger();
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) {
            // With replace set to false this never overwrites a user's file; it only copies the
            // bundled config.yml out of the jar so the load below finds a file.
            plugin.saveResource(FILE_NAME, false);
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Older files hold the version under "version", and a file with neither is version 1.
        int version = yaml.getInt(VERSION_KEY, yaml.getInt("version", 1));
        // Migration runs on the user's raw file before any defaults are added, so each step sees
        // only the keys that file really had.
        new ConfigMigrator(logger, List.of(new V1ToV2Migration())).migrate(yaml, version, LATEST_VERSION);
        mergeDefaults(plugin, yaml);
        try {
            // The yaml is saved after migration and merge, so the file on disk gains the latest
            // version and every missing key.
            yaml.save(file);
        } catch (IOException exception) {
            // A failed save only logs. The migrated and merged yaml held in memory is still read,
            // so the server runs with full settings even when the file on disk stays old.
            logger.warning("Could not save DalveRo config: " + exception.getMessage());
        }
        return read(logger, yaml);
    }

    /**
     * The default merge update: every key the file lacks is copied from the bundled config.yml, and
     * the file is marked as the latest version.
     */
    private static void mergeDefaults(JavaPlugin plugin, YamlConfiguration yaml) {
        // getResource opens config.yml inside the plugin jar, the source of every default key and
        // value.
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(FILE_NAME), StandardCharsets.UTF_8));
        // getKeys(true) walks nested paths such as crafting.ingredients.L. A file holding only
        // sack.display-name therefore gains each missing leaf, while its own display name stays.
        for (String key : defaults.getKeys(true)) {
            if (!yaml.contains(key)) {
                yaml.set(key, defaults.get(key));
            }
        }
        // Stamped here and not in a migration step, so a file whose version has no step still ends
        // at the latest version.
        yaml.set(VERSION_KEY, LATEST_VERSION);
    }

    /**
     * Relies on the merge having filled the crafting.ingredients and messages sections, because
     * getConfigurationSection returns null for a path that is absent.
     */
    private static DalveRoConfig read(Logger logger, YamlConfiguration yaml) {
        Map<Character, Material> ingredients = new HashMap<>();
        ConfigurationSection ingredientSection = yaml.getConfigurationSection("crafting.ingredients");
        for (String symbol : ingredientSection.getKeys(false)) {
            // Only the first character of each key is the recipe symbol. If two keys share a first
            // character, the one read later replaces the earlier entry.
            lookup(logger, Material.class, ingredientSection.getString(symbol))
                    .ifPresent(material -> ingredients.put(symbol.charAt(0), material));
        }

        Map<String, String> messages = new HashMap<>();
        ConfigurationSection messageSection = yaml.getConfigurationSection("messages");
        for (String key : messageSection.getKeys(false)) {
            messages.put(key, messageSection.getString(key));
        }

        // crafting.type goes through RecipeType.valueOf and not lookup, so an unknown type throws
        // IllegalArgumentException and aborts the load. The ingredients and messages maps are
        // wrapped with Map.copyOf and become immutable.
        return new DalveRoConfig(
                new Crafting(
                        yaml.getBoolean("crafting.enabled"),
                        RecipeType.valueOf(yaml.getString("crafting.type").toUpperCase(Locale.ROOT)),
                        yaml.getStringList("crafting.recipe"),
                        Map.copyOf(ingredients)),
                new Settings(
                        yaml.getBoolean("settings.capture-message"),
                        yaml.getInt("settings.capture-cooldown", 0),
                        yaml.getBoolean("settings.allow-bosses"),
                        yaml.getBoolean("settings.allow-vehicles"),
                        yaml.getBoolean("settings.allow-hostile"),
                        yaml.getBoolean("settings.allow-passive"),
                        yaml.getInt("settings.release-health-penalty", 0)),
                entityList(logger, yaml, "blacklist"),
                entityList(logger, yaml, "whitelist"),
                new Effects(
                        lookup(logger, Sound.class, yaml.getString("effects.capture-sound")).orElse(null),
                        lookup(logger, Sound.class, yaml.getString("effects.release-sound")).orElse(null),
                        yaml.getBoolean("effects.spawn-particles")),
                new Sack(
                        yaml.getString("sack.display-name"),
                        yaml.getStringList("sack.lore"),
                        sackItem(logger, yaml, "sack.open-item"),
                        sackItem(logger, yaml, "sack.close-item")),
                new ResourcePack(yaml.getBoolean("resource-pack.own-resource-pack")),
                Map.copyOf(messages));
    }

    /**
     * Names the server does not know are dropped, so a list of only unknown names gives an empty
     * set that still carries its enabled flag.
     */
    private static EntityList entityList(Logger logger, YamlConfiguration yaml, String path) {
        Set<EntityType> entities = EnumSet.noneOf(EntityType.class);
        for (String name : yaml.getStringList(path + ".entities")) {
            lookup(logger, EntityType.class, name).ifPresent(entities::add);
        }
        return new EntityList(yaml.getBoolean(path + ".enabled"), entities);
    }

    /**
     * A missing or unknown material name leaves material null in the returned SackItem.
     */
    private static SackItem sackItem(Logger logger, YamlConfiguration yaml, String path) {
        return new SackItem(
                lookup(logger, Material.class, yaml.getString(path + ".material")).orElse(null),
                yaml.getBoolean(path + ".use-custom-model"));
    }

    /**
     * A name the server does not know is logged and left out.
     */
    private static <E extends Enum<E>> Optional<E> lookup(Logger logger, Class<E> type, String name) {
        try {
            // String.valueOf turns a missing name into the text "null", so an absent key reaches
            // the same warning path instead of a NullPointerException. Upper-casing lets cow match
            // COW.
            return Optional.of(Enum.valueOf(type, String.valueOf(name).toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            logger.warning("Unknown " + type.getSimpleName() + " '" + name + "' in DalveRo config, left out.");
            return Optional.empty();
        }
    }

    /**
     * Matched against crafting.type after upper-casing, so shapeless in the file selects
     * SHAPELESS.
     */
    public enum RecipeType {
        SHAPED,
        SHAPELESS
    }

    /**
     * Recipe rows use 'X' for an empty slot; each other symbol maps to an ingredient.
     */
    public record Crafting(boolean enabled, RecipeType type, List<String> recipe, Map<Character, Material> ingredients) {
    }

    /**
     * The capture cooldown is in ticks and the release health penalty in percent.
     */
    public record Settings(
            boolean captureMessage,
            int captureCooldown,
            boolean allowBosses,
            boolean allowVehicles,
            boolean allowHostile,
            boolean allowPassive,
            int releaseHealthPenalty
    ) {
    }

    public record EntityList(boolean enabled, Set<EntityType> entities) {
    }

    public record Effects(Sound captureSound, Sound releaseSound, boolean spawnParticles) {
    }

    public record Sack(String displayName, List<String> lore, SackItem openItem, SackItem closeItem) {
    }

    /**
     * material is null when the configured name is missing or unknown.
     */
    public record SackItem(Material material, boolean useCustomModel) {
    }

    public record ResourcePack(boolean ownResourcePack) {
    }
}
