/*
 * Serves the exported pack from a small built-in HTTP server and offers it to each player shortly
 * after they join. start exports and hashes the pack, then opens the server unless the config says
 * the server uses its own pack; stop shuts it down. Login records the host the client connected
 * through, join schedules a delayed sendTo, and quit drops both. sendTo builds a URL from that
 * host (or the server-ip setting), the fixed pack port and the SHA-1 hash, and sends it as an
 * optional request that replaces the client's current packs.
 */
package me.dalveRo.resourcepack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dalveRo.config.DalveRoConfig;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ResourcePackService implements Listener {
    private static final String PACK_ENDPOINT = "/dalvero-pack.zip";
    /**
     * Binding to every interface lets the pack be fetched on whatever address the player used to
     * reach the game.
     */
    private static final String PACK_BIND_ADDRESS = "0.0.0.0";
    /**
     * This port is both bound here and written into every pack URL, so the two always agree; it is
     * separate from the game port.
     */
    private static final int PACK_PORT = 25568;

    private final JavaPlugin plugin;
    private final DalveRoConfig.ResourcePack config;
    private final BundledResourcePackManager bundledResourcePackManager;
    /**
     * Login hostname per player. An entry lives from an allowed login until the delayed send after
     * join, or until quit.
     */
    private final Map<UUID, String> connectionHosts = new ConcurrentHashMap<>();
    /**
     * The delayed send per player, cancelled on quit so that it never runs for a later login.
     */
    private final Map<UUID, BukkitTask> pendingSends = new ConcurrentHashMap<>();

    private HttpServer httpServer;
    private ExecutorService executorService;
    private File packFile;
    /**
     * Kept in memory so each HTTP request writes the same array without touching the file.
     */
    private byte[] packBytes;
    /**
     * Non-null only after a successful load; sendTo treats null as "nothing to send".
     */
    private byte[] packHash;
    /**
     * Lowercase hex of the SHA-1 hash (40 characters), used as the client hash check, in the pack
     * id and as the URL version.
     */
    private String packHashHex;

    public ResourcePackService(
            JavaPlugin plugin,
            DalveRoConfig.ResourcePack config,
            BundledResourcePackManager bundledResourcePackManager
    ) {
        this.plugin = plugin;
        this.config = config;
        this.bundledResourcePackManager = bundledResourcePackManager;
    }

    public void start() {
        // Export must come before loading, because loadPackData reads from this file.
        this.packFile = bundledResourcePackManager.ensureExported();

        // On a read failure no server is created, so httpServer stays null and every later sendTo
        // returns early.
        if (!loadPackData()) {
            return;
        }

        // The pack is still loaded here, but without a server nothing is ever sent.
        if (config.ownResourcePack()) {
            plugin.getLogger().info("Skipping DalveRo pack sending because own-resource-pack=true.");
            return;
        }

        try {
            InetSocketAddress bindAddress = new InetSocketAddress(PACK_BIND_ADDRESS, PACK_PORT);
            this.httpServer = HttpServer.create(bindAddress, 0);
            // A single daemon thread serves requests one at a time and does not keep the JVM alive
            // on shutdown.
            this.executorService = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "DalveRo-ResourcePackServer");
                thread.setDaemon(true);
                return thread;
            });
            httpServer.setExecutor(executorService);
            httpServer.createContext(PACK_ENDPOINT, this::handlePackRequest);
            httpServer.start();
            plugin.getLogger().info("DalveRo resource pack server started on port " + PACK_PORT + ".");
        } catch (IOException | IllegalArgumentException exception) {
            plugin.getLogger().warning("Could not start DalveRo resource pack server: " + exception.getMessage());
        }
    }

    public void stop() {
        if (httpServer != null) {
            // A delay of 0 stops at once without waiting for downloads in progress.
            httpServer.stop(0);
            httpServer = null;
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }

        connectionHosts.clear();
    }

    /**
     * Returns silently when the server uses its own pack, the pack was never hashed or the HTTP
     * server is not running.
     */
    public void sendTo(Player player) {
        if (config.ownResourcePack() || packHash == null || httpServer == null) {
            return;
        }

        String host = resolvePublicHost(player);
        if (host == null) {
            plugin.getLogger().warning("Could not determine the server hostname for player "
                    + player.getName() + ". The DalveRo resource pack was not sent.");
            return;
        }

        String packUrl = createPackUrl(host);
        // A name-based UUID from the hash gives identical pack content the same id, and changed
        // content a new one.
        ResourcePackInfo packInfo = ResourcePackInfo.resourcePackInfo(
                UUID.nameUUIDFromBytes(packHashHex.getBytes(StandardCharsets.UTF_8)),
                URI.create(packUrl),
                packHashHex
        );

        // replace(true) swaps out packs the client already has; required(false) lets the player
        // decline without being kicked.
        ResourcePackRequest request = ResourcePackRequest.resourcePackRequest()
                .packs(packInfo)
                .replace(true)
                .required(false)
                .build();

        player.sendResourcePacks(request);
    }

    /**
     * MONITOR runs after other plugins, so the login result read below is the final one.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        if (config.ownResourcePack()) {
            return;
        }

        // Keeps only the host part of the address the client typed, without the port, so the pack
        // URL reaches the same machine. A refused login never joins or quits, so it stores nothing.
        String hostname = extractHost(event.getHostname());
        if (hostname != null && event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            connectionHosts.put(event.getPlayer().getUniqueId(), hostname);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (config.ownResourcePack()) {
            return;
        }

        // Runs 40 ticks after join unless the player quits first. The host entry is dropped after
        // this attempt.
        pendingSends.put(event.getPlayer().getUniqueId(), Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (event.getPlayer().isOnline()) {
                sendTo(event.getPlayer());
            }
            connectionHosts.remove(event.getPlayer().getUniqueId());
        }, 40L));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Covers players who leave before the delayed send runs, and cancels that send so that a
        // rejoin within the delay keeps its own host entry.
        connectionHosts.remove(event.getPlayer().getUniqueId());
        BukkitTask pendingSend = pendingSends.remove(event.getPlayer().getUniqueId());
        if (pendingSend != null) {
            pendingSend.cancel();
        }
    }

    /**
     * Reads the whole zip into memory and hashes it; returns false and logs on any read or digest
     * failure.
     */
    private boolean loadPackData() {
        try {
            packBytes = Files.readAllBytes(packFile.toPath());
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            packHash = digest.digest(packBytes);
            packHashHex = HexFormat.of().formatHex(packHash);
            return true;
        } catch (IOException | NoSuchAlgorithmException exception) {
            plugin.getLogger().warning("Could not load bundled DalveRo resource pack: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Only GET gets the pack; other methods get 405 and an empty pack gets 404, both with no body
     * (length -1).
     */
    private void handlePackRequest(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }

            if (packBytes == null || packBytes.length == 0) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            // The URL carries the hash as ?v=, so new content means a new URL, which makes a
            // year-long immutable cache usable. The query itself is never read, and any value gets
            // the current bytes.
            exchange.getResponseHeaders().add("Cache-Control", "public, max-age=31536000, immutable");
            exchange.sendResponseHeaders(200, packBytes.length);

            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(packBytes);
            }
        } finally {
            // Closing in finally frees the exchange on early returns and on write failures alike.
            exchange.close();
        }
    }

    /**
     * Prefers the hostname from the player's own login, then the server-ip setting. Returns null
     * when both are missing, blank or a wildcard such as 0.0.0.0.
     */
    private String resolvePublicHost(Player player) {
        String connectionHost = connectionHosts.get(player.getUniqueId());
        if (connectionHost != null) {
            return connectionHost;
        }

        String serverIp = extractHost(plugin.getServer().getIp());
        if (serverIp != null && !isWildcardAddress(serverIp)) {
            return serverIp;
        }

        return null;
    }

    private String createPackUrl(String host) {
        String urlHost = host;
        if (host.contains(":") && !host.startsWith("[")) {
            urlHost = "[" + host + "]";
        }

        return "http://" + urlHost + ":" + PACK_PORT + PACK_ENDPOINT + "?v=" + packHashHex;
    }

    /**
     * Strips a port from a host string. "[::1]:25565" gives "::1" and "play.example.net:25565"
     * gives "play.example.net". A bare IPv6 address such as "::1" is returned whole, and null or
     * blank input gives null.
     */
    private String extractHost(String rawHost) {
        if (rawHost == null) {
            return null;
        }

        String value = rawHost.trim();
        if (value.isEmpty()) {
            return null;
        }

        if (value.startsWith("[")) {
            int closingBracket = value.indexOf(']');
            if (closingBracket > 1) {
                return value.substring(1, closingBracket);
            }
        }

        int firstColon = value.indexOf(':');
        int lastColon = value.lastIndexOf(':');
        // Exactly one colon means host:port. Several colons mean an unbracketed IPv6 address,
        // which must not be cut.
        if (firstColon > 0 && firstColon == lastColon) {
            return value.substring(0, firstColon);
        }

        return value;
    }

    /**
     * Matches only these three exact spellings of the unspecified address.
     */
    private boolean isWildcardAddress(String host) {
        return "0.0.0.0".equals(host)
                || "::".equals(host)
                || "0:0:0:0:0:0:0:0".equals(host);
    }
}
