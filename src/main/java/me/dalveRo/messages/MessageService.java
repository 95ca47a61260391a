/*
 * Builds the chat lines the gameplay listener sends. Each public method fetches one key from the
 * config's messages map and passes it through text, which reads '&' codes and writes them back in
 * section-sign form. captureSuccess also puts the entity name in place of its placeholder.
 */
package me.dalveRo.messages;

import me.dalveRo.config.DalveRoConfig;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Chat texts from the config's messages section, with '&' colour codes turned into the section sign
 * form that Player.sendMessage(String) shows.
 */
public final class MessageService {
    /**
     * Replaced after the colour conversion, so an '&' inside an entity name stays literal text.
     */
    private static final String ENTITY_PLACEHOLDER = "%entity%";
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    private final DalveRoConfig config;

    public MessageService(DalveRoConfig config) {
        this.config = config;
    }

    public String sackAlreadyContainsEntity() {
        return text("sack-already-contains-entity");
    }

    public String onCooldown() {
        return text("on-cooldown");
    }

    public String captureFailed() {
        return text("capture-failed");
    }

    public String captureSuccess(String entity) {
        return text("capture-success").replace(ENTITY_PLACEHOLDER, entity);
    }

    public String releaseFailed() {
        return text("release-failed");
    }

    public String cannotCapturePlayers() {
        return text("cannot-capture-players");
    }

    public String onlyLivingOrVehicles() {
        return text("only-living-or-vehicles");
    }

    public String bossesDisabled() {
        return text("bosses-disabled");
    }

    public String blacklisted() {
        return text("blacklisted");
    }

    public String notWhitelisted() {
        return text("not-whitelisted");
    }

    public String vehiclesDisabled() {
        return text("vehicles-disabled");
    }

    public String hostileDisabled() {
        return text("hostile-disabled");
    }

    public String passiveDisabled() {
        return text("passive-disabled");
    }

    private String text(String key) {
        // Parsing with the ampersand serializer and writing with the section serializer turns
        // "&aCaptured" into "§aCaptured". Each call converts the text again; nothing is cached.
        return SECTION.serialize(AMPERSAND.deserialize(config.messages().get(key)));
    }
}
