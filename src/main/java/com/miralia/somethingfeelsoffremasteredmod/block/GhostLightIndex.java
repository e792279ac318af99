/*
 * Per-level saved set of lit ghost light positions, each stored as a packed BlockPos long. get
 * returns the level's stored instance, creating one through the factory if none exists, and set
 * adds or removes a position. The proximity queries scan every entry and compare squared
 * distances, so no square root is taken. save writes a version number and the packed array, and
 * load rebuilds the set from that array.
 */
package com.miralia.somethingfeelsoffremasteredmod.block;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Index of every lit ghost light in a level, stored as packed longs for cheap
 * proximity tests and persisted via {@link SavedData}.
 */
public final class GhostLightIndex extends SavedData {

    /**
     * Written to each save, but load never reads it back.
     */
    public static final int VERSION = 1;
    /**
     * Key under which the level's data storage keeps this index.
     */
    public static final String NAME = MiraLia.MODID + "_ghost_lights";

    private final LongOpenHashSet lit = new LongOpenHashSet();

    public static Factory<GhostLightIndex> factory() {
        // The null third argument supplies no data-fixer type, so saved tags are read as they are.
        return new Factory<>(GhostLightIndex::new, GhostLightIndex::load, null);
    }

    public static GhostLightIndex get(ServerLevel level) {
        // Each ServerLevel has its own data storage, so every dimension keeps a separate index.
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    /** Upsert a single position. Keeps the saved data dirty only on change. */
    public void set(BlockPos pos, boolean isLit) {
        // add and remove return whether the set changed. Marking a lit position lit again changes
        // nothing, so the index is not marked dirty and nothing new is written.
        boolean changed = isLit ? lit.add(pos.asLong()) : lit.remove(pos.asLong());
        if (changed) setDirty();
    }

    public boolean isLit(BlockPos pos) { return lit.contains(pos.asLong()); }

    /**
     * Delegates to nearest, so the cost is still a full scan.
     */
    public boolean anyWithin(BlockPos center, double radius) {
        return nearest(center, radius).isPresent();
    }

    /** Nearest lit ghost light within radius, if any. */
    public Optional<BlockPos> nearest(BlockPos center, double radius) {
        // Seeding best with radius squared rejects anything farther away, and the inclusive <=
        // keeps the boundary. From a center at (0,0,0) with radius 4, a light at (2,2,2) has
        // distance squared 12 and is kept, while one at (3,0,4) has 25 and is dropped.
        double best = radius * radius;
        long bestPacked = 0L;
        // A separate flag is needed because 0 is itself a valid packed position, the origin.
        boolean found = false;
        LongIterator it = lit.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            double dx = BlockPos.getX(p) - center.getX();
            double dy = BlockPos.getY(p) - center.getY();
            double dz = BlockPos.getZ(p) - center.getZ();
            double d  = dx*dx + dy*dy + dz*dz;
            if (d <= best) { best = d; bestPacked = p; found = true; }
        }
        return found ? Optional.of(BlockPos.of(bestPacked)) : Optional.empty();
    }

    /** All lit positions within radius. */
    public List<BlockPos> within(BlockPos center, double radius) {
        // Uses the same inclusive squared test as nearest and returns a new list in the set's
        // unordered iteration order.
        double r2 = radius * radius;
        List<BlockPos> out = new ArrayList<>();
        LongIterator it = lit.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            double dx = BlockPos.getX(p) - center.getX();
            double dy = BlockPos.getY(p) - center.getY();
            double dz = BlockPos.getZ(p) - center.getZ();
            if (dx*dx + dy*dy + dz*dz <= r2) out.add(BlockPos.of(p));
        }
        return out;
    }

    public int size() { return lit.size(); }

    // -----------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("version", VERSION);
        tag.putLongArray("lit", lit.toLongArray());
        return tag;
    }

    public static GhostLightIndex load(CompoundTag tag, HolderLookup.Provider provider) {
        GhostLightIndex idx = new GhostLightIndex();
        // getLongArray gives an empty array when the key is absent, so a tag without "lit" loads
        // as an empty index.
        long[] packed = tag.getLongArray("lit");
        for (long p : packed) idx.lit.add(p);
        return idx;
    }
}
