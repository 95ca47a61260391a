// Stand-in for the Paper server API: writes entities to bytes and rebuilds them from those bytes.
package org.bukkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.entity.EntitySerializationFlag;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class UnsafeValues {
    /**
     * Writes type, id and health; the passengers go in only with the PASSENGERS flag.
     */
    public byte[] serializeEntity(Entity entity, EntitySerializationFlag... serializationFlags) {
        boolean passengers = Arrays.asList(serializationFlags).contains(EntitySerializationFlag.PASSENGERS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            write(output, entity, passengers);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    /**
     * Rebuilds the entity, not yet in the world; unreadable bytes throw IllegalArgumentException.
     */
    public Entity deserializeEntity(byte[] data, World world, boolean preserveUuid, boolean preservePassengers) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            return read(input, world, preserveUuid, preservePassengers);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Unreadable entity data", exception);
        }
    }

    private void write(DataOutputStream output, Entity entity, boolean passengers) throws IOException {
        // Paper writes the entity's full saved data; this stub keeps only type, id, health and
        // passengers, so name, position and all other state are lost on the way back.
        output.writeUTF(entity.getType().name());
        output.writeLong(entity.getUniqueId().getMostSignificantBits());
        output.writeLong(entity.getUniqueId().getLeastSignificantBits());
        output.writeDouble(entity instanceof LivingEntity living ? living.getHealth() : 0.0);
        List<Entity> riders = passengers ? entity.getPassengers() : List.of();
        output.writeInt(riders.size());
        for (Entity rider : riders) {
            write(output, rider, true);
        }
    }

    private Entity read(DataInputStream input, World world, boolean preserveUuid, boolean preservePassengers)
            throws IOException {
        EntityType type = EntityType.valueOf(input.readUTF());
        UUID uniqueId = new UUID(input.readLong(), input.readLong());
        Entity entity = world.createEntity(type, preserveUuid ? uniqueId : UUID.randomUUID());
        double health = input.readDouble();
        if (entity instanceof LivingEntity living) {
            living.setHealth(health);
        }
        int riders = input.readInt();
        for (int index = 0; index < riders; index++) {
            Entity rider = read(input, world, preserveUuid, preservePassengers);
            if (preservePassengers) {
                entity.addPassenger(rider);
            }
        }
        return entity;
    }
}
