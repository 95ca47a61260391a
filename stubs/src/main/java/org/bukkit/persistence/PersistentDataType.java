// Stand-in for the Paper server API: the kinds of value a data container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = () -> byte[].class;

    Class<C> getComplexType();
}
