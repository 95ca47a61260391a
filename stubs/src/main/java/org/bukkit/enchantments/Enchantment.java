// Stand-in for the Paper server API: an enchantment; the stand-in has none to apply.
package org.bukkit.enchantments;

public abstract class Enchantment {
}
