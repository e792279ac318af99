// Stand-in for Minecraft's ServerPlayer: the server's player with its connection, game mode, respawn point, sleep and dimension moves.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import java.util.Optional;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Unit;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    @Nullable private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    private boolean respawnForced, disconnected;
    private int containerCounter;
    private ClientInformation clientInformation;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = info;
    }

    public ClientInformation clientInformation() { return clientInformation; }
    public void setServerLevel(ServerLevel level) { setLevel(level); }

    /** The level's entity tick does nothing for a player; the connection runs doTick once per server tick. */
    @Override public void tick() {}
    public void doTick() { super.tick(); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    // Messages go to the client as system-chat packets.
    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { connection.send(new ClientboundSystemChatPacket(message, overlay)); }
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }

    // Connection
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; closeContainer(); }
    public ChunkTrackingView getChunkTrackingView() { return ChunkTrackingView.of(chunkPosition(), server.getPlayerList().getViewDistance()); }
    private net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }

    // Menus
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        // No open-screen packet is sent and the menu gets no slot listener here, unlike Minecraft,
        // which tells the client to show the screen.
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }
    @Override
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        // No container-close packet goes to the client here, unlike Minecraft, which sends one
        // before closing the menu.
        menu.removed(this);
        super.closeContainer();
        if (menu != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
    }

    // Moving between levels
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level == from) {
            connection.teleport(x, y, z, yRot, xRot);
            return;
        }
        // A move to another level sends the client only the new position here, with no respawn
        // packet, unlike Minecraft, which sends one for the new dimension.
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addDuringTeleport(this);
        connection.teleport(x, y, z, yRot, xRot);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    // Respawn point
    @Nullable public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }
    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (NeoForge.EVENT_BUS.post(new PlayerSetSpawnEvent(this, dimension, pos, forced)).isCanceled()) return;
        if (pos == null) {
            respawnPosition = null;
            respawnDimension = Level.OVERWORLD;
            respawnAngle = 0;
            respawnForced = false;
            return;
        }
        boolean same = pos.equals(respawnPosition) && dimension.equals(respawnDimension);
        if (sendMessage && !same) sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        respawnPosition = pos;
        respawnDimension = dimension;
        respawnAngle = angle;
        respawnForced = forced;
    }

    // Sleeping: CanPlayerSleepEvent may change the vanilla verdict; waking posts PlayerWakeUpEvent.
    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos pos) {
        BedSleepingProblem problem = null;
        // Nothing checks for monsters near the bed here, unlike Minecraft, which refuses with
        // NOT_SAFE when one is close, outside creative mode.
        if (isSleeping() || !isAlive()) problem = BedSleepingProblem.OTHER_PROBLEM;
        else if (!level().dimensionType().natural()) problem = BedSleepingProblem.NOT_POSSIBLE_HERE;
        else if (Math.abs(getX() - (pos.getX() + 0.5)) > 3.0 || Math.abs(getY() - pos.getY()) > 2.0 || Math.abs(getZ() - (pos.getZ() + 0.5)) > 3.0)
            problem = BedSleepingProblem.TOO_FAR_AWAY;
        else if (level().isDay()) problem = BedSleepingProblem.NOT_POSSIBLE_NOW;
        problem = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(this, pos, problem)).getProblem();
        if (problem == BedSleepingProblem.NOT_POSSIBLE_NOW) setRespawnPosition(level().dimension(), pos, getYRot(), false, true);
        if (problem != null) {
            if (problem.getMessage() != null) displayClientMessage(problem.getMessage(), true);
            return Either.left(problem);
        }
        setRespawnPosition(level().dimension(), pos, getYRot(), false, true);
        startSleeping(pos);
        sleepCounter = 0;
        serverLevel().updateSleepingPlayerList();
        return Either.right(Unit.INSTANCE);
    }

    @Override
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        if (!isSleeping()) return;
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        super.stopSleepInBed(wakeImmediately, updateLevel);
        if (updateLevel) serverLevel().updateSleepingPlayerList();
    }

    // Death and respawn
    /** The death message is said to everyone in chat; the death place is kept (the client hears of it at respawn). */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!dead || wasDead) return;
        // The death message goes out even when the showDeathMessages game rule is off, unlike
        // Minecraft, which checks that rule first.
        server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
        setLastDeathLocation(Optional.of(GlobalPos.of(level().dimension(), blockPosition())));
    }

    /** Takes over the old player's state and attachments on respawn (everything when keepEverything), then posts PlayerEvent.Clone. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
            foodData = that.getFoodData();
        }
        getTags().addAll(that.getTags());
        getPersistentData().merge(that.getPersistentData());
        respawnPosition = that.respawnPosition;
        respawnDimension = that.respawnDimension;
        respawnAngle = that.respawnAngle;
        respawnForced = that.respawnForced;
        setLastDeathLocation(that.getLastDeathLocation());
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        copyAttachmentsFrom(that, !keepEverything);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", Tag.TAG_ANY_NUMERIC)) gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
        if (tag.contains("SpawnX", Tag.TAG_ANY_NUMERIC)) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
            if (tag.contains("SpawnDimension")) respawnDimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(tag.getString("SpawnDimension")));
        }
    }
}
