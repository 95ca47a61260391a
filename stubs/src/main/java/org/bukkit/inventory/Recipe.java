// Stand-in for the Paper server API: a crafting recipe, kept by the server under its key.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public interface Recipe {
    NamespacedKey getKey();

    ItemStack getResult();
}
