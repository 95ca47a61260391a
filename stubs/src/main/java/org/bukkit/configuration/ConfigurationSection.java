// Stand-in for the Paper server API: nested settings read and written by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A nested map comes back as a section.
     */
    @SuppressWarnings("unchecked")
    public Object get(String path) {
        // An empty path finds no key here and gives null, unlike Bukkit's MemorySection, which
        // returns the section itself for an empty path.
        Object value = values;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * A null value removes the key.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = values;
        for (int index = 0; index < parts.length - 1; index++) {
            if (!(map.get(parts[index]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                map.put(parts[index], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(parts[index]);
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value instanceof ConfigurationSection section ? new LinkedHashMap<>(section.values) : value);
        }
    }

    /**
     * Deep keys list every section and value below this one, parents first.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && get(key) instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public List<String> getStringList(String path) {
        // Every element becomes text here, even null or a nested map, unlike Bukkit, which keeps
        // only strings and primitive wrappers and skips the rest.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
