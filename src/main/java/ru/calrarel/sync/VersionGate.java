package ru.calrarel.sync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client protocol check: the client announces its protocol through an {@code calrarel_sync:proto_N}
 * configuration channel, and clients below the configured minimum are disconnected with update
 * instructions. Also logs how long the configuration stage takes per joiner.
 */
final class VersionGate {

    private VersionGate() {}

    /** Protocol version announced by this build. */
    static final int PROTO = 56;
    /**
     * matches() requires the whole id, so "calrarel_sync:proto_56" yields 56, while an id with
     * anything before or after it is ignored.
     */
    private static final Pattern P = Pattern.compile("calrarel_sync:proto_(\\d+)");

    /**
     * Carries no data. The version lives in the channel name, e.g. calrarel_sync:proto_56 for PROTO
     * 56.
     */
    record Proto() implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Proto> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "proto_" + PROTO));
        static final StreamCodec<FriendlyByteBuf, Proto> CODEC = StreamCodec.unit(new Proto());
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void registerTypes() {
        try {
            // Registering the type is what lets this build announce its proto channel. A failure
            // is only logged, so startup continues without it.
            PayloadTypeRegistry.clientboundConfiguration().register(Proto.TYPE, Proto.CODEC);
        } catch (Throwable t) {
            CalrarelSync.LOG.warn("VersionGate: {}", t.toString());
        }
    }

    static void initServer(CalrarelConfig config) {
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            if (config == null || !config.client_version_check) return;
            // Stays 0 when the client announces no proto channel, which selects the launcher
            // wording in message().
            int best = 0;
            // Takes the highest announced version, so a client listing several proto channels is
            // judged by its newest.
            for (Identifier id : ServerConfigurationNetworking.getSendable(handler)) {
                Matcher m = P.matcher(id.toString());
                if (m.matches()) best = Math.max(best, Integer.parseInt(m.group(1)));
            }
            // Clamped to at least 1, so with the check on, a client announcing no version is
            // always refused. Example: min_client_protocol 0 gives floor 1, and best 0 fails.
            int floor = Math.max(1, config.min_client_protocol);
            if (best >= floor) return;
            String who = "?";
            try {
                who = handler.getOwner().name();
            } catch (Throwable ignored) {
                // name unavailable — who stays a placeholder
            }
            CalrarelSync.LOG.info("CALRAREL version gate: {} has client protocol {} < {} — asked to update",
                    who, best, floor);
            handler.disconnect(message(best));
        });
    }

    /**
     * Configuration-stage start times by player id: the duration is logged on join, or on a
     * disconnect that happens before the player reaches the game.
     */
    private static final Map<UUID, Long> CFG_START = new ConcurrentHashMap<>();

    static void initTiming() {
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register((handler, server) -> {
            try {
                // Keyed by profile id so the JOIN handler can find the entry through the player's
                // UUID.
                CFG_START.put(handler.getOwner().id(), System.currentTimeMillis());
            } catch (Throwable ignored) {
                // timing for this joiner is simply not measured
            }
        });
        // Reports joiners who drop out while still in configuration.
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> {
            try {
                Long t0 = CFG_START.get(handler.getOwner().id());
                if (t0 == null) return;
                // Skipped when the player is already in the player list, leaving that entry to the
                // JOIN handler.
                if (server.getPlayerList().getPlayer(handler.getOwner().id()) != null) return;
                // Removed here so joiners who drop out do not stay in the map.
                CFG_START.remove(handler.getOwner().id());
                CalrarelSync.LOG.info("CALRAREL join-timing: {} left during configuration after {} ms",
                        handler.getOwner().name(), System.currentTimeMillis() - t0);
                ServerHealth.onConfigFail(handler.getOwner().name(), System.currentTimeMillis() - t0);
            } catch (Throwable ignored) {
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // remove rather than get, so each start time is reported once.
            Long t0 = CFG_START.remove(handler.getPlayer().getUUID());
            if (t0 != null) {
                CalrarelSync.LOG.info("CALRAREL join-timing: {} configuration took {} ms",
                        handler.getPlayer().getGameProfile().name(), System.currentTimeMillis() - t0);
                ServerHealth.onJoin(handler.getPlayer().getGameProfile().name(), System.currentTimeMillis() - t0);
            }
        });
    }

    static Component message(int best) {
        // best 0 means no version was announced at all (old build or not started through the
        // launcher). Any other value means an outdated mod.
        String what = best == 0
                ? "§b§lCALRAREL§r\n\n§fУ тебя старая версия сборки CALRAREL (до 0.56)\n§fили игра запущена не через лаунчер CALRAREL."
                : "§b§lCALRAREL§r\n\n§fУ тебя устаревшая версия мода CALRAREL Sync.";
        return Component.literal(what
                + "\n\n§eЧто сделать:§r\n"
                + "§f1. Закрой игру.\n"
                + "§f2. Открой лаунчер CALRAREL и нажми «Играть» —\n"
                + "§f    обновление скачается само.\n\n"
                + "§7Если не помогло — напиши администрации\n"
                + "§7и приложи файл logs/latest.log из папки игры.");
    }
}
