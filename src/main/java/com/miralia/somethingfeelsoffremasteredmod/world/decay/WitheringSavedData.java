package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide withering state, stored with the overworld.
 *
 * <ul>
 *   <li>{@link #scarSpread} — how many times each scar key has spread, capped
 *       at {@link #MAX_SCARS}; the oldest entries are dropped first.</li>
 *   <li>{@link #sites} — recorded sites in the order they were added, capped
 *       at {@link #MAX_SITES}.</li>
 *   <li>{@link #seen} — keys already recorded, so a key is only counted once;
 *       capped at {@link #MAX_SEEN}.</li>
 *   <li>{@link #stones} — stone positions in the order added, capped at
 *       {@link #MAX_STONES}.</li>
 *   <li>{@link #hearths} — one hearth position per player.</li>
 * </ul>
 */
public final class WitheringSavedData extends SavedData {

    public static final int VERSION = 1;
    /**
     * The saved file name; changing it means existing worlds load as if nothing were stored.
     */
    public static final String NAME = "miralia_withering";
    /** Upper bound on scar spread records. */
    public static final int MAX_SCARS  = 1_024;
    /** Upper bound on recorded sites. */
    public static final int MAX_SITES  = 512;
    /** Upper bound on remembered site keys. */
    public static final int MAX_SEEN   = 4_096;
    /** Upper bound on recorded stones; the oldest fall off first. */
    public static final int MAX_STONES = 2_048;

    /**
     * The decoded version is discarded, and fieldOr falls back to empty arrays, so a tag missing
     * those entries still parses.
     */
    private static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerCodecs.version(VERSION),
            LedgerCodecs.fieldOr("scar_keys", LedgerCodecs.LONG_ARRAY, () -> new long[0]).forGetter(Saved::scarKeys),
            LedgerCodecs.fieldOr("scar_spread", LedgerCodecs.INT_ARRAY, () -> new int[0]).forGetter(Saved::scarSpread),
            LedgerCodecs.listField("sites", Site.CODEC).forGetter(Saved::sites),
            LedgerCodecs.fieldOr("seen", LedgerCodecs.LONG_ARRAY, () -> new long[0]).forGetter(Saved::seen),
            LedgerCodecs.listField("stones", GlobalPos.CODEC).forGetter(Saved::stones),
            LedgerCodecs.mapField("hearths", UUIDUtil.STRING_CODEC, GlobalPos.CODEC).forGetter(Saved::hearths)
    ).apply(i, (version, scarKeys, scarSpread, sites, seen, stones, hearths) ->
            new Saved(scarKeys, scarSpread, sites, seen, stones, hearths)));

    /** Iteration order is insertion order: the oldest scar leaves first. */
    private final Long2IntLinkedOpenHashMap scarSpread = new Long2IntLinkedOpenHashMap();
    private final List<Site> sites = new ArrayList<>();
    /**
     * Holds the same keys as seen, oldest first; seen answers lookups and seenOrder decides which
     * key to forget.
     */
    private final LongArrayList seenOrder = new LongArrayList();
    private final LongOpenHashSet seen = new LongOpenHashSet();
    private final List<GlobalPos> stones = new ArrayList<>();
    /** Each player's hearth position, in insertion order. */
    private final Map<UUID, GlobalPos> hearths = new LinkedHashMap<>();

    /**
     * Only changed() bumps this, so site and hearth changes count but scar and stone changes only
     * mark dirty. It is not saved, so it restarts at 0 after a load.
     */
    private int revision;

    public static SavedData.Factory<WitheringSavedData> factory() {
        // The null means no DataFixTypes are applied when loading.
        return new SavedData.Factory<>(WitheringSavedData::new, WitheringSavedData::load, null);
    }

    public static WitheringSavedData get(MinecraftServer server) {
        // Always the overworld's storage, whichever level the caller is in. It creates an empty
        // instance when nothing is saved yet.
        return server.overworld().getDataStorage()
                .computeIfAbsent(factory(), NAME);
    }

    public int revision() { return revision; }

    // --- spread pressure ------------------------------------------------------------------

    /**
     * The key for one scar: a hash of the dimension, the mouth position, the
     * owner and the day.
     */
    public static long scarKey(ResourceKey<Level> dimension, BlockPos mouth, UUID owner, long day) {
        // String.hashCode is widened to long, then folded with 31 per part. Two scars can share a
        // key, and the same mouth on another day gives another key.
        long h = dimension.location().hashCode();
        h = h * 31L + mouth.asLong();
        h = h * 31L + owner.getMostSignificantBits();
        h = h * 31L + owner.getLeastSignificantBits();
        return h * 31L + day;
    }

    /**
     * Unknown keys, and keys evicted past MAX_SCARS, read as 0.
     */
    public int scarSpread(long key) { return scarSpread.getOrDefault(key, 0); }

    public void addScarSpread(long key) {
        // Updating an existing key keeps its place in iteration order, so a scar's age counts from
        // its first spread, not its latest.
        scarSpread.put(key, scarSpread.getOrDefault(key, 0) + 1);
        while (scarSpread.size() > MAX_SCARS) scarSpread.removeFirstInt();
        setDirty();
    }

    public int scarRecords() { return scarSpread.size(); }

    // --- briar sites ----------------------------------------------------------------------

    public List<Site> sites() { return sites; }

    public boolean seen(long key) { return seen.contains(key); }

    /**
     * Record a site. Does nothing if the key has been seen before.
     */
    public void addSite(long key, Site site) {
        if (!seen.add(key)) return;
        // A key forgotten past MAX_SEEN can later be recorded again as a new site.
        seenOrder.add(key);
        while (seenOrder.size() > MAX_SEEN) seen.remove(seenOrder.removeLong(0));
        // The cap can drop a stone site newer than every unmarked one. With 513 sites and only the
        // last one marked, that newest site goes.
        sites.add(site);
        while (sites.size() > MAX_SITES) {
            // The first site marked as stone is dropped; if there is none, the oldest site.
            int drop = 0;
            for (int j = 0; j < sites.size(); j++) if (sites.get(j).stone) { drop = j; break; }
            sites.remove(drop);
        }
        changed();
    }

    // --- word-bound stones ----------------------------------------------------------------

    public List<GlobalPos> stones() { return stones; }

    /** Record one stone, dropping the oldest once over the cap. */
    public void addStone(GlobalPos pos) {
        // Duplicates are not checked, so the same position can appear more than once.
        stones.add(pos);
        while (stones.size() > MAX_STONES) stones.remove(0);
        setDirty();
    }

    /** Drop one stone that is no longer there. */
    public boolean removeStone(GlobalPos pos) {
        // List.remove(Object) drops only the first equal entry, so a duplicated position stays
        // listed.
        boolean removed = stones.remove(pos);
        if (removed) setDirty();
        return removed;
    }

    // --- hearth doors ---------------------------------------------------------------------

    public Map<UUID, GlobalPos> hearths() { return hearths; }

    /** Record a player's hearth, replacing the previous one. */
    public void putHearth(UUID player, GlobalPos hearth) {
        // equals on null is false, so a player's first hearth is always stored. An unchanged
        // hearth neither bumps revision nor marks dirty.
        if (!hearth.equals(hearths.get(player))) {
            hearths.put(player, hearth);
            changed();
        }
    }

    /** Forget a player's hearth. */
    public void removeHearth(UUID player) {
        if (hearths.remove(player) != null) changed();
    }

    // --- lifecycle ------------------------------------------------------------------------

    public void changed() {
        revision++;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Both arrays are filled in one pass over the linked map, so index n pairs a key with its
        // count and keeps oldest-first order across a reload.
        long[] keys = new long[scarSpread.size()];
        int[] spread = new int[scarSpread.size()];
        int n = 0;
        for (Long2IntMap.Entry e : scarSpread.long2IntEntrySet()) {
            keys[n] = e.getLongKey();
            spread[n] = e.getIntValue();
            n++;
        }
        Saved saved = new Saved(keys, spread, sites, seenOrder.toLongArray(), stones, hearths);
        // On an encode error a partial result is still written if one exists. With none, the tag
        // gets no "withering" entry and the next load starts empty.
        CODEC.encodeStart(NbtOps.INSTANCE, saved)
                .resultOrPartial(MiraLia.LOGGER::warn)
                .ifPresent(t -> tag.put("withering", t));
        return tag;
    }

    public static WitheringSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        WitheringSavedData data = new WitheringSavedData();
        var raw = tag.get("withering");
        // A tag without "withering" loads as empty data, not as an error.
        if (raw == null) return data;
        CODEC.parse(NbtOps.INSTANCE, raw)
                .resultOrPartial(MiraLia.LOGGER::warn)
                .ifPresent(saved -> {
                    // Extra keys or counts are ignored; for example, 3 keys and 2 counts load 2
                    // scars.
                    int n = Math.min(saved.scarKeys().length, saved.scarSpread().length);
                    for (int j = 0; j < n; j++) data.scarSpread.put(saved.scarKeys()[j], saved.scarSpread()[j]);
                    // The caps are not re-applied while loading and only take effect on the next
                    // add.
                    data.sites.addAll(saved.sites());
                    for (long key : saved.seen()) {
                        // A key saved more than once is kept once, at its first position.
                        if (data.seen.add(key)) data.seenOrder.add(key);
                    }
                    data.stones.addAll(saved.stones());
                    data.hearths.putAll(saved.hearths());
                });
        return data;
    }

    /** The briar site ledger entry. */
    public static final class Site {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final UUID owner;
        private final long day;
        private final int marks;
        /** Whether this site has been marked as a stone. */
        private boolean stone;
        private int tries;
        /** How many waits this site has counted so far. */
        private int waited;

        public Site(ResourceKey<Level> dimension, BlockPos pos, UUID owner, long day,
                    int marks, boolean stone, int tries) {
            // Starts the wait count at 0.
            this(dimension, pos, owner, day, marks, stone, tries, 0);
        }

        public Site(ResourceKey<Level> dimension, BlockPos pos, UUID owner, long day,
                    int marks, boolean stone, int tries, int waited) {
            this.dimension = dimension;
            // Stored immutable so a caller's MutableBlockPos can't move the site afterwards.
            this.pos = pos.immutable();
            this.owner = owner;
            this.day = day;
            // Clamped to 1..5 (0 becomes 1, 9 becomes 5), including values read by the codec.
            this.marks = Math.max(1, Math.min(5, marks));
            this.stone = stone;
            this.tries = tries;
            this.waited = waited;
        }

        public ResourceKey<Level> dimension() { return dimension; }
        public BlockPos pos() { return pos; }
        public UUID owner() { return owner; }
        public long day() { return day; }
        public int marks() { return marks; }
        public boolean stone() { return stone; }
        public int tries() { return tries; }
        void setStone() { stone = true; }
        void addTry() { tries++; }
        public int waited() { return waited; }
        void addWait() { waited++; }

        /**
         * With lenientOptionalFieldOf, a missing or malformed field takes its default instead of
         * failing the whole site.
         */
        static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
                LedgerCodecs.DIMENSION.fieldOf("dimension").forGetter(Site::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Site::pos),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Site::owner),
                Codec.LONG.lenientOptionalFieldOf("day", 0L).forGetter(Site::day),
                Codec.INT.lenientOptionalFieldOf("marks", 1).forGetter(Site::marks),
                Codec.BOOL.lenientOptionalFieldOf("stone", false).forGetter(Site::stone),
                Codec.INT.lenientOptionalFieldOf("tries", 0).forGetter(Site::tries),
                Codec.INT.lenientOptionalFieldOf("waited", 0).forGetter(Site::waited)
        ).apply(i, Site::new));
    }

    private record Saved(long[] scarKeys, int[] scarSpread, List<Site> sites, long[] seen,
                         List<GlobalPos> stones, Map<UUID, GlobalPos> hearths) {}
}
