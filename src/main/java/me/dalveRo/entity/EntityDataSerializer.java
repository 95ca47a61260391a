/*
 * Turns entities into byte arrays and back by calling entity serialization methods on the server's
 * unsafe-values object through reflection, so the code runs whether or not the server provides
 * them. The constructor looks up matching methods once; serialize tries a passenger-keeping
 * variant before a plain one, and deserialize tries each found method, most parameters first, with
 * several boolean option combinations. Any failure to find, call or get a usable result becomes an
 * empty Optional.
 */
package me.dalveRo.entity;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class EntityDataSerializer {
    private static final String PASSENGERS_FLAG = "PASSENGERS";

    /**
     * Receiver of every reflective call; the Method fields below are looked up on its runtime
     * class and may be null when no match exists.
     */
    private final Object unsafeValues;
    private final Method serializeEntityMethod;
    private final Method serializeEntityWithFlagsMethod;
    private final Method[] deserializeEntityMethods;

    public EntityDataSerializer() {
        this(Bukkit.getUnsafe());
    }

    /**
     * Accepts any object whose public methods match by name and parameter shape; a null argument
     * throws NullPointerException from getClass.
     */
    EntityDataSerializer(Object unsafeValues) {
        this.unsafeValues = unsafeValues;
        Class<?> unsafeType = unsafeValues.getClass();
        this.serializeEntityMethod = findSerializeMethod(unsafeType, false);
        this.serializeEntityWithFlagsMethod = findSerializeMethod(unsafeType, true);
        this.deserializeEntityMethods = findDeserializeMethods(unsafeType);
    }

    public Optional<SerializedEntity> serialize(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }

        // Prefer serialization that includes passengers.
        Optional<byte[]> withPassengers = serializeWithPassengers(entity);
        if (withPassengers.isPresent()) {
            return Optional.of(new SerializedEntity(withPassengers.get(), true));
        }

        if (serializeEntityMethod == null) {
            return Optional.empty();
        }

        try {
            Object raw = serializeEntityMethod.invoke(unsafeValues, entity);
            if (raw instanceof byte[] bytes && bytes.length > 0) {
                return Optional.of(new SerializedEntity(bytes, false));
            }
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            // Fall through to empty result.
        }

        return Optional.empty();
    }

    public Optional<Entity> deserialize(byte[] bytes, World world) {
        if (bytes == null || bytes.length == 0 || world == null) {
            return Optional.empty();
        }

        // Methods are already ordered from most to fewest parameters, so the first argument list
        // that yields an Entity wins; a null or non-Entity result moves on to the next attempt.
        for (Method method : deserializeEntityMethods) {
            for (Object[] args : createDeserializeArguments(method, bytes, world)) {
                try {
                    Object entity = method.invoke(unsafeValues, args);
                    if (!(entity instanceof Entity restored)) {
                        continue;
                    }
                    return Optional.of(restored);
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    // Try the next signature/argument combination.
                }
            }
        }

        return Optional.empty();
    }

    private Optional<byte[]> serializeWithPassengers(Entity entity) {
        if (serializeEntityWithFlagsMethod == null) {
            return Optional.empty();
        }

        // Index 1 exists because findSerializeMethod only accepts two-parameter methods whose
        // second parameter is an array.
        Class<?> flagArrayType = serializeEntityWithFlagsMethod.getParameterTypes()[1];
        Class<?> flagType = flagArrayType.getComponentType();
        if (flagType == null || !flagType.isEnum()) {
            return Optional.empty();
        }

        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Enum passengersFlag = Enum.valueOf((Class) flagType.asSubclass(Enum.class), PASSENGERS_FLAG);
            Object flags = Array.newInstance(flagType, 1);
            Array.set(flags, 0, passengersFlag);
            Object raw = serializeEntityWithFlagsMethod.invoke(unsafeValues, entity, flags);
            if (raw instanceof byte[] bytes && bytes.length > 0) {
                return Optional.of(bytes.clone());
            }
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            // Fall back to entity-only serialization.
        }

        return Optional.empty();
    }

    /**
     * Returns the first public method named serializeEntity taking an Entity, plus an array when
     * withFlags is set, or null if none matches.
     */
    private Method findSerializeMethod(Class<?> type, boolean withFlags) {
        int expectedParameterCount = withFlags ? 2 : 1;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals("serializeEntity")) {
                continue;
            }
            if (method.getParameterCount() != expectedParameterCount) {
                continue;
            }

            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0] != Entity.class) {
                continue;
            }
            if (withFlags && !parameters[1].isArray()) {
                continue;
            }
            return method;
        }
        return null;
    }

    private Method[] findDeserializeMethods(Class<?> type) {
        // Keeps public deserializeEntity methods with byte[] first and at least two parameters,
        // sorted from most to fewest parameters so the richest signature is tried first.
        return Arrays.stream(type.getMethods())
                .filter(method -> method.getName().equals("deserializeEntity"))
                .filter(method -> method.getParameterCount() >= 2)
                .filter(method -> method.getParameterTypes()[0] == byte[].class)
                .sorted(Comparator.comparingInt(Method::getParameterCount).reversed())
                .toArray(Method[]::new);
    }

    private List<Object[]> createDeserializeArguments(Method method, byte[] bytes, World world) {
        Class<?>[] parameters = method.getParameterTypes();
        // Skips methods whose second parameter cannot take the given World; an empty list makes
        // deserialize move to the next method.
        if (!parameters[1].isInstance(world) && !parameters[1].isAssignableFrom(world.getClass())) {
            return List.of();
        }
        if (!hasOnlyBooleanOptions(parameters)) {
            return List.of();
        }

        List<Object[]> variants = new ArrayList<>();
        // Try the variants that preserve the most data first, ending with no preservation.
        if (parameters.length >= 4) {
            // With four or more parameters: UUID and passengers kept, then passengers only, then
            // neither.
            variants.add(createBooleanArguments(parameters.length, bytes, world, true, true));
            variants.add(createBooleanArguments(parameters.length, bytes, world, false, true));
        } else if (parameters.length == 3) {
            // Three parameters: UUID kept, then the shared final attempt with false.
            variants.add(createBooleanArguments(parameters.length, bytes, world, true, false));
        }
        variants.add(createBooleanArguments(parameters.length, bytes, world, false, false));
        return variants;
    }

    private boolean hasOnlyBooleanOptions(Class<?>[] parameters) {
        // Starts at index 2 because the first two slots hold the bytes and the World; a
        // two-parameter method passes with no checks.
        for (int index = 2; index < parameters.length; index++) {
            if (parameters[index] != boolean.class && parameters[index] != Boolean.class) {
                return false;
            }
        }
        return true;
    }

    private Object[] createBooleanArguments(
            int parameterCount,
            byte[] bytes,
            World world,
            boolean preserveUuid,
            boolean preservePassengers
    ) {
        Object[] args = new Object[parameterCount];
        args[0] = bytes;
        args[1] = world;
        if (parameterCount >= 3) {
            args[2] = preserveUuid;
        }
        if (parameterCount >= 4) {
            args[3] = preservePassengers;
        }
        return args;
    }

    /**
     * Holds serialized bytes and whether they came from the passenger-keeping path; the array is
     * copied on construction and on every read, so callers cannot change stored data, and a null
     * array throws NullPointerException.
     */
    public record SerializedEntity(byte[] data, boolean includesPassengers) {
        public SerializedEntity {
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }
    }
}
