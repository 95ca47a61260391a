/*
 * Builds the crafting recipe whose result is the item from SackItemService and registers it with
 * Bukkit, driven by the crafting section of DalveRoConfig. registerRecipe first removes any recipe
 * under the same key, so it can run again after a reload, then picks the shaped or shapeless
 * builder by the configured type. Both builders read up to three rows of symbols, treat X and
 * spaces as empty slots, and map every other symbol to a material through the ingredients table.
 * Config problems are logged as warnings and leave no recipe registered.
 */
package me.dalveRo.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.dalveRo.config.DalveRoConfig;
import me.dalveRo.sack.SackItemService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class CraftingRecipeService {
    /**
     * Marks an empty grid slot in config rows; shaped rows turn it into a space, shapeless
     * counting skips it.
     */
    private static final char EMPTY_SLOT_SYMBOL = 'X';

    private final JavaPlugin plugin;
    private final DalveRoConfig config;
    private final SackItemService sackItemService;
    /**
     * Fixed key shared by both recipe kinds, used for removal and registration so only one such
     * recipe exists at a time.
     */
    private final NamespacedKey recipeKey;

    public CraftingRecipeService(JavaPlugin plugin, DalveRoConfig config, SackItemService sackItemService) {
        this.plugin = plugin;
        this.config = config;
        this.sackItemService = sackItemService;
        this.recipeKey = new NamespacedKey(plugin, "mob_pouch");
    }

    public void registerRecipe() {
        // Removed before the enabled check so that disabling crafting and reloading also drops a
        // previously registered recipe.
        Bukkit.removeRecipe(recipeKey);

        if (!config.crafting().enabled()) {
            plugin.getLogger().info("DalveRo crafting is disabled in config.");
            return;
        }

        Recipe recipe;
        try {
            recipe = switch (config.crafting().type()) {
                case SHAPED -> buildShapedRecipe();
                case SHAPELESS -> buildShapelessRecipe();
            };
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid DalveRo crafting config: " + exception.getMessage());
            return;
        }

        if (recipe == null) {
            plugin.getLogger().warning("DalveRo crafting recipe was not registered due to invalid config.");
            return;
        }

        boolean registered;
        try {
            registered = Bukkit.addRecipe(recipe);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Bukkit rejected the DalveRo crafting config: " + exception.getMessage());
            return;
        }

        // addRecipe reports refusal through its boolean result as well as by throwing.
        if (!registered) {
            plugin.getLogger().warning("Bukkit rejected the DalveRo crafting recipe.");
            return;
        }

        plugin.getLogger()
                .info("DalveRo crafting recipe registered ("
                        + config.crafting().type().name().toLowerCase() + ").");
    }

    /**
     * Checks the grid via normalizeShapedShape, then maps each symbol actually used to a material;
     * a single unmapped or AIR symbol discards the whole recipe.
     */
    private Recipe buildShapedRecipe() {
        List<String> shape = normalizeShapedShape(config.crafting().recipe());
        if (shape == null) {
            plugin.getLogger().warning("Shaped crafting recipe needs 1-3 non-empty rows.");
            return null;
        }

        ShapedRecipe recipe = new ShapedRecipe(recipeKey, buildResultItem());
        // The shape must be set before setIngredient, which only accepts symbols present in the
        // shape.
        recipe.shape(shape.toArray(String[]::new));

        List<Character> usedSymbols = collectUsedSymbols(shape);
        // Reached when every cell is X or blank, e.g. rows ["XX", " "] normalize to ["  ", "  "].
        if (usedSymbols.isEmpty()) {
            plugin.getLogger().warning("Shaped crafting recipe has no ingredients.");
            return null;
        }

        for (char symbol : usedSymbols) {
            Material ingredient = config.crafting().ingredients().get(symbol);
            if (ingredient == null || ingredient == Material.AIR) {
                plugin.getLogger().warning("Missing/invalid ingredient mapping for symbol '"
                        + symbol + "' in shaped recipe.");
                return null;
            }
            recipe.setIngredient(symbol, ingredient);
        }

        return recipe;
    }

    /**
     * Shapeless recipes ignore layout: the rows only supply symbol counts, and each symbol is
     * added as that many of its material.
     */
    private Recipe buildShapelessRecipe() {
        Map<Character, Integer> symbolCounts = countSymbolsForShapeless(config.crafting().recipe());
        // Null means a structural error; empty means every cell was blank or X.
        if (symbolCounts == null || symbolCounts.isEmpty()) {
            plugin.getLogger().warning("Shapeless crafting recipe needs 1-3 rows with at most 3 characters each.");
            return null;
        }

        ShapelessRecipe recipe = new ShapelessRecipe(recipeKey, buildResultItem());
        for (Map.Entry<Character, Integer> entry : symbolCounts.entrySet()) {
            Material ingredient = config.crafting().ingredients().get(entry.getKey());
            if (ingredient == null || ingredient == Material.AIR) {
                plugin.getLogger().warning("Missing/invalid ingredient mapping for symbol '"
                        + entry.getKey() + "' in shapeless recipe.");
                return null;
            }
            // With rows ["AXA", "B"] and A, B mapped, this adds two of A's material and one of
            // B's.
            recipe.addIngredient(entry.getValue(), ingredient);
        }

        return recipe;
    }

    private ItemStack buildResultItem() {
        return sackItemService.createSackItem();
    }

    /**
     * Turns X into spaces and pads every row to the widest row so Bukkit gets equal-length rows;
     * returns null for no rows, more than three, a null row, a row over three characters, or all
     * rows empty. Example: ["AXA", "B"] becomes ["A A", "B  "].
     */
    private List<String> normalizeShapedShape(List<String> rawLines) {
        if (rawLines == null || rawLines.isEmpty() || rawLines.size() > 3) {
            return null;
        }

        List<String> cleaned = new ArrayList<>();
        for (String line : rawLines) {
            if (line == null) {
                return null;
            }
            String replaced = line.replace(EMPTY_SLOT_SYMBOL, ' ');
            if (replaced.length() > 3) {
                return null;
            }
            cleaned.add(replaced);
        }

        if (cleaned.isEmpty()) {
            return null;
        }

        int maxWidth = 0;
        for (String row : cleaned) {
            maxWidth = Math.max(maxWidth, row.length());
        }
        maxWidth = Math.min(3, maxWidth);
        if (maxWidth <= 0) {
            return null;
        }

        List<String> normalized = new ArrayList<>();
        for (String row : cleaned) {
            normalized.add(padRight(row, maxWidth));
        }
        return normalized;
    }

    /**
     * Returns each non-space symbol once, in order of first appearance reading row by row.
     */
    private List<Character> collectUsedSymbols(List<String> shape) {
        List<Character> symbols = new ArrayList<>();
        for (String row : shape) {
            for (int i = 0; i < row.length(); i++) {
                char symbol = row.charAt(i);
                if (symbol != ' ' && !symbols.contains(symbol)) {
                    symbols.add(symbol);
                }
            }
        }
        return symbols;
    }

    /**
     * Unlike the shaped path, X and spaces are skipped rather than kept and rows need not match in
     * length; the LinkedHashMap keeps first-appearance order for adding ingredients.
     */
    private Map<Character, Integer> countSymbolsForShapeless(List<String> rawLines) {
        Map<Character, Integer> counts = new LinkedHashMap<>();
        if (rawLines == null || rawLines.isEmpty() || rawLines.size() > 3) {
            return null;
        }

        for (String line : rawLines) {
            if (line == null || line.length() > 3) {
                return null;
            }

            for (int i = 0; i < line.length(); i++) {
                char symbol = line.charAt(i);
                if (symbol == ' ' || symbol == EMPTY_SLOT_SYMBOL) {
                    continue;
                }
                counts.put(symbol, counts.getOrDefault(symbol, 0) + 1);
            }
        }

        return counts;
    }

    /**
     * Pads with spaces on the right; values already at or over the target length come back
     * unchanged.
     */
    private String padRight(String value, int targetLength) {
        if (value.length() >= targetLength) {
            return value;
        }
        StringBuilder builder = new StringBuilder(value);
        while (builder.length() < targetLength) {
            builder.append(' ');
        }
        return builder.toString();
    }
}
