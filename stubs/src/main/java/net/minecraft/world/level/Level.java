// Stand-in for Minecraft's Level: a dimension's blocks (written states over flat generated layers, per
// chunk), block entities, entities, clock, plain light rule and block ray clip. Shared by server and client.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** Block light reaches this far (Manhattan distance) from an emitter, losing one level per block. */
    private static final int LIGHT_REACH = 15;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Holder<Biome> biome;
    private final BlockState[] layers;
    private final int generatedTop;
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final LevelData levelData;
    protected final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;

    /** layers: the generated ground from the bottom of the world up (empty for a void level). */
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, Holder<Biome> biome, List<BlockState> layers,
                    LevelData levelData, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.biome = biome;
        this.layers = layers.toArray(new BlockState[0]);
        int top = Integer.MIN_VALUE;
        for (int i = 0; i < this.layers.length; i++) if (!this.layers[i].isAir()) top = dimensionType.minY() + i;
        this.generatedTop = top;
        this.levelData = levelData;
        this.isClientSide = isClientSide;
    }

    /** A level with no ground of its own and its own clock (a client's copy of a dimension). */
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this(dimension, dimensionType, Holder.direct(new Biome()), List.of(), new LevelData(), isClientSide);
    }

    /** The overworld's flat ground: bedrock at -64, stone -63..59, dirt 60..62, grass block at 63. */
    public static List<BlockState> flatOverworldLayers() {
        List<BlockState> l = new ArrayList<>();
        l.add(Blocks.BEDROCK.defaultBlockState());
        for (int y = -63; y <= 59; y++) l.add(Blocks.STONE.defaultBlockState());
        for (int y = 60; y <= 62; y++) l.add(Blocks.DIRT.defaultBlockState());
        l.add(Blocks.GRASS_BLOCK.defaultBlockState());
        return l;
    }

    // --- identity -------------------------------------------------------------------------

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public abstract RegistryAccess registryAccess();

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    @Override
    @Nullable
    public MinecraftServer getServer() { return null; }

    @Override
    public RandomSource getRandom() { return random; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    /**
     * Every position gets the single biome passed to the constructor, whereas Minecraft looks the
     * biome up for each position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    @Override
    public int getHeight() { return dimensionType.height(); }

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    /**
     * The sea level here is fixed at 63 in every dimension, whereas Minecraft's server level takes
     * it from its chunk generator, so the Nether differs there.
     */
    @Override
    public int getSeaLevel() { return 63; }

    // --- time -----------------------------------------------------------------------------

    @Override
    public long getGameTime() { return levelData.getGameTime(); }

    public long getDayTime() { return levelData.getDayTime(); }

    public LevelData getLevelData() { return levelData; }

    public GameRules getGameRules() { return levelData.getGameRules(); }

    /** Plain rule for the sky's darkening (0 by day, 11 at night, ramping at dusk and dawn). */
    public int getSkyDarken() {
        // Rain and thunder are ignored here, though in Minecraft they darken the sky further. For
        // example, t = 12900 gives 900 * 11 / 1800 = 5 whatever the weather.
        long t = Math.floorMod(dimensionType.fixedTime().orElse(getDayTime()), 24000L);
        if (t < 12000) return 0;
        if (t < 13800) return (int) ((t - 12000) * 11 / 1800);
        if (t < 22200) return 11;
        return (int) ((24000 - t) * 11 / 1800);
    }

    public boolean isDay() { return !dimensionType.hasFixedTime() && getSkyDarken() < 4; }

    public boolean isNight() { return !dimensionType.hasFixedTime() && !isDay(); }

    // --- chunks ---------------------------------------------------------------------------

    /** The generated ground at height y. */
    public BlockState generatedState(int y) {
        int i = y - getMinBuildHeight();
        return i >= 0 && i < layers.length ? layers[i] : Blocks.AIR.defaultBlockState();
    }

    public int generatedTop() { return generatedTop; }

    /** The chunk, created (from the generator) on first use; does not count as loading it. */
    protected LevelChunk chunkData(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** Loads (if needed) and returns the chunk. */
    public LevelChunk getChunk(int x, int z) { return chunkData(x, z); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) { return chunkData(x >> 4, z >> 4).getHeight(type, x, z); }

    // --- blocks ---------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Replaces the state; the old block's onRemove and the new block's onPlace run (server side),
     * block entities are dropped / made, clients are told (UPDATE_CLIENTS), neighbours are told
     * (UPDATE_NEIGHBORS) and their shapes updated (unless UPDATE_KNOWN_SHAPE).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        BlockState old = chunk.setBlockState(pos, state, moving);
        if (old == null) return false;
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        if (state.hasBlockEntity()) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if (!isClientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction d : Direction.values()) neighborChanged(pos.relative(d), state.getBlock(), pos);
        }
        // Only the six direct neighbours get shape updates here. The indirect neighbour shape
        // updates that Minecraft also runs at this step are skipped.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState ns = getBlockState(np);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated == ns) continue;
                if (updated.isAir()) {
                    if (!ns.isAir()) destroyBlock(np, (f & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                } else {
                    setBlock(np, updated, f & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) { return destroyBlock(pos, dropBlock, breaker, 512); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // Unlike Minecraft, no break particles or sound and no block-destroy game event are
        // emitted before the block is replaced.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the players' clients about a changed block (server side). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        LevelChunk chunk = getChunkAt(be.getBlockPos());
        BlockEntity old = chunk.getBlockEntity(be.getBlockPos());
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        chunk.setBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }

    /** NeoForge: a block capability at a position. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** NeoForge: capability caches are not kept here, so there is nothing to invalidate. */
    public void invalidateCapabilities(ChunkPos pos) {}

    public void invalidateCapabilities(BlockPos pos) {}

    // --- light and sky (plain rule, no light engine) -----------------------------------------

    /**
     * Sky: 15 at or above the column's highest non-air block (in a dimension with sky light), else 0.
     * Block: the brightest written light-emitting state nearby, minus its Manhattan distance.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Sky light here does not spread sideways or pass through transparent blocks such as
            // glass, as it does in Minecraft. Any non-air block overhead gives 0.
            return dimensionType.hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) ? 15 : 0;
        }
        // Block light here ignores walls in between, unlike Minecraft's light flood. Only emitters
        // in the position's chunk and the eight chunks around it count, and only if those chunks
        // have already been created.
        int best = 0;
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (int x = cx - 1; x <= cx + 1; x++)
            for (int z = cz - 1; z <= cz + 1; z++) {
                LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
                if (c == null) continue;
                for (BlockPos e : c.lightEmitters()) {
                    int d = pos.distManhattan(e);
                    if (d > LIGHT_REACH) continue;
                    best = Math.max(best, c.getBlockState(e).getLightEmission() - d);
                }
            }
        return best;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    public int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }

    @Override
    public boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= 15; }

    // --- collision and ray clip -------------------------------------------------------------

    /** No block collision shape meets the box. */
    public boolean noCollision(AABB box) { return noBlockCollision(null, box); }

    /**
     * Only blocks are checked here. The entity hitboxes and world border that Minecraft's
     * noCollision also counts are ignored.
     */
    public boolean noCollision(@Nullable Entity entity, AABB box) { return noBlockCollision(entity, box); }

    /**
     * Each shape is tested as its whole bounding box, so partial shapes such as stairs block like
     * full cubes, whereas Minecraft tests the exact shape.
     */
    public boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX) - 1; x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ) - 1; z <= (int) Math.floor(box.maxZ); z++) {
                    p.set(x, y, z);
                    VoxelShape s = getBlockState(p).getCollisionShape(this, p);
                    if (!s.isEmpty() && s.bounds().move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    /** Walks the ray block by block and stops at the first shape (the shape's box) it meets. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0E-14) {
            return BlockHitResult.miss(to, Direction.getNearest(dir.x, dir.y, dir.z), BlockPos.containing(to));
        }
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The walk gives up after 4096 blocks. Each block's shape is hit as its bounding box, not
        // as its exact voxel shape as in Minecraft.
        for (int steps = 0; steps < 4096; steps++) {
            p.set(x, y, z);
            BlockHitResult hit = clipBlock(ctx, p, from, dir);
            if (hit != null) return hit;
            if (Math.min(tx, Math.min(ty, tz)) > 1.0) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 dir) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (VoxelShape shape : new VoxelShape[] {ctx.getBlockShape(state, this, pos), ctx.getFluidShape(state.getFluidState(), this, pos)}) {
            if (shape.isEmpty()) continue;
            AABB b = shape.bounds().move(pos.getX(), pos.getY(), pos.getZ());
            double tmin = 0.0, tmax = 1.0;
            Direction face = null;
            double[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z}, lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean missed = false;
            for (int a = 0; a < 3 && !missed; a++) {
                if (Math.abs(d[a]) < 1.0E-12) {
                    if (o[a] < lo[a] || o[a] > hi[a]) missed = true;
                    continue;
                }
                double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
                Direction enter = d[a] > 0 ? faces[a][0] : faces[a][1];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tmin) { tmin = t1; face = enter; }
                tmax = Math.min(tmax, t2);
                if (tmin > tmax) missed = true;
            }
            if (missed || tmin >= bestT) continue;
            if (face == null) face = Direction.getNearest(-dir.x, -dir.y, -dir.z);
            bestT = tmin;
            best = new BlockHitResult(from.add(dir.scale(tmin)), face, pos.immutable(), tmin == 0.0);
        }
        return best;
    }

    // --- entities -------------------------------------------------------------------------

    /** A hurt entity's damage event for the clients; the server level sends it. */
    public void broadcastDamageEvent(Entity entity, net.minecraft.world.damagesource.DamageSource source) {}

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops entities that were removed (discarded, killed, changed dimension) since the last look. */
    protected void purgeRemovedEntities() {
        for (Entity e : List.copyOf(entitiesById.values())) {
            if (e.isRemoved() || e.level() != this) forgetEntity(e);
        }
    }

    protected void forgetEntity(Entity e) {
        entitiesById.remove(e.getId());
        entitiesByUuid.remove(e.getUUID());
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Every live entity of this level, in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(cls), box, predicate);
    }

    public abstract List<? extends Player> players();

    @Nullable
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || p.isSpectator() || (!creativePlayers && p.isCreative())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // --- sound ----------------------------------------------------------------------------

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * The body is empty, so no playSound overload plays anything. In Minecraft this would play the
     * sound on a client level or send it to nearby players from a server level.
     */
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }
}
