/*
 * Holds per-player state for the change events as one SavedData stored in the overworld's data
 * storage under NAME. Each player UUID maps to a PlayerChange. A PlayerChange holds bounded rings
 * of torch and door positions, a capped journal of reversible edits, and fields for the tally
 * board, hearth painting, second bed, ghost light and spike stands. of() creates a record on first
 * use and, when DescentManager reports a different descent id, resets the per-descent counters and
 * marks the data dirty. Direct edits to a record are written only after setDirty. save() and
 * load() convert everything to NBT and substitute sentinels for absent keys.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent per-player memory for the change events. Lives on the OVERWORLD,
 * player-keyed; each player's per-descent progress is reset when the descent
 * id changes.
 */
public final class ChangeData extends SavedData {

    public static final int VERSION = 1;
    public static final String NAME = "miralia_change";

    /** the oldest torches and doors past these caps are forgotten */
    public static final int MAX_TORCHES = 64;
    public static final int MAX_DOORS = 32;
    /** journal of reversible edits — the oldest are dropped past this cap */
    public static final int MAX_REVERTS = 96;
    /**
     * Stands beyond this count are dropped when loading.
     */
    public static final int MAX_STANDS = 8;

    /**
     * Sentinel meaning "not set" for the long day, clock, tick and descent fields; read()
     * substitutes it for any such key missing from the tag.
     */
    public static final long NEVER = Long.MIN_VALUE;

    /**
     * Saved by ordinal, so reordering the constants changes the meaning of stored reverts; load
     * clamps out-of-range ordinals.
     */
    public enum RevertKind { MOVE, DOOR, SLOT }

    /** One reversible edit: its kind, where it happened, the block state id, the slots involved and the day. */
    public record Revert(RevertKind kind, ResourceKey<Level> dimension, BlockPos from, BlockPos to,
            int stateId, int slotFrom, int slotTo, long day) {
    }

    /**
     * A remembered position with its facing yaw and the day it was recorded.
     */
    public record Stand(GlobalPos pos, float yaw, long day) {
    }

    /**
     * Fields are package-private, so code in this package reads and writes them directly; only a
     * few have public accessors.
     */
    public static final class PlayerChange {
        /**
         * Compared against the current descent id in of(); NEVER until the first roll.
         */
        long descentId = NEVER;

        /**
         * Oldest entries sit at the head and newest at the tail, an order that remember() and
         * readGlobals() maintain.
         */
        final ArrayDeque<GlobalPos> torches = new ArrayDeque<>();
        final ArrayDeque<GlobalPos> doors = new ArrayDeque<>();
        final ArrayDeque<Revert> reverts = new ArrayDeque<>();

        boolean torchShiftDone;

        // --- tally board ---
        @Nullable
        ResourceKey<Level> tallyDimension;
        final List<BlockPos> tallySigns = new ArrayList<>();
        /** -1 = none */
        int tallyWall = -1;
        int tallyReturns;
        int tallyRotation;
        long tallyDay = NEVER;
        boolean tallyRetired;
        boolean tallyTakenDown;

        // --- hearth painting ---
        @Nullable
        UUID painting;
        @Nullable
        GlobalPos paintingPos;
        /** -1 = none */
        int paintingWall = -1;
        int paintingReturns;
        int paintingVariant = -1;
        long paintingDay = NEVER;
        boolean paintingRetired;
        boolean paintingRemoved;

        // --- the second bed ---
        @Nullable
        GlobalPos secondBedHead;
        @Nullable
        GlobalPos secondBedFoot;
        @Nullable
        GlobalPos secondBedOwn;
        long secondBedDay = NEVER;
        long secondBedClock = NEVER;
        boolean secondBedTouched;
        int secondBedPhases;

        // --- ghost light / betrayal ---
        int betrayalStep;
        @Nullable
        GlobalPos betrayalLight;
        long betrayalDay = NEVER;
        boolean betrayalUnheard;
        long somnambulistDay = NEVER;
        long wokeTick = NEVER;
        @Nullable
        GlobalPos wokeBed;

        // --- spikes ---
        int spikesAway;
        final ArrayDeque<Stand> stands = new ArrayDeque<>();

        long petArmedDay = NEVER;

        /**
         * Each accessor returns an unmodifiable snapshot, so callers cannot change the deques
         * through it.
         */
        public List<GlobalPos> torches() { return List.copyOf(torches); }
        public List<GlobalPos> doors() { return List.copyOf(doors); }
        public List<Revert> reverts() { return List.copyOf(reverts); }
        public int betrayalStep() { return betrayalStep; }
        public boolean tallyRetired() { return tallyRetired; }
        public int tallyReturns() { return tallyReturns; }

