/*
 * Keeps a per-player saved record of named structure snapshots, held in overworld data storage
 * under the prefix plus the player's UUID. The entry points captureFirst, onDeath, the scheduled
 * timed pass and captureNow each pick a centre and a box size and call capture. capture rejects
 * the wings dimensions and boxes with unloaded chunks. take then copies the box into a structure
 * template, and strip reduces its block-entity data and empties its entity list. Each result is
 * stored with its dimension, min corner and day, and save and load persist that map together with
 * the death counter that numbers the death keys.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * <p><b>Hearth snapshots.</b> Per-player structure-template copies of places
 * around the player's hearth, top haunt and death sites.</p>
 *
 * <ul>
 *   <li>{@code hearth_first} - once, around the first bed.</li>
 *   <li>{@code hearth_25}, {@code hearth_50} - around the hearth at descent
 *       progress 25% and 50%.</li>
 *   <li>{@code haunt_top} - at 50%, around the player's top haunt.</li>
 *   <li>{@code death_1..3} - the first three deaths, around the death site.</li>
 * </ul>
 *
 * <p>Structures are stored as structure-template NBT; block entity data is
 * reduced to sign text and banner patterns, and entities are dropped.</p>
 */
public final class HearthSnapshots extends SavedData {
    public static final int VERSION = 1;
    public static final String PREFIX = "miralia_hearth_";

    public static final String HEARTH_FIRST = "hearth_first";
    public static final String HEARTH_25 = "hearth_25";
    public static final String HEARTH_50 = "hearth_50";
    public static final String HAUNT_TOP = "haunt_top";
    public static final String DEATH_PREFIX = "death_";
    /**
     * Caps the death counter, so death keys run from death_1 to death_3 and later deaths are
     * ignored.
     */
    public static final int MAX_DEATHS = 3;

    /**
     * Box dimensions as x, y, z; capture centres each box on its position, so a 24-wide hearth box
     * around x = 100 spans x 88 to 111.
     */
    public static final Vec3i HEARTH_SIZE = new Vec3i(24, 16, 24);
    public static final Vec3i HAUNT_SIZE = new Vec3i(12, 10, 12);
    public static final Vec3i DEATH_SIZE = new Vec3i(10, 8, 10);

    /** Interval of the per-player retry pass. */
    private static final int RETRY_TICKS = 20 * 30;

    /** One captured structure together with where and on which day it was taken. */
    public record Snapshot(ResourceKey<Level> dimension, BlockPos origin, long day, CompoundTag template) {
        /**
         * Builds a fresh template from the stored tag on each call, resolving block states through
         * the block registry.
         */
        public StructureTemplate load() {
            StructureTemplate t = new StructureTemplate();
            t.load(BuiltInRegistries.BLOCK.asLookup(), template);
            return t;
        }
    }

    /**
     * A LinkedHashMap, so keys() and save walk snapshots in first-capture order; overwriting a key
     * keeps its original position.
     */
    private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    /**
     * Counts successful death captures only; persisted by save and reset by clear.
     */
    private int deaths;

    public static SavedData.Factory<HearthSnapshots> factory() {
        // The third argument is null, so no data-fixer type is attached to this saved data.
        return new SavedData.Factory<>(HearthSnapshots::new, HearthSnapshots::load, null);
    }

    public static HearthSnapshots get(MinecraftServer server, UUID player) {
        // Loads the player's existing record or creates an empty one; storage is always the
        // overworld's, whatever dimension the player is in.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), PREFIX + player);
    }

    /** Registers the per-player retry pass. */
    public static void bootstrap() {
        // Hands timed to the scheduler with a 600-tick interval, thirty seconds at twenty ticks
        // per second.
        ServerScheduler.perPlayer(RETRY_TICKS, "ledger.hearth_snapshots", HearthSnapshots::timed);
    }

    public Optional<Snapshot> snapshot(String key) {
        return Optional.ofNullable(snapshots.get(key));
    }

    public boolean has(String key) {
        return snapshots.containsKey(key);
    }

    public Set<String> keys() {
        // A live view of the map's keys, not a copy.
        return snapshots.keySet();
    }

    /** Wipes all snapshots and the death count. */
    public void clear() {
        snapshots.clear();
        deaths = 0;
        setDirty();
    }

    /** Captures the first hearth around the bed, once. */
    static void captureFirst(ServerPlayer player, GlobalPos bed) {
        HearthSnapshots data = get(player.server, player.getUUID());
        // A failed capture records nothing, so a later call can still take the first hearth.
        if (!data.has(HEARTH_FIRST)) {
            data.capture(player.server, HEARTH_FIRST, bed, HEARTH_SIZE);
        }
    }

