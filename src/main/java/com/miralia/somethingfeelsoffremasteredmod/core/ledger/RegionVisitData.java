/*
 * Stores the latest game tick at which each region of each dimension was visited and turns the
 * time since then into a neglect score. visit only moves a region's tick forward and marks the
 * data dirty; lastVisit and neglect read it back. save flattens each dimension's map into paired
 * key and tick arrays encoded through codecs, and load rebuilds the maps from them. get keeps one
 * instance in the overworld's data storage, so every dimension shares one saved entry.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The last game tick each region of each dimension was visited.
 *
 * <p>Feeds "neglect": how long a region has gone without a visit. A region
 * carries one number, the latest tick recorded for it, keyed by
 * {@link Ledger#regionKey}.
 */
public final class RegionVisitData extends SavedData {

    public static final int VERSION = 1;
    public static final String NAME = "miralia_regions";

    /** One dimension's visits as parallel arrays of region keys and ticks. */
    private record DimensionVisits(
            ResourceKey<Level> dimension,
            long[] regions,
            long[] ticks
    ) {}

    /**
     * Encodes one dimension as a record holding its key and the two arrays, where index j of
     * regions pairs with index j of ticks.
     */
    private static final Codec<DimensionVisits> DIMENSION_VISITS = RecordCodecBuilder.create(i -> i.group(
            LedgerCodecs.DIMENSION.fieldOf("dimension").forGetter(DimensionVisits::dimension),
            LedgerCodecs.LONG_ARRAY.fieldOf("regions").forGetter(DimensionVisits::regions),
            LedgerCodecs.LONG_ARRAY.fieldOf("ticks").forGetter(DimensionVisits::ticks)
    ).apply(i, DimensionVisits::new));

    private static final Codec<List<DimensionVisits>> VISITS =
            LedgerCodecs.lenientList(DIMENSION_VISITS);

    /**
     * LinkedHashMap keeps dimensions in insertion order, so save writes them in the order they
     * were first visited or loaded.
     */
    private final Map<ResourceKey<Level>, Long2LongOpenHashMap> visits = new LinkedHashMap<>();

    public static Factory<RegionVisitData> factory() {
        return new Factory<>(RegionVisitData::new, RegionVisitData::load, null);
    }

    public static RegionVisitData get(MinecraftServer server) {
        // Loads the stored entry under NAME through load, or builds an empty instance if none
        // exists.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    /** Records a visit; only a later tick replaces the stored one. */
    public void visit(ResourceKey<Level> dimension, BlockPos pos, long tick) {
        long region = Ledger.regionKey(pos);
        Long2LongOpenHashMap map = visits.computeIfAbsent(dimension, k -> new Long2LongOpenHashMap());
        // Long.MIN_VALUE as the default lets any tick, even zero or negative, beat a region with
        // no entry.
        long old = map.getOrDefault(region, Long.MIN_VALUE);
        // An equal or earlier tick changes nothing and does not mark the data dirty.
        if (tick > old) {
            map.put(region, tick);
            setDirty();
        }
    }

    /** The last recorded tick for this region, or -1 if never visited. */
    public long lastVisit(ResourceKey<Level> dimension, BlockPos pos) {
        Long2LongOpenHashMap map = visits.get(dimension);
        return map == null ? -1L : map.getOrDefault(Ledger.regionKey(pos), -1L);
    }

    /** How neglected this region is: 0.1 = just visited, 1 = never been. */
    public float neglect(ResourceKey<Level> dimension, BlockPos pos, long now) {
        long last = lastVisit(dimension, pos);
        if (last < 0) return 1f;
        // Full neglect after 144000 ticks away; never below 0.1.
        float neglect = (now - last) / 144000f;
        // For example, a last visit at 0 read at 72000 gives 0.5, at 200000 it clamps to 1, and at
        // 1000 it rises to the 0.1 floor, as does any now before last.
        return Math.max(0.1f, Math.min(1f, neglect));
    }

    public void clear() {
        visits.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        List<DimensionVisits> list = new ArrayList<>();
        visits.forEach((dim, map) -> {
            long[] regions = new long[map.size()];
            long[] ticks = new long[map.size()];
            // Both arrays are filled in the same pass, so each key and its tick share an index.
            int n = 0;
            for (Long2LongMap.Entry e : map.long2LongEntrySet()) {
                regions[n] = e.getLongKey();
                ticks[n] = e.getLongValue();
                n++;
            }
            list.add(new DimensionVisits(dim, regions, ticks));
        });

        tag.putInt("version", VERSION);
        // A partial encoding result is logged and still written; with no result at all, the visits
        // key is left out.
        VISITS.encodeStart(NbtOps.INSTANCE, list)
                .resultOrPartial(MiraLia.LOGGER::warn)
                .ifPresent(t -> tag.put("visits", t));
        return tag;
    }

    public static RegionVisitData load(CompoundTag tag, HolderLookup.Provider registries) {
        RegionVisitData data = new RegionVisitData();
        // A tag without visits loads as empty data.
        Tag visits = tag.get("visits");
        if (visits != null) {
            VISITS.parse(NbtOps.INSTANCE, visits)
                    .resultOrPartial(MiraLia.LOGGER::warn)
                    .ifPresent(list -> {
                        for (DimensionVisits dv : list) {
                            // A dimension listed twice merges into one map, with the later entry's
                            // ticks winning for shared regions.
                            Long2LongOpenHashMap map = data.visits.computeIfAbsent(
                                    dv.dimension(), k -> new Long2LongOpenHashMap());
                            // Only pairs up to the shorter array's length are read, so mismatched
                            // arrays drop their extra entries.
                            int n = Math.min(dv.regions().length, dv.ticks().length);
                            for (int j = 0; j < n; j++) {
                                map.put(dv.regions()[j], dv.ticks()[j]);
                            }
                        }
                    });
        }
        return data;
    }
}