        /** Moves the position to the newest end of the ring, dropping the oldest entries past the cap. */
        void remember(ArrayDeque<GlobalPos> ring, GlobalPos pos, int cap) {
            ring.remove(pos);
            ring.addLast(pos);
            while (ring.size() > cap) {
                ring.pollFirst();
            }
        }

        /**
         * The journal keeps duplicates; adding the 97th entry drops the oldest.
         */
        void addRevert(Revert revert) {
            reverts.addLast(revert);
            while (reverts.size() > MAX_REVERTS) {
                reverts.pollFirst();
            }
        }

        /**
         * A new descent started: the per-descent progress starts fresh, while
         * the remembered positions and journals are kept.
         */
        void resetDescent(long id) {
            // Positions, walls, variants and days for the tally, painting and second bed are left
            // alone. So are the somnambulist day and the woke tick and bed.
            descentId = id;
            torchShiftDone = false;
            secondBedPhases = 0;
            betrayalStep = 0;
            betrayalLight = null;
            betrayalDay = NEVER;
            betrayalUnheard = false;
            spikesAway = 0;
            stands.clear();
            tallyReturns = 0;
            tallyRetired = false;
            paintingReturns = 0;
            paintingRetired = false;
            petArmedDay = NEVER;
        }
    }

    /**
     * Keyed by player UUID; nothing in this class removes entries.
     */
    private final Map<UUID, PlayerChange> players = new HashMap<>();

    public static SavedData.Factory<ChangeData> factory() {
        // No data-fixer type is given, so stored tags are read as they are.
        return new SavedData.Factory<>(ChangeData::new, ChangeData::load, null);
    }

    public static ChangeData get(MinecraftServer server) {
        // Always the overworld's storage, whichever dimension the caller is in.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    /** The player's change record, rolled to a new descent on first touch. */
    public PlayerChange of(MinecraftServer server, UUID player) {
        // A new record starts with descentId NEVER, so it is rolled on its first call unless the
        // current id equals NEVER.
        PlayerChange change = players.computeIfAbsent(player, k -> new PlayerChange());
        long id = DescentManager.descentId(server);
        if (change.descentId != id) {
            change.resetDescent(id);
            setDirty();
        }
        return change;
    }

    public static PlayerChange player(MinecraftServer server, UUID player) {
        return get(server).of(server, player);
    }

    /**
     * Returns the live map, so changes made through it are not marked dirty by themselves.
     */
    public Map<UUID, PlayerChange> all() {
        return players;
    }

    /**
     * Needed after editing a PlayerChange's fields directly; only of() marks the data dirty on its
     * own.
     */
    public static void dirty(MinecraftServer server) {
        get(server).setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", VERSION);
        CompoundTag all = new CompoundTag();
        for (Map.Entry<UUID, PlayerChange> e : players.entrySet()) {
            all.put(e.getKey().toString(), write(e.getValue()));
        }
        tag.put("players", all);
        return tag;
    }

    public static ChangeData load(CompoundTag tag, HolderLookup.Provider registries) {
        ChangeData data = new ChangeData();
        // getCompound yields an empty tag when the key is missing, so a fresh tag loads with no
        // players.
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            // A key that is not a UUID throws IllegalArgumentException. So does any other
            // IllegalArgumentException while reading that player. That player is skipped and
            // logged, and the rest still load.
            try {
                data.players.put(UUID.fromString(key), read(all.getCompound(key), registries));
            } catch (IllegalArgumentException e) {
                MiraLia.LOGGER.warn("[SFO] skipped change data for {}", key);
            }
        }
        return data;
    }

    // Reverts are written with a named "block_state"; records without one
    // fall back to the raw "state" id.

