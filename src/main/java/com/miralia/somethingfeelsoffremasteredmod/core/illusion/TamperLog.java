/*
 * Keeps a bounded, append-only ledger of per-player tamper entries in insertion order, plus each
 * player's prop anchor chunks grouped by dimension, persisted as overworld saved data reached
 * through get. log appends to the tail and trims from the head, while count, countSince and recent
 * each scan the whole ledger linearly. Mutators mark the data dirty only when something really
 * changed. load rebuilds both structures from the tag layout that save writes, dropping entries it
 * cannot read.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.illusion;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A world-global, append-only ledger of per-player tamper entries, stored on the overworld,
 * together with each player's prop anchor chunks per dimension.
 */
public final class TamperLog extends SavedData {
    public static final int VERSION = 1;
    /**
     * Storage key under which get looks up or creates the single instance.
     */
    public static final String NAME = "miralia_tamper";
    /** Bounded growth: oldest entries fall off. */
    public static final int MAX_ENTRIES = 4096;
    /** Per-entry detail cap. */
    public static final int MAX_DETAIL = 64;

    /** Ledger event kinds. */
    public enum Kind {
        MOVED_TORCH,
        TORCH_TAKEN_DOWN,
        OPENED_DOOR,
        SWAPPED_SLOT,
        PLACED_SIGN,
        SIGN_REWRITTEN,
        WORN_GROUND,
        SPIKE_MARK,
        PAINTING,
        TALLY_BOARD,
        BOARD_TAKEN_DOWN,
        SECOND_BED,
        TRAIL,
        SWAP,
        GHOST_LIGHT_MOVED,
        SET_BUILT,
        SCRATCHED_STONE,
        PLAYER_MOVED,
        /** Also the fallback for unknown kinds when loading. */
        OTHER,
        ILLUSION_KEPT;
    }

    public record Entry(Kind kind, UUID player, long day, ResourceKey<Level> dimension,
                        BlockPos pos, String detail) {
    }

    /**
     * Ordered oldest to newest: log adds at the tail and trimming removes from the head, so
     * descendingIterator yields newest first.
     */
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /** Prop anchor chunks, per player and dimension. */
    private final Map<UUID, Map<ResourceKey<Level>, LongSet>> propChunks = new HashMap<>();

    public static Factory<TamperLog> factory() {
        // Fresh data comes from the no-arg constructor and stored data from load; null means no
        // data-fix type is applied.
        return new Factory<>(TamperLog::new, TamperLog::load, null);
    }

