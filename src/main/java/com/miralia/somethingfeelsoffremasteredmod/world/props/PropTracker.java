package com.miralia.somethingfeelsoffremasteredmod.world.props;

import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The one door in and out of {@link PropData}.
 *
 * <p>Anything that wants to change a block we will later need to change back calls
 * {@link #placeAmbient}, {@link #placeBuilt} or {@link #swap} instead of touching the level
 * directly. A single block is restored with {@link #revert}, all of an owner's blocks with
 * {@link #revertAll}.
 *
 * <p>The record goes in <em>after</em> the write, and the write happens through
 * {@link BlockEditBudget}: an edit the budget refused never happened and is not recorded.
 */
public final class PropTracker {

    private PropTracker() {}

    /** Tag stamped on a counterfeit painting. */
    public static final String PAINTING_TAG = "sfo_prop";

    /**
     * Records keep only this hash, never the UUID. Two owners with equal hashes cannot be told
     * apart by carry or revertAll.
     */
    public static int ownerHash(UUID owner) {
        return owner.hashCode();
    }

    // Placement

    /**
     * Place {@code state} through the ambient budget and record it.
     *
     * @return whether it was placed, and recorded. {@code false} means the position was not
     *         loaded or the budget refused it, and the level was not touched.
     */
    public static boolean placeAmbient(ServerLevel level, BlockPos pos, BlockState state,
                                       UUID owner, BlockEditBudget.Channel channel) {
        // Stop before reading or writing anything, so an unloaded position is left alone and
        // nothing is recorded.
        if (!level.isLoaded(pos)) return false;
        // Read the original before the write. Read afterwards, it would hold the new block and
        // revert would restore the prop itself.
        BlockState original = level.getBlockState(pos);
        if (!BlockEditBudget.placeAmbient(level, pos, state, channel)) return false;
        record(level, pos, original, PropKind.PROP, owner);
        return true;
    }

    /**
     * The Set's own build. Passes through {@link BlockEditBudget#placeBuilt} and is recorded
     * like any other prop, so it can be taken back later.
     */
    public static boolean placeBuilt(ServerLevel level, BlockPos pos, BlockState state,
                                     UUID owner, BlockEditBudget.Channel channel) {
        // Captured before the budget writes, for the same reason as in placeAmbient.
        BlockState original = level.getBlockState(pos);
        if (!BlockEditBudget.placeBuilt(level, pos, state, channel)) return false;
        record(level, pos, original, PropKind.PROP, owner);
        return true;
    }

    /** In-place variant: the block stays, the state changes. */
    public static boolean swap(ServerLevel level, BlockPos pos, BlockState variant,
                               UUID owner, BlockEditBudget.Channel channel) {
        if (!level.isLoaded(pos)) return false;
        BlockState original = level.getBlockState(pos);
        if (!BlockEditBudget.placeAmbient(level, pos, variant, channel)) return false;
        record(level, pos, original, PropKind.SWAP, owner);
        return true;
    }

    public static void record(ServerLevel level, BlockPos pos, BlockState original,
                              PropKind kind, UUID owner) {
        var chunk = level.getChunkAt(pos);
        var data = chunk.getData(ModAttachments.PROPS);
        // The last field is the state now in place, read after the write. matches() later compares
        // against it to tell whether someone changed the block since. The key is made immutable so
        // a mutable position passed in cannot shift the key after it is stored.
        data.put(pos.immutable(),
                new PropData.Entry(original, kind, ownerHash(owner), level.getBlockState(pos)));
        // Without this the chunk may not be saved with its new record.
        chunk.setUnsaved(true);
        // Log the chunk under the owner so revertAll can find it without scanning the world.
        TamperLog.get(level.getServer()).addPropChunk(owner, level.dimension(), chunk.getPos());
    }

    /**
     * Store {@code entry} at {@code to}, replacing whatever was recorded there.
     *
     * <p>If the entry's owner is online, the chunk is logged under them so their revert
     * finds it.
     */
    static void carry(ServerLevel level, BlockPos to,
                              PropData.Entry entry) {
        if (!level.isLoaded(to)) return;

        LevelChunk chunk = level.getChunkAt(to);
        PropData data = chunk.getData(ModAttachments.PROPS);
        // Any earlier record at this position is dropped before the carried entry goes in.
        data.remove(to);
        data.put(to.immutable(), entry);
        chunk.setUnsaved(true);

        // Only a hash is stored, so the owner can be found only among online players. The first
        // match wins. If no one matches, the chunk is not logged, and that owner's revertAll will
        // not visit it.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (ownerHash(p.getUUID()) == entry.ownerHash()) {
                TamperLog.get(level.getServer()).addPropChunk(p.getUUID(), level.dimension(), chunk.getPos());
                break;
            }
        }
    }

    /** Tag a painting as a prop. */
    public static void tagPainting(Entity painting) {
        painting.addTag(PAINTING_TAG);
    }

    // Query

    public static Optional<PropData.Entry> get(Level level, BlockPos pos) {
        // A query never loads a chunk, and getExistingData never creates an empty attachment.
        if (!level.isLoaded(pos)) return Optional.empty();
        return level.getChunkAt(pos).getExistingData(ModAttachments.PROPS)
                .flatMap(d -> Optional.ofNullable(d.get(pos)));
    }

    public static boolean isProp(Level level, BlockPos pos) {
        return get(level, pos).isPresent();
    }

    // Forget

    /**
     * Drop the record <em>without</em> restoring the block.
     */
    @Nullable
    public static PropData.Entry forget(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) return null;
        var chunk = level.getChunkAt(pos);
        // getExistingData, not getData, so forgetting never attaches an empty record set to a
        // chunk.
        var existing = chunk.getExistingData(ModAttachments.PROPS);
        if (existing.isEmpty()) return null;
        PropData.Entry removed = existing.get().remove(pos);
        // The chunk is marked only when something was actually removed.
        if (removed != null) chunk.setUnsaved(true);
        return removed;
    }

    // Revert

    /**
     * Restore the single block at {@code pos}.
     *
     * @return {@code true} if there was a record and it is now gone, either because the block
     *         was restored or because it had changed since. {@code false} means there was nothing
     *         here, or the budget refused the edit - in which case the record is <em>kept</em>, so
     *         the next pass can try again.
     */
    public static boolean revert(ServerLevel level, BlockPos pos, BlockEditBudget.Channel channel) {
        Optional<PropData.Entry> entry = get(level, pos);
        if (entry.isEmpty()) return false;

        // Someone has been here since. Their block wins; the record is dropped without rolling it back.
        if (!entry.get().matches(level.getBlockState(pos))) {
            forget(level, pos);
            return true;
        }

        if (!BlockEditBudget.placeAmbient(level, pos, entry.get().originalState(), channel)) {
            return false;
        }
        forget(level, pos);
        return true;
    }

    /**
     * Put back everything recorded for {@code owner}, in every dimension.
     *
     * <p>Walks the per-chunk list rather than scanning the world, so the cost is the handful of chunks we actually touched.
     *
     * @return how many blocks came back.
     */
    public static int revertAll(MinecraftServer server, UUID owner) {
        TamperLog log = TamperLog.get(server);
        int hash = ownerHash(owner);
        int restored = 0;

        for (var e : log.propChunks(owner).entrySet()) {
            ServerLevel level = server.getLevel(e.getKey());
            if (level == null) continue;

            // Only chunks that were loaded and visited are dropped from the log.
            List<Long> done = new ArrayList<>();
            // Finished chunks are gathered and removed from the log only after this dimension's
            // walk.
            for (long packed : e.getValue().toLongArray()) {
                ChunkPos cp = new ChunkPos(packed);

                // getChunkNow rather than getChunk: an unloaded chunk is not forced in; it
                // keeps its log entry for a later pass.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cp.x, cp.z);
                if (chunk == null) continue;

                var existing = chunk.getExistingData(ModAttachments.PROPS);
                if (existing.isPresent()) {
                    for (BlockPos p : existing.get().ownedBy(cp, hash)) {
                        // The record is removed before the state check, so a changed block loses
                        // its record without being rolled back.
                        PropData.Entry removed = existing.get().remove(p);
                        if (removed == null) continue;
                        if (!removed.matches(level.getBlockState(p))) continue; // they built here since
                        // setBlock, not the budget: this is the owner taking their blocks back.
                        level.setBlock(p, removed.originalState(), 50);
                        restored++;
                    }
                    // Marked even when this owner had nothing here, since the remove calls may
                    // have changed the data.
                    chunk.setUnsaved(true);
                }
                // Any loaded chunk counts as done, whether or not it restored a block.
                done.add(packed);
            }
            for (long packed : done) {
                log.removePropChunk(owner, e.getKey(), new ChunkPos(packed));
            }
        }
        return restored;
    }
}
