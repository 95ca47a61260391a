// Stand-in for the Paper server API: what entity serialization takes along.
package io.papermc.paper.entity;

public enum EntitySerializationFlag {
    PASSENGERS
}
