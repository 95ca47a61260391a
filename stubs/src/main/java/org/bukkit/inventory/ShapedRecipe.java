// Stand-in for the Paper server API: a recipe whose ingredients lie in a fixed shape.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, ItemStack> ingredients = new HashMap<>();
    private String[] rows = new String[0];

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3 || Arrays.stream(shape)
                .anyMatch(row -> row.isEmpty() || row.length() > 3 || row.length() != shape[0].length())) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows of 1 to 3 equal characters");
        }
        this.rows = shape.clone();
        // Drops every mapping, while Bukkit keeps mappings of symbols still in the new shape and
        // maps the rest to null.
        ingredients.clear();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material ingredient) {
        if (Arrays.stream(rows).noneMatch(row -> row.indexOf(symbol) >= 0)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + symbol);
        }
        ingredients.put(symbol, new ItemStack(ingredient));
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, ItemStack> getIngredientMap() {
        return new HashMap<>(ingredients);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
