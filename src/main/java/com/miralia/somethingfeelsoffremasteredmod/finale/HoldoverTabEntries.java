package com.miralia.somethingfeelsoffremasteredmod.finale;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Holdover residents in every player's tab list, sourced from the descent manifest.
 *  Entries are fake player-info packets; the same packets also show a player's tab double. */
@EventBusSubscriber(modid = "miralia")
public final class HoldoverTabEntries {
    private HoldoverTabEntries() {}

    /** The actions every membership packet carries. */
    private static final java.util.EnumSet<ClientboundPlayerInfoUpdatePacket.Action> ACTIONS =
            java.util.EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY);

    /** The fake entry's UUID, derived from the resident's: stable and distinct from the player's own. */
    public static java.util.UUID fakeId(java.util.UUID resident) {
        // nameUUIDFromBytes is deterministic, so the same resident always maps to the same entry.
        // That lets removeEverywhere rebuild the id to remove it. The different prefix keeps it
        // apart from doubleId for the same UUID.
        return java.util.UUID.nameUUIDFromBytes(
                ("miralia:resident:" + resident).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The UUID of a player's tab double, distinct from their resident entry. */
    public static java.util.UUID doubleId(java.util.UUID player) {
        return java.util.UUID.nameUUIDFromBytes(
                ("miralia:double:" + player).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Build one membership packet by writing its fields into a buffer and decoding them with
     *  the packet's stream codec. */
    public static ClientboundPlayerInfoUpdatePacket addPacket(net.minecraft.server.MinecraftServer server,
            java.util.UUID id, String name, String skinValue, String skinSignature, int latencyMs) {
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), server.registryAccess());
        try {
            // Fields must be written in the order the stream codec reads them: action set, entry
            // count, UUID, then the name and properties for ADD_PLAYER, game mode, listed and
            // latency.
            buf.writeEnumSet(ACTIONS, ClientboundPlayerInfoUpdatePacket.Action.class);
            buf.writeVarInt(1);
            buf.writeUUID(id);
            // Player names are capped at 16 characters.
            String tabName = name.length() > 16 ? name.substring(0, 16) : name;
            buf.writeUtf(tabName, 16);
            com.mojang.authlib.properties.PropertyMap properties =
                    new com.mojang.authlib.properties.PropertyMap();
            // With no skin value no textures property is sent. An empty signature is sent as
            // unsigned (null).
            if (skinValue != null && !skinValue.isEmpty()) {
                properties.put("textures", new com.mojang.authlib.properties.Property(
                        "textures", skinValue,
                        skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));
            }
            net.minecraft.network.codec.ByteBufCodecs.GAME_PROFILE_PROPERTIES.encode(buf, properties);
            buf.writeVarInt(net.minecraft.world.level.GameType.SURVIVAL.getId());
            buf.writeBoolean(true);   // listed
            buf.writeVarInt(latencyMs);
            return ClientboundPlayerInfoUpdatePacket.STREAM_CODEC.decode(buf);
        } finally {
            // The buffer is released whether decoding succeeds or throws.
            buf.release();
        }
    }

    /** Send every holdover resident to {@code viewer}'s tab. */
    public static void sendAll(ServerPlayer viewer) {
        com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData data =
                com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager
                        .data(viewer.server);
        for (var resident : data.holdoverResidents()) send(viewer, resident);
    }

    private static void send(ServerPlayer viewer,
            com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData.Resident resident) {
        try {
            viewer.connection.send(addPacket(viewer.server, fakeId(resident.uuid()), resident.name(),
                    resident.skinValue(), resident.skinSignature(),
                    40 + Math.floorMod(resident.uuid().hashCode(), 60)));
        } catch (RuntimeException e) {
            // A tab decoration must never take the server down.
            com.miralia.somethingfeelsoffremasteredmod.MiraLia
                    .LOGGER.warn("[SFO] Holdover tab entry for {} failed", resident.name(), e);
        }
    }

    /** Push every resident to every online player. */
    public static void broadcast(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) sendAll(viewer);
    }

    /** Remove one resident's entry from every tab. */
    public static void removeEverywhere(net.minecraft.server.MinecraftServer server, java.util.UUID resident) {
        var remove = new net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket(
                java.util.List.of(fakeId(resident)));
        for (ServerPlayer viewer : server.getPlayerList().getPlayers())
            viewer.connection.send(remove);
    }

    /** Add the player's fake double to their own tab. */
    public static void showDouble(ServerPlayer player) {
        try {
            String[] skin = skinOf(player);
            player.connection.send(addPacket(player.server, doubleId(player.getUUID()),
                    player.getGameProfile().getName(), skin[0], skin[1],
                    Math.max(1, player.connection.latency())));
        } catch (RuntimeException e) {
            // Cosmetic decoration must never take the server down.
            com.miralia.somethingfeelsoffremasteredmod.MiraLia
                    .LOGGER.warn("[SFO] Curtain Up tab double failed", e);
        }
    }

    /** Remove the player's fake double from their tab. */
    public static void hideDouble(ServerPlayer player) {
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket(
                java.util.List.of(doubleId(player.getUUID()))));
    }

    /** The player's own skin texture value and signature, empty strings when absent. */
    public static String[] skinOf(ServerPlayer player) {
        java.util.List<com.mojang.authlib.properties.Property> textures =
                new java.util.ArrayList<>(player.getGameProfile().getProperties().get("textures"));
        // Empty strings make addPacket send no textures property.
        if (textures.isEmpty()) return new String[]{"", ""};
        com.mojang.authlib.properties.Property p = textures.get(0);
        return new String[]{p.value(), p.signature() == null ? "" : p.signature()};
    }

    /** A joining player receives every resident's tab entry. */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent
            .PlayerLoggedInEvent event) {
        // Only server-side players receive entries.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        sendAll(player);
    }
}
