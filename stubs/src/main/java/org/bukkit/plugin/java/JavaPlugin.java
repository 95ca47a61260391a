// Stand-in for the Paper server API: the base class of a plug-in loaded from a jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;

    /**
     * Called by the host before enabling, with the name from plugin.yml.
     */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Reads a file of the plug-in's own jar, or returns null.
     */
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /**
     * Copies a file of the plug-in's own jar to the same path in the data folder.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File output = new File(dataFolder, resourcePath);
        try (InputStream input = getResource(resourcePath)) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (output.exists() && !replace) {
                getLogger().warning("Could not save " + output.getName() + " because it already exists.");
                return;
            }
            Files.createDirectories(output.getParentFile().toPath());
            Files.copy(input, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
