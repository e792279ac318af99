/*
 * Keeps one saved list of passage scars for the whole server, stored in the overworld's data
 * storage, with each scar recording its own dimension. New scars go through add, which drops the
 * oldest past 256, marks the data dirty and notifies the static listeners. Package callers poll
 * pendingStones and call markStonePlaced once a stone exists for a scar. save and load write and
 * read each scar as a compound in a "scars" list, and load clamps size and marks into range.
 */
package com.miralia.somethingfeelsoffremasteredmod.world.passage;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class PassageScarLog extends SavedData {
    /**
     * withStonePlaced copies every field and only sets stonePlaced to true. Records compare by
     * value, so markStonePlaced can find the stored copy by equality.
     */
    public record Scar(ResourceKey<Level> dimension, BlockPos mouth, BlockPos midpoint, Direction axis, UUID owner, long day, int size, BlockPos stonePos, int marks, boolean stonePlaced) {
        public Scar withStonePlaced() {
            return new Scar(dimension, mouth, midpoint, axis, owner, day, size, stonePos, marks, true);
        }
    }

    public static final String NAME = "miralia_passage_scars";
    public static final int VERSION = 1;
    public static final int MAX_SCARS = 256;
    public static final int MIN_SIZE = 40;
    public static final int MAX_SIZE = 120;
    /**
     * The list is static, so registrations outlive any one log instance. A copy-on-write list lets
     * listeners register while add is iterating.
     */
    private static final List<Consumer<Scar>> LISTENERS = new CopyOnWriteArrayList<>();

    private final List<Scar> scars = new ArrayList<>();

    public static SavedData.Factory<PassageScarLog> factory() {
        return new SavedData.Factory<>(PassageScarLog::new, PassageScarLog::load, null);
    }

    public static PassageScarLog get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    public static void addListener(Consumer<Scar> listener) {
        LISTENERS.add(listener);
    }

    public List<Scar> scars() {
        return Collections.unmodifiableList(scars);
    }

    public List<Scar> near(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        double r2 = radius * radius;
        List<Scar> out = new ArrayList<>();
        for (Scar scar : scars) {
            // Keys are compared by reference, which relies on ResourceKey.create returning the
            // same instance for equal registry and location.
            if (scar.dimension() != dimension) continue;
            // A scar counts when either its mouth or its midpoint is in range. Squared distances
            // avoid a square root: radius 10 compares against 100.
            if (scar.mouth().distSqr(pos) <= r2 || scar.midpoint().distSqr(pos) <= r2) out.add(scar);
        }
        return out;
    }

    public int count(UUID owner) {
        return (int) scars.stream().filter(s -> s.owner().equals(owner)).count();
    }

    void add(Scar scar) {
        scars.add(scar);
        while (scars.size() > MAX_SCARS) scars.remove(0);
        setDirty();
        for (Consumer<Scar> listener : LISTENERS) {
            // A failing listener is logged and the remaining listeners still run. The scar is
            // already stored and marked dirty before any listener is called.
            try { listener.accept(scar); } catch (RuntimeException e) { MiraLia.LOGGER.error("[SFO] passage scar listener failed", e); }
        }
    }

    List<Scar> pendingStones() {
        return scars.stream().filter(s -> !s.stonePlaced()).toList();
    }

    void markStonePlaced(Scar scar) {
        // If the stored scar is already marked, it no longer equals a stale unmarked copy, so the
        // call does nothing.
        int i = scars.indexOf(scar);
        if (i >= 0) {
            scars.set(i, scar.withStonePlaced());
            setDirty();
        }
    }

    public int forget(UUID owner) {
        int before = scars.size();
        scars.removeIf(s -> s.owner().equals(owner));
        if (scars.size() != before) setDirty();
        // Returns the number of scars removed. When nothing matched, the dirty flag is left
        // untouched.
        return before - scars.size();
    }

    Optional<Scar> latest(UUID owner) {
        // The scan runs backwards because add appends, so the first match is the owner's most
        // recently added scar.
        for (int i = scars.size() - 1; i >= 0; i--) {
            if (scars.get(i).owner().equals(owner)) return Optional.of(scars.get(i));
        }
        return Optional.empty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", VERSION);
        ListTag list = new ListTag();
        for (Scar scar : scars) {
            CompoundTag s = new CompoundTag();
            s.putString("dim", scar.dimension().location().toString());
            s.putLong("mouth", scar.mouth().asLong());
            s.putLong("mid", scar.midpoint().asLong());
            s.putString("axis", scar.axis().getSerializedName());
            s.putUUID("owner", scar.owner());
            s.putLong("day", scar.day());
            s.putInt("size", scar.size());
            s.putLong("stone", scar.stonePos().asLong());
            s.putInt("marks", scar.marks());
            s.putBoolean("placed", scar.stonePlaced());
            list.add(s);
        }
        tag.put("scars", list);
        return tag;
    }

    public static PassageScarLog load(CompoundTag tag, HolderLookup.Provider registries) {
        PassageScarLog log = new PassageScarLog();
        // List elements of any other type than a compound are not read.
        ListTag list = tag.getList("scars", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.getCompound(i);
            ResourceLocation dim = ResourceLocation.tryParse(s.getString("dim"));
            Direction axis = Direction.byName(s.getString("axis"));
            // A scar with an unparsable dimension or axis, or with no owner UUID, is skipped
            // instead of failing the whole load.
            if (dim == null || axis == null || !s.hasUUID("owner")) continue;
            // size is clamped to 40 to 120 and marks to 1 to 5. A missing "marks" reads as 0 and
            // becomes 1.
            log.scars.add(new Scar(ResourceKey.create(Registries.DIMENSION, dim), BlockPos.of(s.getLong("mouth")), BlockPos.of(s.getLong("mid")), axis, s.getUUID("owner"), s.getLong("day"), Math.max(MIN_SIZE, Math.min(MAX_SIZE, s.getInt("size"))), BlockPos.of(s.getLong("stone")), Math.max(1, Math.min(5, s.getInt("marks"))), s.getBoolean("placed")));
        }
        return log;
    }
}
