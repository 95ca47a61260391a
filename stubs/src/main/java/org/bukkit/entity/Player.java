// Stand-in for the Paper server API: a player, who keeps the chat lines and pack requests sent to them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.resource.ResourcePackRequest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class Player extends LivingEntity implements Audience {
    private static final double EYE_HEIGHT = 1.62;
    private static final double RAY_STEP = 0.05;

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> receivedMessages = new ArrayList<>();
    private ItemStack itemOnCursor = new ItemStack(Material.AIR);
    private ResourcePackRequest resourcePackRequest;
    private boolean sneaking;
    private boolean online;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, UUID.randomUUID(), location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Set by the host when the player joins or quits.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void sendMessage(String message) {
        receivedMessages.add(message);
    }

    public List<String> getReceivedMessages() {
        return List.copyOf(receivedMessages);
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        this.resourcePackRequest = request;
    }

    /**
     * The last pack request sent to this player, or null.
     */
    public ResourcePackRequest getResourcePackRequest() {
        return resourcePackRequest;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return itemOnCursor.clone();
    }

    public void setItemOnCursor(ItemStack item) {
        this.itemOnCursor = item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    /**
     * Walks from the eyes along the look direction and returns the first block that is not air.
     */
    public Block getTargetBlockExact(int maxDistance) {
        Location point = getLocation().add(0.0, EYE_HEIGHT, 0.0);
        Vector step = point.getDirection().multiply(RAY_STEP);
        for (double walked = 0.0; walked <= maxDistance; walked += RAY_STEP) {
            Block block = getWorld().getBlockAt((int) Math.floor(point.getX()), (int) Math.floor(point.getY()),
                    (int) Math.floor(point.getZ()));
            if (block.getType() != Material.AIR) {
                return block;
            }
            point.add(step);
        }
        return null;
    }
}