    public static TamperLog get(MinecraftServer server) {
        // Always resolves through the overworld's storage, so a single ledger covers entries from
        // every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    /** Append one entry; the detail is clipped and the oldest entries drop past MAX_ENTRIES. */
    public void log(UUID player, Kind kind, ResourceKey<Level> dimension, BlockPos pos, String detail) {
        // A null detail becomes empty, which lets save omit the key; a 100-character detail keeps
        // only its first 64 characters.
        String clipped = detail == null ? "" : (detail.length() > MAX_DETAIL ? detail.substring(0, MAX_DETAIL) : detail);
        // The day is stamped from DayClock at logging time, not supplied by the caller.
        entries.addLast(new Entry(kind, player, DayClock.dayIndex(),
                dimension, pos.immutable(), clipped));
        while (entries.size() > MAX_ENTRIES) entries.removeFirst();
        setDirty();
    }

    /** Count of a player's entries of one kind, any dimension. */
    public int count(UUID player, Kind kind) {
        int n = 0;
        for (Entry e : entries) {
            if (e.kind() == kind && e.player().equals(player)) n++;
        }
        return n;
    }

    /** Count of a player's entries of one kind on or after {@code fromDay}. */
    public int countSince(UUID player, Kind kind, long fromDay) {
        int n = 0;
        for (Entry e : entries) {
            // fromDay is inclusive: with fromDay 5, entries from day 5 and later are counted.
            if (e.kind() == kind && e.player().equals(player) && e.day() >= fromDay) n++;
        }
        return n;
    }

    /** A player's entries, most recent first, at most {@code limit}. */
    public List<Entry> recent(UUID player, int limit) {
        List<Entry> out = new ArrayList<>();
        var it = entries.descendingIterator();
        // A limit of zero or less returns an empty list; otherwise the scan stops as soon as limit
        // matches are collected, or walks the whole ledger.
        while (it.hasNext() && out.size() < limit) {
            Entry e = it.next();
            if (e.player().equals(player)) out.add(e);
        }
        return out;
    }

    /** Remember that one of {@code player}'s prop anchors sits in this chunk.
        Only marks dirty when the chunk was not already known. */
    public void addPropChunk(UUID player, ResourceKey<Level> dimension, ChunkPos chunk) {
        // Chunks are stored packed with ChunkPos.toLong; LongSet.add returns false for a chunk
        // already present, so repeat calls leave the dirty flag alone.
        if (propChunks.computeIfAbsent(player, k -> new LinkedHashMap<>())
                .computeIfAbsent(dimension, k -> new LongOpenHashSet()).add(chunk.toLong())) {
            setDirty();
        }
    }

    /** Forget one anchor chunk. */
    public void removePropChunk(UUID player, ResourceKey<Level> dimension, ChunkPos chunk) {
        Map<ResourceKey<Level>, LongSet> map = propChunks.get(player);
        // A dimension whose set becomes empty keeps its entry, and save then writes it as an empty
        // array.
        if (map != null && map.containsKey(dimension) && map.get(dimension).remove(chunk.toLong())) {
            setDirty();
        }
    }

    /** Defensive snapshot of {@code player}'s prop anchors, per dimension. */
    public Map<ResourceKey<Level>, LongSet> propChunks(UUID player) {
        Map<ResourceKey<Level>, LongSet> out = new LinkedHashMap<>();
        Map<ResourceKey<Level>, LongSet> map = propChunks.get(player);
        // Each set is copied into a new LongOpenHashSet, so callers can change the result without
        // touching stored state; an unknown player gets an empty map.
        if (map != null) map.forEach((dim, set) -> out.put(dim, new LongOpenHashSet(set)));
        return out;
    }

    /** Erase a player's entries; prop anchors are kept. */
    public void clearHistory(UUID player) {
        // removeIf reports whether anything was removed, so a player with no entries causes no
        // save.
        if (entries.removeIf(e -> e.player().equals(player))) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The version number is written here; load does not consult it.
        tag.putInt("version", VERSION);
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag t = new CompoundTag();
            t.putString("kind", e.kind().name());
            t.putUUID("player", e.player());
            t.putLong("day", e.day());
            t.putString("dim", e.dimension().location().toString());
            // Position is packed with asLong and unpacked by BlockPos.of in load.
            t.putLong("pos", e.pos().asLong());
            // An empty detail is skipped; load's getString yields an empty string for the missing
            // key, so the round trip is preserved.
            if (!e.detail().isEmpty()) t.putString("detail", e.detail());
            list.add(t);
        }
        tag.put("entries", list);
        ListTag owners = new ListTag();
        propChunks.forEach((player, dims) -> {
            CompoundTag o = new CompoundTag();
            o.putUUID("player", player);
            CompoundTag chunks = new CompoundTag();
            // Each dimension id becomes a key inside the player's chunks compound, holding that
            // dimension's packed chunk longs.
            dims.forEach((dim, set) -> chunks.put(dim.location().toString(),
                    new net.minecraft.nbt.LongArrayTag(set.toLongArray())));
            o.put("chunks", chunks);
            owners.add(o);
        });
        tag.put("prop_chunks", owners);
        return tag;
    }

    public static TamperLog load(CompoundTag tag, HolderLookup.Provider registries) {
        TamperLog log = new TamperLog();
        for (Tag t : tag.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            try {
                Kind kind = Kind.OTHER;
                for (Kind k : Kind.values()) {
                    // The loop compares stored names with the enum constants; a saved name such as
                    // an unrecognised kind leaves kind at OTHER.
                    if (k.name().equals(e.getString("kind"))) kind = k;  // unknown kinds degrade to OTHER
                }
                ResourceLocation dim = ResourceLocation.tryParse(e.getString("dim"));
                // Entries without a player UUID or with an unparseable dimension id are dropped
                // silently.
                if (dim == null || !e.hasUUID("player")) continue;
                // Entries are appended in saved order, then the ledger is trimmed from the oldest
                // end if it exceeds MAX_ENTRIES.
                log.entries.addLast(new Entry(kind, e.getUUID("player"), e.getLong("day"),
                        ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim),
                        BlockPos.of(e.getLong("pos")), e.getString("detail")));
            } catch (RuntimeException ex) {
                // A RuntimeException while rebuilding one entry skips only that entry; the others
                // still load.
                MiraLia.LOGGER.warn("[SFO] skipped a bad tamper log entry", ex);
            }
        }
        while (log.entries.size() > MAX_ENTRIES) log.entries.removeFirst();
        for (Tag t : tag.getList("prop_chunks", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) t;
            // Owner records without a player UUID are ignored entirely.
            if (!o.hasUUID("player")) continue;
            UUID player = o.getUUID("player");
            CompoundTag chunks = o.getCompound("chunks");
            for (String key : chunks.getAllKeys()) {
                ResourceLocation dim = ResourceLocation.tryParse(key);
                if (dim == null) continue;
                // Compound keys are unique, so each dimension's set is put once per owner record;
                // a second record for the same player replaces sets for the same dimension.
                log.propChunks.computeIfAbsent(player, k -> new LinkedHashMap<>())
                        .put(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim),
                                new LongOpenHashSet(chunks.getLongArray(key)));
            }
        }
        return log;
    }
}
