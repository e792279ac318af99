// Stand-in for Minecraft's ServerLevel: a server dimension — its type and flat ground (read from the
// dimension and dimension_type JSON on the classpath), loaded chunks, entities, ticking, saved data,
// its chunks kept over a restart (written blocks, block entities, attachments), and the block updates
// and sounds it sends to the players near it.
package net.minecraft.server.level;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level {
    private static final Registry<Biome> BIOMES = new Registry<>(Registries.BIOME);
    private static final DimensionType NETHER_TYPE = new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8.0, false, true,
            0, 256, 128, BuiltinDimensionTypes.NETHER_EFFECTS, 0.1F);
    /** Random ticks per tick per 16x16x16 section, as in vanilla's default. */
    private static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    /** The dimension's folder in the world: its data/ and chunks.dat. */
    private final Path folder;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The level of the given dimension, of the given dimension type (minecraft:overworld, minecraft:the_nether or a data pack type). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ResourceLocation dimensionType) {
        super(dimension, typeOf(dimensionType), biomeOf(dimension), layersOf(dimension), server.getWorldData().overworldData(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.folder = DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        if (dimension == OVERWORLD) loadLevelData();
        loadChunks();
    }

    // --- what the level is made of --------------------------------------------------------

    @Nullable
    private static JsonObject json(String path) {
        try (InputStream in = ServerLevel.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private static JsonObject dimensionJson(ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.location();
        return json("data/" + id.getNamespace() + "/dimension/" + id.getPath() + ".json");
    }

    private static DimensionType typeOf(ResourceLocation id) {
        if (id.equals(BuiltinDimensionTypes.OVERWORLD.location())) return DimensionType.OVERWORLD_TYPE;
        if (id.equals(BuiltinDimensionTypes.NETHER.location())) return NETHER_TYPE;
        JsonObject j = json("data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json");
        if (j == null) throw new IllegalArgumentException("Unknown dimension type " + id);
        return DimensionType.fromJson(j);
    }

    /** generator.settings.biome of the dimension's JSON, else plains (overworld) or nether wastes. */
    private static Holder<Biome> biomeOf(ResourceKey<Level> dimension) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(dimension == NETHER ? "nether_wastes" : "plains");
        JsonObject j = dimensionJson(dimension);
        if (j != null && j.getAsJsonObject("generator").has("settings")) {
            JsonObject settings = j.getAsJsonObject("generator").getAsJsonObject("settings");
            if (settings.has("biome")) id = ResourceLocation.parse(settings.get("biome").getAsString());
        }
        ResourceLocation key = id;
        return BIOMES.getHolder(key).orElseGet(() -> Registry.registerForHolder(BIOMES, key, new Biome()));
    }

    /** The overworld's flat ground; the nether: bedrock then netherrack to y=31; others: a flat generator's layers, else none. */
    private static List<BlockState> layersOf(ResourceKey<Level> dimension) {
        if (dimension == OVERWORLD) return flatOverworldLayers();
        List<BlockState> out = new ArrayList<>();
        if (dimension == NETHER) {
            out.add(Blocks.BEDROCK.defaultBlockState());
            for (int y = 1; y <= 31; y++) out.add(Blocks.NETHERRACK.defaultBlockState());
            return out;
        }
        JsonObject j = dimensionJson(dimension);
        if (j == null) return out;
        JsonObject gen = j.getAsJsonObject("generator");
        if (!gen.has("settings") || !gen.getAsJsonObject("settings").has("layers")) return out;
        for (JsonElement e : gen.getAsJsonObject("settings").getAsJsonArray("layers")) {
            JsonObject layer = e.getAsJsonObject();
            BlockState s = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.get("block").getAsString())).defaultBlockState();
            for (int i = 0; i < layer.get("height").getAsInt(); i++) out.add(s);
        }
        return out;
    }

    // --- identity -------------------------------------------------------------------------

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public ServerLevel getLevel() { return this; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }

    public float getSharedSpawnAngle() { return levelData.getSpawnAngle(); }

    public void setDayTime(long time) { levelData.setDayTime(time); }

    // --- chunks ---------------------------------------------------------------------------

    @Override
    public boolean hasChunk(int x, int z) { return chunkSource.hasChunk(x, z); }

    @Override
    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }

    @Override
    protected LevelChunk chunkData(int x, int z) { return super.chunkData(x, z); }

    Collection<LevelChunk> allChunks() { return chunks.values(); }

    public boolean isPositionEntityTicking(BlockPos pos) { return hasChunkAt(pos); }

    /** Forces (or un-forces) a chunk; true when that changed anything. */
    public boolean setChunkForced(int x, int z, boolean add) {
        long key = ChunkPos.asLong(x, z);
        return add ? chunkSource.forced.add(key) : chunkSource.forced.remove(key);
    }

    // --- players and entities -------------------------------------------------------------

    @Override
    public List<ServerPlayer> players() { return players; }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) if (predicate.test(p)) out.add(p);
        return out;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Adds the entity (posting EntityJoinLevelEvent, which may keep it out). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        super.addFreshEntity(entity);
        if (entity instanceof ServerPlayer p && !players.contains(p)) players.add(p);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        forgetEntity(player);
    }

    @Override
    protected void forgetEntity(Entity e) {
        super.forgetEntity(e);
        if (e instanceof ServerPlayer p) players.remove(p);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
    }

    /** Everyone in the level is awake enough: sleeping is settled by the players themselves here. */
    public void updateSleepingPlayerList() {}

    /** A hurt player's client is told the damage source (other entities' hurts are not sent here). */
    @Override
    public void broadcastDamageEvent(Entity entity, net.minecraft.world.damagesource.DamageSource source) {
        // Only the hurt player is told here, unlike Minecraft, which sends the damage event to
        // every player tracking the entity.
        if (entity instanceof ServerPlayer p && p.connection != null) p.connection.send(new net.minecraft.network.protocol.game.ClientboundDamageEventPacket(source));
    }

    // --- ticking --------------------------------------------------------------------------

    /**
     * One tick: the clock (kept by the overworld), random ticks of written blocks in loaded chunks,
     * block entity tickers, then every non-player entity (players are ticked by their connection).
     * The server posts LevelTickEvent.Pre/Post around this.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (dimension() == OVERWORLD) {
            levelData.setGameTime(levelData.getGameTime() + 1);
            if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) levelData.setDayTime(levelData.getDayTime() + 1);
        }
        List<LevelChunk> loaded = chunkSource.loadedChunks();
        for (LevelChunk chunk : loaded) {
            for (Map.Entry<BlockPos, BlockState> e : new ArrayList<>(chunk.writtenStates().entrySet())) {
                // Only blocks written into a chunk get random ticks here, each with a 3 in 4096
                // chance per tick, so the flat ground layers never tick, unlike Minecraft, which
                // ticks randomly chosen positions among all the blocks of each section.
                if (e.getValue().isRandomlyTicking() && random.nextInt(4096) < RANDOM_TICK_SPEED && chunk.getBlockState(e.getKey()) == e.getValue())
                    e.getValue().randomTick(this, e.getKey(), random);
            }
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) tickBlockEntity(be);
        }
        purgeRemovedEntities();
        for (Entity e : List.copyOf(entitiesById.values())) {
            if (!(e instanceof ServerPlayer) && !e.isRemoved() && e.level() == this && isPositionEntityTicking(e.blockPosition())) e.tick();
        }
        purgeRemovedEntities();
        chunkSource.tick();
    }

    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (be.isRemoved() || !(state.getBlock() instanceof EntityBlock block)) return;
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    // --- what players see and hear ----------------------------------------------------------

    /** Sends the new state (and the block entity's data) to each player in view of the chunk. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (ServerPlayer p : players) {
            if (p.connection == null || Math.abs((p.getBlockX() >> 4) - (pos.getX() >> 4)) > ServerChunkCache.VIEW_DISTANCE
                    || Math.abs((p.getBlockZ() >> 4) - (pos.getZ() >> 4)) > ServerChunkCache.VIEW_DISTANCE) continue;
            p.connection.send(new ClientboundBlockUpdatePacket(pos, newState));
            BlockEntity be = getBlockEntity(pos);
            Packet<?> data = be == null ? null : be.getUpdatePacket();
            if (data != null) p.connection.send(data);
        }
    }

    /** Sends the sound to each player (other than except) within its range; the client's sound manager plays it. */
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = volume > 1.0F ? 16.0 * volume : 16.0;
        for (ServerPlayer p : players) {
            if (p != except && p.connection != null && p.distanceToSqr(x, y, z) <= range * range)
                p.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch));
        }
    }

    /** Particles are not shown; the count is what the game reports as sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // No particle packet goes to any player in this stub, and the count passed in comes back
        // unchanged, unlike Minecraft, which sends particles to nearby players and returns how
        // many players received them.
        return count;
    }

    // --- saving ---------------------------------------------------------------------------

    private Path levelDat() { return server.getWorldPath(LevelResource.LEVEL_DATA_FILE); }

    private void loadLevelData() {
        Path file = levelDat();
        if (!Files.exists(file)) return;
        try {
            levelData.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * chunks.dat: per chunk with anything in it, its x and z, its written blocks (Pos, State, and the block entity's
     * saveWithoutMetadata as BlockEntity) and its attachments through their serializers (neoforge:attachments).
     */
    private void saveChunks() throws IOException {
        ListTag list = new ListTag();
        for (LevelChunk chunk : chunks.values()) {
            CompoundTag c = new CompoundTag();
            ListTag blocks = new ListTag();
            for (Map.Entry<BlockPos, BlockState> e : chunk.writtenStates().entrySet()) {
                CompoundTag b = new CompoundTag();
                b.put("Pos", NbtUtils.writeBlockPos(e.getKey()));
                b.put("State", NbtUtils.writeBlockState(e.getValue()));
                BlockEntity be = chunk.getBlockEntity(e.getKey());
                if (be != null) b.put("BlockEntity", be.saveWithoutMetadata(registryAccess()));
                blocks.add(b);
            }
            CompoundTag attachments = chunk.serializeAttachments(registryAccess());
            if (blocks.isEmpty() && attachments == null) continue;
            c.putInt("x", chunk.getPos().x);
            c.putInt("z", chunk.getPos().z);
            c.put("Blocks", blocks);
            if (attachments != null) c.put("neoforge:attachments", attachments);
            list.add(c);
        }
        // The whole dimension's chunks go into this one file here, unlike Minecraft, which keeps
        // chunks in region files.
        Path file = folder.resolve("chunks.dat");
        if (list.isEmpty() && !Files.exists(file)) return;
        CompoundTag root = new CompoundTag();
        root.put("Chunks", list);
        Files.createDirectories(folder);
        NbtIo.writeCompressed(root, file);
    }

    /** Reads chunks.dat back (blocks put in place without block updates) when the level is made. */
    private void loadChunks() {
        Path file = folder.resolve("chunks.dat");
        if (!Files.exists(file)) return;
        try {
            ListTag list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Chunks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                LevelChunk chunk = chunkData(c.getInt("x"), c.getInt("z"));
                ListTag blocks = c.getList("Blocks", Tag.TAG_COMPOUND);
                for (int j = 0; j < blocks.size(); j++) {
                    CompoundTag b = blocks.getCompound(j);
                    BlockPos pos = NbtUtils.readBlockPos(b, "Pos").orElseThrow();
                    BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), b.getCompound("State"));
                    chunk.setBlockState(pos, state, false);
                    if (!b.contains("BlockEntity") || !(state.getBlock() instanceof EntityBlock eb)) continue;
                    BlockEntity be = eb.newBlockEntity(pos, state);
                    if (be == null) continue;
                    be.loadWithComponents(b.getCompound("BlockEntity"), registryAccess());
                    be.setLevel(this);
                    chunk.setBlockEntity(be);
                }
                if (c.contains("neoforge:attachments")) chunk.deserializeAttachments(registryAccess(), c.getCompound("neoforge:attachments"));
                chunk.setUnsaved(false);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the dirty saved data and the chunks (and, for the overworld, level.dat with the clock and spawn). */
    public void save(@Nullable Object progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        dataStorage.save();
        try {
            saveChunks();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (dimension() != OVERWORLD) return;
        // level.dat is written by the overworld's own save here, unlike Minecraft, where the
        // server writes the level data itself when it saves all levels.
        CompoundTag root = new CompoundTag();
        CompoundTag data = levelData.save();
        data.putString("LevelName", server.getWorldData().getLevelName());
        root.put("Data", data);
        try {
            Files.createDirectories(levelDat().getParent());
            NbtIo.writeCompressed(root, levelDat());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() { return "ServerLevel[" + server.getWorldData().getLevelName() + "/" + dimension().location() + "]"; }
}
