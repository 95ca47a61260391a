/*
 * Turns a pouch item into a tool that captures an entity into the item with a right click and
 * spawns it back with a sneaking right click. onCapture and onRelease both first reduce a stacked
 * pouch to a single item. They then run the capture checks or hand off to releaseStoredEntity.
 * Entity state passes through EntityDataSerializer, and SackItemService rebuilds the pouch, which
 * replaces the stack in the same hand. A per-player capture cooldown is kept in a concurrent map,
 * and two more handlers stop pouches from taking durability damage or being placed.
 */
package me.dalveRo.gameplay;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dalveRo.config.DalveRoConfig;
import me.dalveRo.entity.EntityDataSerializer;
import me.dalveRo.messages.MessageService;
import me.dalveRo.sack.SackItemService;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class DalveRoGameplayListener implements Listener {

    /**
     * Entity types treated as bosses by validateCaptureTarget; any of these is refused unless the
     * allowBosses setting is on.
     */
    private static final Set<EntityType> BOSS_TYPES = EnumSet.of(
            EntityType.ENDER_DRAGON,
            EntityType.WITHER,
            EntityType.ELDER_GUARDIAN,
            EntityType.WARDEN
    );

    private final DalveRoConfig config;
    private final SackItemService sackItemService;
    private final EntityDataSerializer entityDataSerializer;
    private final MessageService messageService;
    /**
     * Per-player expiry time in epoch milliseconds for the capture cooldown. Entries are written
     * after a successful capture and removed lazily once isOnCooldown sees them expired.
     */
    private final Map<UUID, Long> captureCooldownUntil = new ConcurrentHashMap<>();

    public DalveRoGameplayListener(
            DalveRoConfig config,
            SackItemService sackItemService,
            EntityDataSerializer entityDataSerializer,
            MessageService messageService
    ) {
        this.config = config;
        this.sackItemService = sackItemService;
        this.entityDataSerializer = entityDataSerializer;
        this.messageService = messageService;
    }

    /**
     * Handles a right click on an entity with a pouch. Sneaking releases the stored entity above
     * the clicked one. Otherwise the checks run in order (pouch already full, cooldown, capture
     * rules, serialization, building the filled item), and the first failure messages the player.
     * Every path that sees a pouch cancels the event, so the normal entity interaction never
     * happens.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCapture(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        EquipmentSlot hand = event.getHand();
        ItemStack item = getItemFromHand(player, hand);

        if (!sackItemService.isSack(item)) {
            return;
        }

        // Splitting the stack first makes every later step, including a release, work on exactly
        // one pouch.
        item = normalizePouchStack(player, hand, item);

        if (player.isSneaking()) {
            event.setCancelled(true);
            releaseStoredEntity(player, hand, item, resolveEntityReleaseLocation(player, event.getRightClicked()));
            return;
        }

        if (sackItemService.getStoredEntity(item).isPresent()) {
            player.sendMessage(messageService.sackAlreadyContainsEntity());
            event.setCancelled(true);
            return;
        }

        if (isOnCooldown(player.getUniqueId())) {
            player.sendMessage(messageService.onCooldown());
            event.setCancelled(true);
            return;
        }

        Entity target = event.getRightClicked();
        String denyReason = validateCaptureTree(target);
        if (denyReason != null) {
            player.sendMessage(denyReason);
            event.setCancelled(true);
            return;
        }

        EntityType entityType = target.getType();
        Optional<EntityDataSerializer.SerializedEntity> serializedData = entityDataSerializer.serialize(target);
        if (serializedData.isEmpty()) {
            player.sendMessage(messageService.captureFailed());
            event.setCancelled(true);
            return;
        }

        EntityDataSerializer.SerializedEntity serializedEntity = serializedData.get();
        Optional<ItemStack> filledPouch = sackItemService.withStoredEntity(item, entityType, serializedEntity.data());
        if (filledPouch.isEmpty()) {
            player.sendMessage(messageService.captureFailed());
            event.setCancelled(true);
            return;
        }

        // The filled pouch goes into the hand before the entity is removed, so a capture never
        // removes the entity without storing it.
        setItemInHand(player, hand, filledPouch.get());

        playCaptureEffects(target.getLocation());
        removeCapturedEntities(target, serializedEntity.includesPassengers());
        // The cooldown starts only after a capture that succeeds; a denied or failed attempt
        // leaves it unchanged.
        applyCaptureCooldown(player.getUniqueId());

        event.setCancelled(true);
        if (config.settings().captureMessage()) {
            player.sendMessage(messageService.captureSuccess(formatEntityType(entityType)));
        }
    }

    /**
     * Not marked ignoreCancelled, because the air-click case described below must still reach the
     * pouch logic.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRelease(PlayerInteractEvent event) {
        Action action = event.getAction();
        // An air click arrives already cancelled, as no block is used, so only a denied use of the
        // held item skips the pouch.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK
                || event.useItemInHand() == Event.Result.DENY) {
            return;
        }

        EquipmentSlot hand = event.getHand();
        ItemStack item = getItemFromHand(event.getPlayer(), hand);

        if (!sackItemService.isSack(item)) {
            return;
        }

        item = normalizePouchStack(event.getPlayer(), hand, item);

        // Cancelled before the sneak check, so a plain right click with a pouch also does nothing
        // by vanilla rules.
        event.setCancelled(true);

        if (!event.getPlayer().isSneaking()) {
            return;
        }

        // For an air click the clicked block is null, and resolveSpawnLocation falls back to a ray
        // trace or to a point in front of the player.
        releaseStoredEntity(event.getPlayer(), hand, item, resolveSpawnLocation(event.getPlayer(), event.getClickedBlock()));
    }

    /**
     * Keeps pouches from losing durability when the game would damage the held item.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPouchDamage(PlayerItemDamageEvent event) {
        if (sackItemService.isSack(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * Keeps a pouch from being placed as a block, so it always stays an item.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPouchPlace(BlockPlaceEvent event) {
        if (sackItemService.isSack(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    /**
     * Releases the entity stored in the pouch at spawnLocation; an empty pouch returns silently.
     * The empty replacement item is built before spawning, so a failure to build it spawns
     * nothing. The hand is changed only after the spawn succeeds, so on any failure the pouch
     * keeps its stored entity.
     */
    private void releaseStoredEntity(Player player, EquipmentSlot hand, ItemStack item, Location spawnLocation) {
        Optional<EntityType> storedEntityType = sackItemService.getStoredEntity(item);
        if (storedEntityType.isEmpty()) {
            return;
        }

        Optional<ItemStack> emptyPouch = sackItemService.withStoredEntity(item, null, null);
        if (emptyPouch.isEmpty()) {
            player.sendMessage(messageService.releaseFailed());
            return;
        }

        Optional<Entity> spawned = spawnFromStoredData(player, storedEntityType.get(), item, spawnLocation);
        if (spawned.isEmpty()) {
            player.sendMessage(messageService.releaseFailed());
            return;
        }

        playReleaseEffects(spawnLocation);
        setItemInHand(player, hand, emptyPouch.get());
    }

    /**
     * Any hand other than OFF_HAND, including null, reads the main hand.
     */
    private ItemStack getItemFromHand(Player player, EquipmentSlot hand) {
        if (hand == EquipmentSlot.OFF_HAND) {
            return player.getInventory().getItemInOffHand();
        }
        return player.getInventory().getItemInMainHand();
    }

    private void setItemInHand(Player player, EquipmentSlot hand, ItemStack item) {
        if (hand == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(item);
            return;
        }
        player.getInventory().setItemInMainHand(item);
    }

    /**
     * A player counts as on cooldown while the current time is before their stored expiry. The
     * two-argument remove deletes the entry only if it still holds the expiry just read, so a
     * newer cooldown written in between is kept.
     */
    private boolean isOnCooldown(UUID playerId) {
        Long until = captureCooldownUntil.get(playerId);
        if (until == null) {
            return false;
        }

        if (System.currentTimeMillis() < until) {
            return true;
        }

        captureCooldownUntil.remove(playerId, until);
        return false;
    }

    private void applyCaptureCooldown(UUID playerId) {
        // Cooldown is configured in ticks; one tick is 50 ms.
        long millis = config.settings().captureCooldown() * 50L;
        if (millis <= 0L) {
            captureCooldownUntil.remove(playerId);
            return;
        }

        captureCooldownUntil.put(playerId, System.currentTimeMillis() + millis);
    }

    /**
     * Returns the message for the first rule that refuses the entity, or null if it may be
     * captured. Checks run in this order: player, not living and not a vehicle, boss, blacklist,
     * whitelist, vehicle, hostile (Monster), passive. Passive means any entity that is neither a
     * Monster nor a vehicle.
     */
    private String validateCaptureTarget(Entity entity) {
        if (entity instanceof Player) {
            return messageService.cannotCapturePlayers();
        }

        EntityType type = entity.getType();
        boolean isConfiguredVehicle = isVehicleType(type);

        if (!(entity instanceof LivingEntity) && !isConfiguredVehicle) {
            return messageService.onlyLivingOrVehicles();
        }

        boolean isBoss = BOSS_TYPES.contains(type);
        if (isBoss && !config.settings().allowBosses()) {
            return messageService.bossesDisabled();
        }

        // A blacklisted type is refused unless it is a boss and bosses are allowed. Bosses while
        // bosses are disallowed were already refused above.
        if (config.blacklist().enabled() && config.blacklist().entities().contains(type)) {
            if (!isBoss || !config.settings().allowBosses()) {
                return messageService.blacklisted();
            }
        }

        if (config.whitelist().enabled() && !config.whitelist().entities().contains(type)) {
            return messageService.notWhitelisted();
        }

        if (isConfiguredVehicle && !config.settings().allowVehicles()) {
            return messageService.vehiclesDisabled();
        }

        boolean hostile = entity instanceof Monster;
        if (hostile && !config.settings().allowHostile()) {
            return messageService.hostileDisabled();
        }

        boolean passive = !hostile && !isConfiguredVehicle;
        if (passive && !config.settings().allowPassive()) {
            return messageService.passiveDisabled();
        }

        return null;
    }

    /**
     * Validates the root and every passenger riding it, directly or through other passengers, and
     * returns the first denial found. The whole stack is checked even if the serializer later
     * stores only the root.
     */
    private String validateCaptureTree(Entity root) {
        for (Entity entity : collectEntityTree(root)) {
            String denyReason = validateCaptureTarget(entity);
            if (denyReason != null) {
                return denyReason;
            }
        }

        return null;
    }

    private List<Entity> collectEntityTree(Entity root) {
        List<Entity> entities = new ArrayList<>();
        collectEntityTree(root, entities, new HashSet<>());
        return entities;
    }

    /**
     * Depth-first, root before its passengers. The visited set of UUIDs stops an entity from being
     * added twice.
     */
    private void collectEntityTree(Entity entity, List<Entity> entities, Set<UUID> visited) {
        if (!visited.add(entity.getUniqueId())) {
            return;
        }

        entities.add(entity);
        for (Entity passenger : entity.getPassengers()) {
            collectEntityTree(passenger, entities, visited);
        }
    }

    /**
     * When the serializer reports that passengers were not included, only the root is removed and
     * its passengers stay in the world.
     */
    private void removeCapturedEntities(Entity root, boolean passengersWereSerialized) {
        if (!passengersWereSerialized) {
            root.remove();
            return;
        }

        // Remove passengers before the entities they ride.
        List<Entity> entities = collectEntityTree(root);
        // collectEntityTree lists each vehicle before its passengers, so walking it backwards
        // removes riders first.
        for (int index = entities.size() - 1; index >= 0; index--) {
            entities.get(index).remove();
        }
    }

    /**
     * Prefers the top centre of the clicked block, offset by 0.5, 1.0 and 0.5. Next comes the
     * first non-air block within 6 blocks of the player's line of sight. Failing both, it uses a
     * point 1.5 blocks along the look direction, pitch included, raised 0.1.
     */
    private Location resolveSpawnLocation(Player player, Block clickedBlock) {
        if (clickedBlock != null) {
            return clickedBlock.getLocation().add(0.5, 1.0, 0.5);
        }

        Block targetBlock = player.getTargetBlockExact(6);
        if (targetBlock != null && targetBlock.getType() != Material.AIR) {
            return targetBlock.getLocation().add(0.5, 1.0, 0.5);
        }

        Location base = player.getLocation().clone();
        return base.add(base.getDirection().normalize().multiply(1.5)).add(0.0, 0.1, 0.0);
    }

    /**
     * Lowers the health of every living entity in the released stack by the configured percentage,
     * clamped to 0 to 100. For example, a 25 percent penalty on 20 health gives 20 * 0.75 = 15.
     * The result is never below 1, so even a 100 percent penalty leaves 1 health and never kills.
     */
    private void applyReleaseHealthPenalty(Entity root) {
        int penaltyPercent = Math.max(0, Math.min(100, config.settings().releaseHealthPenalty()));
        if (penaltyPercent <= 0) {
            return;
        }

        double factor = (100.0 - penaltyPercent) / 100.0;
        for (Entity entity : collectEntityTree(root)) {
            if (!(entity instanceof LivingEntity livingEntity)) {
                continue;
            }

            double maxHealth = livingEntity.getMaxHealth();
            double reducedHealth = Math.max(1.0, Math.min(maxHealth, livingEntity.getHealth() * factor));
            livingEntity.setHealth(reducedHealth);
        }
    }

    /**
     * With stored bytes, the entity is rebuilt from them and moved to the location; without them,
     * a fresh entity of fallbackType is spawned. A rebuilt entity that cannot be placed is removed
     * again, and any RuntimeException from the fallback spawn yields an empty result.
     */
    private Optional<Entity> spawnFromStoredData(Player player, EntityType fallbackType, ItemStack pouchItem, Location location) {
        Optional<byte[]> serialized = sackItemService.getStoredEntityData(pouchItem);
        if (serialized.isPresent()) {
            World world = location.getWorld();
            if (world == null) {
                return Optional.empty();
            }

            Optional<Entity> restored = entityDataSerializer.deserialize(serialized.get(), world);
            if (restored.isEmpty()) {
                return Optional.empty();
            }

            Entity entity = restored.get();
            if (!ensureEntityAtLocation(entity, location)) {
                entity.remove();
                return Optional.empty();
            }

            applyReleaseHealthPenalty(entity);
            return Optional.of(entity);
        }

        try {
            Entity spawned = player.getWorld().spawnEntity(location, fallbackType);
            applyReleaseHealthPenalty(spawned);
            return Optional.of(spawned);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Spawns an entity that is not yet in a world. An entity already in a world passes if it is
     * within 2 blocks, or else is teleported and checked again.
     */
    private boolean ensureEntityAtLocation(Entity entity, Location location) {
        if (!entity.isInWorld()) {
            return entity.spawnAt(location, CreatureSpawnEvent.SpawnReason.CUSTOM);
        }

        if (sameWorldAndNearby(entity.getLocation(), location)) {
            return true;
        }

        if (!entity.teleport(location)) {
            return false;
        }

        return sameWorldAndNearby(entity.getLocation(), location);
    }

    private Location resolveEntityReleaseLocation(Player player, Entity clickedEntity) {
        // Places the release point just above the clicked entity, at least 0.5 up. For example, a
        // height of 1.8 gives 1.9, while a height of 0.2 gives 0.5.
        double heightOffset = Math.max(0.5, clickedEntity.getHeight() + 0.1);
        Location aboveEntity = clickedEntity.getLocation().clone().add(0.0, heightOffset, 0.0);
        if (aboveEntity.getWorld() != null) {
            return aboveEntity;
        }

        return resolveSpawnLocation(player, null);
    }

    /**
     * Puts one copy of the held pouch, refreshed by SackItemService where possible, back in the
     * hand and returns it. Every extra item in the stack is replaced by a new empty pouch added to
     * the inventory, and anything that does not fit is dropped at the player. For example, a stack
     * of 3 leaves 1 pouch in hand and adds 2 empty ones.
     */
    private ItemStack normalizePouchStack(Player player, EquipmentSlot hand, ItemStack item) {
        int originalAmount = item.getAmount();
        ItemStack singlePouch = item.clone();
        singlePouch.setAmount(1);

        ItemStack normalizedPouch = sackItemService.refreshVisual(singlePouch).orElse(singlePouch);
        setItemInHand(player, hand, normalizedPouch);

        // Split a stacked pouch: the rest of the stack is handed back as empty pouches.
        for (int count = 1; count < originalAmount; count++) {
            ItemStack emptyPouch = sackItemService.createSackItem();
            player.getInventory().addItem(emptyPouch).values()
                    .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }

        return normalizedPouch;
    }

    /**
     * Two locations match only if both worlds are non-null and equal and the squared distance is
     * at most 4, meaning within 2 blocks.
     */
    private boolean sameWorldAndNearby(Location first, Location second) {
        World firstWorld = first.getWorld();
        World secondWorld = second.getWorld();
        if (firstWorld == null || secondWorld == null || !firstWorld.equals(secondWorld)) {
            return false;
        }

        return first.distanceSquared(second) <= 4.0;
    }

    private void playCaptureEffects(Location location) {
        DalveRoConfig.Effects effects = config.effects();
        playConfiguredSound(location, effects.captureSound());
        if (effects.spawnParticles()) {
            spawnActionParticles(location);
        }
    }

    private void playReleaseEffects(Location location) {
        DalveRoConfig.Effects effects = config.effects();
        playConfiguredSound(location, effects.releaseSound());
        if (effects.spawnParticles()) {
            spawnActionParticles(location);
        }
    }

    /**
     * A location without a world plays nothing; volume and pitch are fixed at 1.
     */
    private void playConfiguredSound(Location location, Sound sound) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }

        world.playSound(location, sound, 1.0F, 1.0F);
    }

    private void spawnActionParticles(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }

        // Spawns 16 cloud particles 0.4 above the location, spread 0.25 on each axis.
        world.spawnParticle(Particle.CLOUD, location.clone().add(0.0, 0.4, 0.0), 16, 0.25, 0.25, 0.25, 0.01);
    }

    /**
     * Matches by enum name: anything containing MINECART, or ending in _BOAT or _RAFT, counts as a
     * vehicle.
     */
    private boolean isVehicleType(EntityType type) {
        String name = type.name();
        return name.contains("MINECART") || name.endsWith("_BOAT") || name.endsWith("_RAFT");
    }

    /**
     * Builds a readable name from the enum constant, so ENDER_DRAGON becomes "Ender Dragon". Empty
     * pieces from repeated underscores are skipped, so no double spaces appear.
     */
    private String formatEntityType(EntityType entityType) {
        String[] words = entityType.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            if (!builder.isEmpty()) {
                builder.append(' ');
            }

            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }

        return builder.toString();
    }
}
