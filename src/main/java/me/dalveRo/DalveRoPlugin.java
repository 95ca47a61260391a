package me.dalveRo;

import me.dalveRo.config.DalveRoConfig;
import me.dalveRo.crafting.CraftingRecipeService;
import me.dalveRo.entity.EntityDataSerializer;
import me.dalveRo.gameplay.DalveRoGameplayListener;
import me.dalveRo.messages.MessageService;
import me.dalveRo.resourcepack.BundledResourcePackManager;
import me.dalveRo.resourcepack.ResourcePackService;
import me.dalveRo.sack.SackItemService;
import me.dalveRo.sack.SackVisualSyncService;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class: loads the config, registers the pouch recipe and listeners, and starts the
 * pouch sync and the resource pack server.
 */
public final class DalveRoPlugin extends JavaPlugin {
    private SackVisualSyncService sackVisualSyncService;
    private ResourcePackService resourcePackService;

    @Override
    public void onEnable() {
        DalveRoConfig config = DalveRoConfig.load(this);
        SackItemService sackItemService = new SackItemService(this, config);
        PluginManager pluginManager = getServer().getPluginManager();

        new CraftingRecipeService(this, config, sackItemService).registerRecipe();
        pluginManager.registerEvents(new DalveRoGameplayListener(
                config, sackItemService, new EntityDataSerializer(), new MessageService(config)), this);

        sackVisualSyncService = new SackVisualSyncService(this, sackItemService);
        pluginManager.registerEvents(sackVisualSyncService, this);
        sackVisualSyncService.start();

        resourcePackService = new ResourcePackService(this, config.resourcePack(), new BundledResourcePackManager(this));
        pluginManager.registerEvents(resourcePackService, this);
        resourcePackService.start();
    }

    /**
     * Stops the sync timer and the pack server, so the port is free for the next enable.
     */
    @Override
    public void onDisable() {
        if (sackVisualSyncService != null) {
            sackVisualSyncService.stop();
        }
        if (resourcePackService != null) {
            resourcePackService.stop();
        }
    }
}