    private static int readStateId(CompoundTag rt, HolderLookup.Provider registries) {
        // Turns the named state back into a numeric id through the block registry. If neither key
        // exists, getInt returns 0.
        if (rt.contains("block_state", Tag.TAG_COMPOUND)) {
            return Block.getId(net.minecraft.nbt.NbtUtils.readBlockState(
                    registries.lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK),
                    rt.getCompound("block_state")));
        }
        return rt.getInt("state");
    }

    // --- (de)serialization ---

    private static CompoundTag write(PlayerChange c) {
        CompoundTag t = new CompoundTag();
        t.putLong("descent", c.descentId);

        t.put("torches", writeGlobals(c.torches));
        t.put("doors", writeGlobals(c.doors));

        ListTag reverts = new ListTag();
        for (Revert r : c.reverts) {
            CompoundTag rt = new CompoundTag();
            rt.putInt("kind", r.kind().ordinal());
            rt.putString("dim", r.dimension().location().toString());
            // Block positions are packed into longs with asLong and restored with BlockPos.of.
            rt.putLong("from", r.from().asLong());
            rt.putLong("to", r.to().asLong());
            // The numeric id is expanded to a full named block state, which readStateId converts
            // back.
            rt.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(Block.stateById(r.stateId())));
            rt.putInt("slot_from", r.slotFrom());
            rt.putInt("slot_to", r.slotTo());
            rt.putLong("day", r.day());
            reverts.add(rt);
        }
        t.put("reverts", reverts);

        t.putBoolean("torch_shift", c.torchShiftDone);

        // Omitted when null; read() restores null when the key is absent or does not parse.
        if (c.tallyDimension != null) {
            t.putString("tally_dim", c.tallyDimension.location().toString());
        }
        t.putLongArray("tally_signs", c.tallySigns.stream().mapToLong(BlockPos::asLong).toArray());
        t.putInt("tally_wall", c.tallyWall);
        t.putInt("tally_returns", c.tallyReturns);
        t.putInt("tally_rotation", c.tallyRotation);
        t.putLong("tally_day", c.tallyDay);
        t.putBoolean("tally_retired", c.tallyRetired);
        t.putBoolean("tally_taken", c.tallyTakenDown);

        // Written only when set; read() checks with hasUUID before reading it.
        if (c.painting != null) {
            t.putUUID("painting", c.painting);
        }
        // putGlobal writes nothing for null positions, and getGlobal returns null for the missing
        // key.
        putGlobal(t, "painting_pos", c.paintingPos);
        t.putInt("painting_wall", c.paintingWall);
        t.putInt("painting_returns", c.paintingReturns);
        t.putInt("painting_variant", c.paintingVariant);
        t.putLong("painting_day", c.paintingDay);
        t.putBoolean("painting_retired", c.paintingRetired);
        t.putBoolean("painting_removed", c.paintingRemoved);

        putGlobal(t, "bed_head", c.secondBedHead);
        putGlobal(t, "bed_foot", c.secondBedFoot);
        putGlobal(t, "bed_own", c.secondBedOwn);
        t.putLong("bed_day", c.secondBedDay);
        t.putLong("bed_clock", c.secondBedClock);
        t.putBoolean("bed_touched", c.secondBedTouched);
        t.putInt("bed_phases", c.secondBedPhases);

        t.putInt("betrayal_step", c.betrayalStep);
        putGlobal(t, "betrayal_light", c.betrayalLight);
        t.putLong("betrayal_day", c.betrayalDay);
        t.putBoolean("betrayal_unheard", c.betrayalUnheard);
        t.putLong("somnambulist_day", c.somnambulistDay);
        // wokeTick and wokeBed are not persisted

        t.putInt("spikes_away", c.spikesAway);
        ListTag stands = new ListTag();
        for (Stand s : c.stands) {
            CompoundTag st = new CompoundTag();
            putGlobal(st, "pos", s.pos());
            st.putFloat("yaw", s.yaw());
            st.putLong("day", s.day());
            stands.add(st);
        }
        // Stands are written in deque order, and read() restores that order.
        t.put("stands", stands);

        t.putLong("pet_armed", c.petArmedDay);
        return t;
    }

    private static PlayerChange read(CompoundTag t, HolderLookup.Provider registries) {
        PlayerChange c = new PlayerChange();
        // A missing descent reads as NEVER, so the next of() call rolls the record.
        c.descentId = t.contains("descent") ? t.getLong("descent") : NEVER;

        // Trims to the cap even when the saved list is longer.
        readGlobals(t.getList("torches", Tag.TAG_COMPOUND), c.torches, MAX_TORCHES);
        readGlobals(t.getList("doors", Tag.TAG_COMPOUND), c.doors, MAX_DOORS);

        for (Tag raw : t.getList("reverts", Tag.TAG_COMPOUND)) {
            CompoundTag rt = (CompoundTag) raw;
            ResourceKey<Level> dim = dimension(rt.getString("dim"));
            // A revert whose dimension id does not parse is dropped.
            if (dim == null) {
                continue;
            }
            // Clamps the ordinal into range; for example a saved 5 becomes 2 (SLOT), and -1
            // becomes 0 (MOVE).
            RevertKind kind = RevertKind.values()[Math.max(0,
                    Math.min(RevertKind.values().length - 1, rt.getInt("kind")))];
            // Added through addRevert, so the MAX_REVERTS cap also applies on load.
            c.addRevert(new Revert(kind, dim,
                    BlockPos.of(rt.getLong("from")), BlockPos.of(rt.getLong("to")),
                    readStateId(rt, registries), rt.getInt("slot_from"), rt.getInt("slot_to"),
                    rt.getLong("day")));
        }

        c.torchShiftDone = t.getBoolean("torch_shift");

        c.tallyDimension = t.contains("tally_dim") ? dimension(t.getString("tally_dim")) : null;
        for (long packed : t.getLongArray("tally_signs")) {
            c.tallySigns.add(BlockPos.of(packed));
        }
        // Wall, variant and day fields default to their "none" sentinels (-1 or NEVER) rather than
        // getInt's 0.
        c.tallyWall = t.contains("tally_wall") ? t.getInt("tally_wall") : -1;
        // Counters and flags default to 0 or false when absent.
        c.tallyReturns = t.getInt("tally_returns");
        c.tallyRotation = t.getInt("tally_rotation");
        c.tallyDay = t.contains("tally_day") ? t.getLong("tally_day") : NEVER;
        c.tallyRetired = t.getBoolean("tally_retired");
        c.tallyTakenDown = t.getBoolean("tally_taken");

        c.painting = t.hasUUID("painting") ? t.getUUID("painting") : null;
        c.paintingPos = getGlobal(t, "painting_pos");
        c.paintingWall = t.contains("painting_wall") ? t.getInt("painting_wall") : -1;
        c.paintingReturns = t.getInt("painting_returns");
        c.paintingVariant = t.contains("painting_variant") ? t.getInt("painting_variant") : -1;
        c.paintingDay = t.contains("painting_day") ? t.getLong("painting_day") : NEVER;
        c.paintingRetired = t.getBoolean("painting_retired");
        c.paintingRemoved = t.getBoolean("painting_removed");

        c.secondBedHead = getGlobal(t, "bed_head");
        c.secondBedFoot = getGlobal(t, "bed_foot");
        c.secondBedOwn = getGlobal(t, "bed_own");
        c.secondBedDay = t.contains("bed_day") ? t.getLong("bed_day") : NEVER;
        c.secondBedClock = t.contains("bed_clock") ? t.getLong("bed_clock") : NEVER;
        c.secondBedTouched = t.getBoolean("bed_touched");
        c.secondBedPhases = t.getInt("bed_phases");

        c.betrayalStep = t.getInt("betrayal_step");
        c.betrayalLight = getGlobal(t, "betrayal_light");
        c.betrayalDay = t.contains("betrayal_day") ? t.getLong("betrayal_day") : NEVER;
        c.betrayalUnheard = t.getBoolean("betrayal_unheard");
        c.somnambulistDay = t.contains("somnambulist_day") ? t.getLong("somnambulist_day") : NEVER;

        c.spikesAway = t.getInt("spikes_away");
        for (Tag raw : t.getList("stands", Tag.TAG_COMPOUND)) {
            CompoundTag st = (CompoundTag) raw;
            GlobalPos pos = getGlobal(st, "pos");
            // Stands with a missing or unparseable position are skipped. Past MAX_STANDS, only the
            // first entries in saved order are kept.
            if (pos != null && c.stands.size() < MAX_STANDS) {
                c.stands.addLast(new Stand(pos, st.getFloat("yaw"), st.getLong("day")));
            }
        }

        c.petArmedDay = t.contains("pet_armed") ? t.getLong("pet_armed") : NEVER;
        return c;
    }

    @Nullable
    static ResourceKey<Level> dimension(String id) {
        // tryParse returns null for an invalid id. Any parseable id yields a key, whether or not
        // such a level exists.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : ResourceKey.create(Registries.DIMENSION, rl);
    }

    private static void putGlobal(CompoundTag tag, String key, @Nullable GlobalPos pos) {
        // Null writes nothing, so the key is simply absent. Otherwise a nested compound holds the
        // dimension id and the packed position.
        if (pos == null) {
            return;
        }
        CompoundTag g = new CompoundTag();
        g.putString("dim", pos.dimension().location().toString());
        g.putLong("pos", pos.pos().asLong());
        tag.put(key, g);
    }

    @Nullable
    private static GlobalPos getGlobal(CompoundTag tag, String key) {
        // A missing key, or a key whose value is not a compound, gives null.
        if (!tag.contains(key, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag g = tag.getCompound(key);
        ResourceKey<Level> dim = dimension(g.getString("dim"));
        return dim == null ? null : GlobalPos.of(dim, BlockPos.of(g.getLong("pos")));
    }

    private static ListTag writeGlobals(Iterable<GlobalPos> list) {
        ListTag out = new ListTag();
        for (GlobalPos pos : list) {
            CompoundTag g = new CompoundTag();
            // Each position is wrapped in a compound under "p", the shape readGlobals expects.
            putGlobal(g, "p", pos);
            out.add(g);
        }
        return out;
    }

    private static void readGlobals(ListTag list, ArrayDeque<GlobalPos> into, int cap) {
        for (Tag raw : list) {
            // getList with TAG_COMPOUND yields only compound elements, so the cast holds.
            // Unreadable entries are skipped.
            GlobalPos pos = getGlobal((CompoundTag) raw, "p");
            if (pos != null) {
                into.addLast(pos);
            }
        }
        // drop the oldest entries past the cap
        while (into.size() > cap) {
            into.pollFirst();
        }
    }

}
