/*
 * Turns legacy-coded text into a component with italics explicitly off, because Minecraft
 * otherwise shows custom item names and lore in italics.
 */
package me.dalveRo.sack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class ItemTextFormatter {
    private ItemTextFormatter() {
    }

    static Component deserialize(LegacyComponentSerializer serializer, String text) {
        return serializer.deserialize(text)
                .decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