    /** Captures the death site, at most three times. */
    static void onDeath(ServerPlayer player, GlobalPos where) {
        HearthSnapshots data = get(player.server, player.getUUID());
        if (data.deaths >= MAX_DEATHS) {
            return;
        }
        // The key number is the count plus one, so with no deaths yet this is death_1; because the
        // counter only advances on success, a failed capture leaves the next death reusing the
        // same number.
        String key = DEATH_PREFIX + (data.deaths + 1);
        if (data.capture(player.server, key, where, DEATH_SIZE)) {
            data.deaths++;
            data.setDirty();
        }
    }

    /** Periodic retry: captures each reached progress milestone whose
     *  snapshot is still missing. */
    private static void timed(ServerPlayer player) {
        MinecraftServer server = player.server;
        double progress = DescentManager.progress(server);
        // Below 25% nothing runs; at 0.3 only HEARTH_25 is tried; from 0.5 the 50% hearth and the
        // top haunt are tried as well.
        if (progress < 0.25) {
            return;
        }
        HearthSnapshots data = get(server, player.getUUID());
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        // The hearth is looked up once and reused for both milestones; without a hearth both
        // hearth captures are skipped, but the haunt capture still runs at 50%.
        if (hearth.isPresent() && !data.has(HEARTH_25)) {
            data.capture(server, HEARTH_25, hearth.get(), HEARTH_SIZE);
        }
        if (progress < 0.5) {
            return;
        }
        if (hearth.isPresent() && !data.has(HEARTH_50)) {
            data.capture(server, HEARTH_50, hearth.get(), HEARTH_SIZE);
        }
        // Keys that already exist are never overwritten here, so each missing milestone is retried
        // every pass until a capture succeeds.
        if (!data.has(HAUNT_TOP)) {
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            topHauntSpot(ledger).ifPresent(spot -> data.capture(server, HAUNT_TOP, spot, HAUNT_SIZE));
        }
    }

    /** Captures {@code key} right now around the player's hearth or top haunt. */
    public static boolean captureNow(ServerPlayer player, String key) {
        HearthSnapshots data = get(player.server, player.getUUID());
        // Only HAUNT_TOP uses the haunt spot and haunt size; any other key, even an unlisted name,
        // is centred on the hearth with hearth size and replaces an existing snapshot of that key.
        // The death counter is untouched.
        Optional<GlobalPos> where = HAUNT_TOP.equals(key)
                ? topHauntSpot(player.getData(ModAttachments.LEDGER))
                : DirectorHooks.hearth(player);
        if (where.isEmpty()) {
            return false;
        }
        return data.capture(player.server, key, where.get(), HAUNT_TOP.equals(key) ? HAUNT_SIZE : HEARTH_SIZE);
    }

    /** The first of the player's top marks inside their most-haunted region.
     *  Empty when there is no top haunt or no such mark. */
    static Optional<GlobalPos> topHauntSpot(Ledger ledger) {
        // Takes the first of up to 128 top marks whose dimension and region key both match the top
        // haunt.
        return ledger.routine().topHaunt().flatMap(haunt -> ledger.routine().topMarks(128).stream()
                .filter(m -> m.pos().dimension() == haunt.dimension()
                        && Ledger.regionKey(m.pos().pos()) == haunt.region())
                .findFirst()
                .map(Ledger.Mark::pos));
    }

    boolean capture(MinecraftServer server, String key, GlobalPos centre, Vec3i size) {
        // getLevel returns null for a dimension the server has no level for.
        ServerLevel level = server.getLevel(centre.dimension());
        // Wings dimensions are never captured.
        if (level == null || ModDimensions.isWings(level)) {
            return false;
        }
        BlockPos c = centre.pos();
        // The box starts half its height below the centre, clamped to the world floor. With height
        // 16 and centre y 64 it spans 56 to 72; with a floor of -64 and centre y -60 it starts at
        // -64, shifted upward but still 16 high.
        int minY = Math.max(level.getMinBuildHeight(), c.getY() - size.getY() / 2);
        // The top is clamped to the build limit, so the box can shrink: with a limit of 320 and
        // centre y 318, minY is 310 and the height becomes 10.
        int maxY = Math.min(level.getMaxBuildHeight(), minY + size.getY());
        // X and Z are not clamped. For an even size the centre sits size/2 above the min corner,
        // so width 24 spans c-12 to c+11.
        BlockPos min = new BlockPos(c.getX() - size.getX() / 2, minY, c.getZ() - size.getZ() / 2);
        // Math.max keeps the height at least 1 even if clamping leaves no room.
        Vec3i box = new Vec3i(size.getX(), Math.max(1, maxY - minY), size.getZ());
        // Never force-load chunks for a snapshot.
        if (!loaded(level, min, box)) {
            return false;
        }
        CompoundTag tag = take(level, min, box);
        if (tag == null) {
            return false;
        }
        // The origin stored is the box's min corner, not the centre; an existing snapshot under
        // the same key is replaced.
        snapshots.put(key, new Snapshot(level.dimension(), min, DayClock.dayIndex(), tag));
        setDirty();
        MiraLia.LOGGER.debug("[SFO] hearth snapshot {} captured at {}", key, min.toShortString());
        return true;
    }

