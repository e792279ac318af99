package com.miralia.somethingfeelsoffremasteredmod.core.perceive;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Sends server-initiated custom payloads only to real, connected players whose client holds
 * the payload's channel. Dropped and failed sends are logged once.
 */
@EventBusSubscriber(modid = "miralia")
public final class PayloadSender {
    private PayloadSender() {
    }

    /** (uuid | type id) keys; a player's entries are dropped on logout. */
    private static final Set<String> LOGGED_MISSING = new HashSet<>();
    private static final Set<ResourceLocation> LOGGED_FAILED = new HashSet<>();

    /**
     * Does this player's client have this payload registered? Real player with a live
     * connection, and a channel for the id.
     */
    public static boolean canReceive(@Nullable ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Fake players have no client to receive payloads.
        if (player == null || (Object) player instanceof FakePlayer) {
            return false;
        }
        // Disconnected players are refused even while the connection object still exists.
        if (player.connection == null || player.hasDisconnected()) {
            return false;
        }
        try {
            return player.connection.hasChannel(type);
        } catch (RuntimeException e) {
            // A failing channel lookup counts as no channel.
            return false;
        }
    }

    /** Sends the payload if the player can receive it; returns whether it was sent. */
    public static boolean send(@Nullable ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload.Type<? extends CustomPacketPayload> type = payload.type();
        if (!canReceive(player, type)) {
            // Only real, connected players without the channel are logged, once per player and type.
            if (player != null && !((Object) player instanceof FakePlayer)
                    && player.connection != null && !player.hasDisconnected()
                    && LOGGED_MISSING.add(player.getUUID() + "|" + type.id())) {
                MiraLia.LOGGER.debug(
                        "[SFO] {} has no channel for {}; payload dropped",
                        player.getGameProfile().getName(), type.id());
            }
            return false;
        }
        // canReceive returned true, so the player and its connection are non-null here.
        try {
            player.connection.send(payload);
            return true;
        } catch (RuntimeException e) {
            // Keyed by type only, so a send failure is logged once per payload type for the whole
            // server run, whichever player hit it.
            if (LOGGED_FAILED.add(type.id())) {
                MiraLia.LOGGER.warn("[SFO] could not send {} to {}",
                        type.id(), player.getGameProfile().getName(), e);
            }
            return false;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        String prefix = event.getEntity().getUUID() + "|";
        // Lets the missing-channel message be logged again if the player reconnects.
        LOGGED_MISSING.removeIf(key -> key.startsWith(prefix));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both sets are static, so they are reset for the next server in the same process.
        LOGGED_MISSING.clear();
        LOGGED_FAILED.clear();
    }
}
