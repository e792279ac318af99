// Stand-in for Minecraft's MinecraftServer: the levels, players, commands and the tick of one world, run by the host.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import standin.HostOutput;

public class MinecraftServer implements CommandSource {
    public int ticksUntilAutosave = 6000;
    public final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private GameProfile singleplayerProfile;
    private int tickCount;
    private boolean running = true;
    private boolean stopped;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, WorldData worldData, boolean dedicated) {
        this.storageSource = storageSource;
        this.worldData = worldData;
        this.dedicated = dedicated;
    }

    // --- host side ---------------------------------------------------------------------------

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public void setSingleplayerProfile(GameProfile profile) { singleplayerProfile = profile; }

    /** One server tick: queued tasks, ServerTickEvent.Pre, each level, each player, autosave, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(hasTimeLeft);
            passNightIfAllAsleep(level);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (var player : playerList.getPlayers()) {
            ServerGamePacketListenerImpl c = player.connection;
            if (c != null) c.tick();
        }
        if (--ticksUntilAutosave <= 0) {
            ticksUntilAutosave = 6000;
            saveEverything(true, false, false);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** When every player of the level has slept long enough, the night passes (SleepFinishedTimeEvent) and all wake. */
    private void passNightIfAllAsleep(ServerLevel level) {
        List<ServerPlayer> players = List.copyOf(level.players());
        // Needs every player asleep; Minecraft weighs sleepers against the
        // playersSleepingPercentage game rule and leaves spectators out.
        if (players.isEmpty() || !players.stream().allMatch(Player::isSleepingLongEnough)) return;
        long now = level.getDayTime();
        long morning = now + 24000L - now % 24000L;
        if (level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT))
            level.setDayTime(NeoForge.EVENT_BUS.post(new SleepFinishedTimeEvent(level, morning, now)).getNewTime());
        for (ServerPlayer p : players) p.stopSleepInBed(false, false);
    }

    public void runAllTasks() {
        while (!tasks.isEmpty()) tasks.poll().run();
    }

    // --- what the mod calls ------------------------------------------------------------------

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public int getTickCount() { return tickCount; }

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    /**
     * Fixed built-in registries here; Minecraft returns the server's loaded registries, data-pack
     * entries included.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public WorldData getWorldData() { return worldData; }

    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }

    public boolean isDedicatedServer() { return dedicated; }

    /**
     * Follows the dedicated flag here; Minecraft's answer is whether a singleplayer profile is
     * set.
     */
    public boolean isSingleplayer() { return !dedicated; }

    public boolean isSingleplayerOwner(GameProfile profile) { return !dedicated && profile.equals(singleplayerProfile); }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    /**
     * Ignores the operator list; Minecraft gives a permission level only to operators, taking it
     * from their op entry.
     */
    public int getProfilePermissions(GameProfile profile) { return isSingleplayerOwner(profile) ? 4 : 0; }

    /**
     * Fixed false here; Minecraft reports true for a dedicated server and for one opened to LAN.
     */
    public boolean isPublished() { return false; }

    public boolean isRunning() { return running; }

    public boolean isShutdown() { return stopped; }

    /** Tasks run at the start of the next tick, as on the server thread. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tell(Runnable task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        tasks.add(() -> { task.run(); f.complete(null); });
        return f;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> f = new CompletableFuture<>();
        tasks.add(() -> f.complete(task.get()));
        return f;
    }

    /** Saves the players and every level's saved data; posts LevelEvent.Save per level. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.save(null, flush, false);
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(level));
        }
        if (!suppressLog) HostOutput.line("log", "saved the game");
        return true;
    }

    /** Stops: the host posts ServerStoppingEvent before and ServerStoppedEvent after. */
    public void stopServer() {
        if (stopped) return;
        running = false;
        playerList.removeAll();
        saveEverything(true, true, true);
        stopped = true;
    }

    /**
     * The wait flag is ignored here; Minecraft with wait set also blocks until the server thread
     * ends.
     */
    public void halt(boolean wait) { running = false; }

    // --- CommandSource: the console prints what it is told ---

    @Override
    public void sendSystemMessage(Component message) { HostOutput.line("log", message.getString()); }
}