    private static boolean loaded(ServerLevel level, BlockPos min, Vec3i size) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring negatives
        // too. For a min x of -12 and width 24, chunks -1 to 0 are checked.
        int x0 = min.getX() >> 4;
        int z0 = min.getZ() >> 4;
        int x1 = (min.getX() + size.getX() - 1) >> 4;
        int z1 = (min.getZ() + size.getZ() - 1) >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // getChunkNow only returns an already loaded chunk and never loads one, so one
                // missing chunk aborts the capture.
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Takes the region into a template, strips it and re-serialises the
     *  stripped structure. Returns null on failure. */
    @Nullable
    public static CompoundTag take(ServerLevel level, BlockPos min, Vec3i size) {
        try {
            StructureTemplate template = new StructureTemplate();
            // Entities are excluded, and a null ignore block means every block in the box, air
            // included, is recorded.
            template.fillFromWorld(level, min, size, false, null);
            // The template is saved, stripped, reloaded and saved again, so the returned tag comes
            // from the template's own serialiser working on the reduced data.
            CompoundTag raw = template.save(new CompoundTag());
            strip(raw);
            StructureTemplate clean = new StructureTemplate();
            clean.load(BuiltInRegistries.BLOCK.asLookup(), raw);
            return clean.save(new CompoundTag());
        } catch (RuntimeException e) {
            // A failed capture only loses this snapshot.
            MiraLia.LOGGER.warn("[SFO] hearth snapshot failed at {}", min.toShortString(), e);
            // Returning null makes capture report false without changing any state.
            return null;
        }
    }

    /** Keeps only sign text and banner patterns from block entity data and
     *  drops all entities. */
    static void strip(CompoundTag template) {
        // An absent or mistyped list comes back empty.
        ListTag blocks = template.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            if (!block.contains("nbt", Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag nbt = block.getCompound("nbt");
            String id = nbt.getString("id");
            CompoundTag kept = new CompoundTag();
            // endsWith matches any id ending in sign or banner, hanging and wall variants
            // included; a missing id reads as an empty string, so neither branch applies and the
            // block loses its data.
            if (id.endsWith("sign")) {
                copy(nbt, kept, "front_text");
                copy(nbt, kept, "back_text");
            } else if (id.endsWith("banner")) {
                copy(nbt, kept, "patterns");
            }
            // Blocks with nothing kept lose their nbt compound entirely.
            if (kept.isEmpty()) {
                block.remove("nbt");
            } else {
                // The id is put back so the kept data still names its block entity type.
                kept.putString("id", id);
                block.put("nbt", kept);
            }
        }
        // The entity list is replaced by an empty one, so the tag always carries an entities list.
        template.remove("entities");
        template.put("entities", new ListTag());
    }

    private static void copy(CompoundTag from, CompoundTag to, String key) {
        Tag value = from.get(key);
        if (value != null) {
            // A deep copy, so the kept tag shares no data with the source tag.
            to.put(key, value.copy());
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", VERSION);
        tag.putInt("deaths", deaths);
        CompoundTag all = new CompoundTag();
        for (Map.Entry<String, Snapshot> e : snapshots.entrySet()) {
            Snapshot s = e.getValue();
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", s.dimension().location().toString());
            entry.put("origin", NbtUtils.writeBlockPos(s.origin()));
            entry.putLong("day", s.day());
            // The template compound is stored as it is, not copied.
            entry.put("template", s.template());
            all.put(e.getKey(), entry);
        }
        tag.put("snapshots", all);
        return tag;
    }

    public static HearthSnapshots load(CompoundTag tag, HolderLookup.Provider registries) {
        HearthSnapshots data = new HearthSnapshots();
        // A missing deaths entry reads as 0.
        data.deaths = tag.getInt("deaths");
        CompoundTag all = tag.getCompound("snapshots");
        for (String key : all.getAllKeys()) {
            try {
                CompoundTag entry = all.getCompound(key);
                // tryParse returns null for a malformed dimension id, and such an entry is skipped
                // below.
                var dim = ResourceLocation.tryParse(entry.getString("dimension"));
                Optional<BlockPos> origin = NbtUtils.readBlockPos(entry, "origin");
                if (dim == null || origin.isEmpty() || !entry.contains("template", Tag.TAG_COMPOUND)) {
                    continue; // incomplete entries are skipped
                }
                data.snapshots.put(key, new Snapshot(ResourceKey.create(Registries.DIMENSION, dim),
                        origin.get(), entry.getLong("day"), entry.getCompound("template")));
            } catch (RuntimeException e) {
                // A runtime error in one entry is logged and skipped, and the remaining entries
                // still load.
                MiraLia.LOGGER.warn("[SFO] skipped a broken hearth snapshot '{}'", key);
            }
        }
        return data;
    }

}
