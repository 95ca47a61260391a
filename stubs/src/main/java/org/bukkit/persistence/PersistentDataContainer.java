// Stand-in for the Paper server API: keyed values kept on an item, copied on the way in and out.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored here and later read back as null, while Bukkit rejects a null
        // value with IllegalArgumentException.
        values.put(key, copy(type.getComplexType().cast(value)));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType());
        }
        return type.getComplexType().cast(copy(value));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((key, value) -> {
            if (replace || !other.values.containsKey(key)) {
                other.values.put(key, copy(value));
            }
        });
    }

    private static Object copy(Object value) {
        return value instanceof byte[] bytes ? bytes.clone() : value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container
                && container.values.keySet().equals(values.keySet())
                && values.keySet().stream().allMatch(key -> Objects.deepEquals(values.get(key), container.values.get(key)));
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
