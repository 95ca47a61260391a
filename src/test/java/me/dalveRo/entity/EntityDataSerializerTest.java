/*
 * Checks that EntityDataSerializer works with a server object that offers only a one-argument
 * serializeEntity. serialize returns exactly those bytes and marks them as not including
 * passengers. A null entity, or a null or empty byte array, gives an empty result instead of an
 * error.
 */
package me.dalveRo.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class EntityDataSerializerTest {

    /**
     * Offers only a one-argument serializeEntity and no deserializeEntity.
     */
    public static final class OneArgumentUnsafeValues {
        /**
         * Returns the type name as bytes, so the test can tell that this method produced the data.
         */
        public byte[] serializeEntity(Entity entity) {
            return entity.getType().name().getBytes(StandardCharsets.UTF_8);
        }
    }

    @Test
    void fallsBackToOneArgumentSerializerAndRefusesEmptyInput() {
        EntityDataSerializer serializer = new EntityDataSerializer(new OneArgumentUnsafeValues());
        World world = new World("world");
        Entity cow = world.spawnEntity(new Location(world, 0.0, 64.0, 0.0), EntityType.COW);

        EntityDataSerializer.SerializedEntity serialized = serializer.serialize(cow).orElseThrow();
        assertArrayEquals("COW".getBytes(StandardCharsets.UTF_8), serialized.data());
        assertFalse(serialized.includesPassengers());
        assertTrue(serializer.serialize(null).isEmpty());
        assertTrue(serializer.deserialize(new byte[0], world).isEmpty());
        assertTrue(serializer.deserialize(null, world).isEmpty());
    }
}
