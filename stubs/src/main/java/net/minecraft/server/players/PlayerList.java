// Stand-in for Minecraft's PlayerList: the online players, their login, respawn, logout and saved data.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) { return byUuid.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    /**
     * This stub fixes the view distance at 10, while the game uses the server's configured view
     * distance.
     */
    public int getViewDistance() { return 10; }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    /** Login: the listener ties player and connection, saved data is read, the player enters its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        CompoundTag saved = load(player);
        ServerLevel level = player.serverLevel();
        if (saved != null && saved.contains("Dimension")) {
            for (ServerLevel l : server.getAllLevels())
                if (l.dimension().location().toString().equals(saved.getString("Dimension"))) level = l;
        }
        if (level != player.serverLevel()) player.setServerLevel(level);
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        byUuid.put(player.getUUID(), player);
        level.addNewPlayer(player);
        // Unlike in the game, no login packets reach the client and no join message is broadcast.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logout of a player already marked disconnected: PlayerLoggedOutEvent posted (what its handlers change is saved), saved, taken out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        byUuid.remove(player.getUUID());
    }

    /** A new player object replaces the old one (death or leaving the End), at the respawn point. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, reason);
        // Respawn always goes to the overworld's shared spawn, facing 0,0, while the game uses the
        // player's own respawn point, such as a bed, when one is set.
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(old, keepAllPlayerData);
        fresh.setId(old.getId());
        var spawn = level.getSharedSpawnPos();
        fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        level.addRespawnedPlayer(fresh);
        players.add(fresh);
        byUuid.put(fresh.getUUID(), fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) {
            p.disconnect();
            remove(p);
        }
    }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    private void save(ServerPlayer player) {
        try {
            Path f = file(player);
            Files.createDirectories(f.getParent());
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            tag.putString("Dimension", player.level().dimension().location().toString());
            // This writes straight over the old file, while the game writes a temporary file and
            // keeps a .dat_old copy.
            NbtIo.writeCompressed(tag, f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CompoundTag load(ServerPlayer player) {
        Path f = file(player);
        if (!Files.exists(f)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(f, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
