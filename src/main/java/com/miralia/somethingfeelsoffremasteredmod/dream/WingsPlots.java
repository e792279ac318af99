package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Which plot each player owns, and what still needs reverting in it.
 *
 * <p>Keyed by player UUID and saved with the level.
 */
public final class WingsPlots extends SavedData {
    /** Layout version written into the saved data. */
    public static final int VERSION = 1;

    public static final String NAME = "miralia_wings";

    /** Blocks from the plot centre to either horizontal edge. */
    public static final int PLOT_RADIUS = 96;

    /**
     * Insertion-ordered, so owner() returns the earliest-inserted entry that matches.
     */
    private final Map<UUID, Integer> plots = new LinkedHashMap<>();
    private final Map<Integer, BoundingBox> dirty = new LinkedHashMap<>();
    /**
     * The next index plotIndex hands out. load raises it past every stored index.
     */
    private int next;

    public static SavedData.Factory<WingsPlots> factory() {
        return new SavedData.Factory<>(WingsPlots::new, WingsPlots::load, null);
    }

    /** Stored on the overworld. */
    public static WingsPlots get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(factory(), NAME);
    }

    /** The plot {@code player} owns, assigned the first time they ask. */
    public int plotIndex(UUID player) {
        Integer existing = plots.get(player);
        if (existing != null) return existing;

        // Indices are never reused, even after a player's plot is taken by pin.
        int index = next++;
        plots.put(player, index);
        setDirty();
        return index;
    }

    /**
     * Pins {@code player} to {@code index} rather than the next free one,
     * taking it away from whoever held it before.
     */
    void pin(UUID player, int index) {
        // Removing through the values view drops those whole entries, so after this the index has
        // a single owner.
        plots.values().removeIf(i -> i == index);
        plots.put(player, index);
        next = Math.max(next, index + 1);
        setDirty();
    }

    /** The plot for {@code player}, or empty if they never had one. */
    public Optional<Integer> existingPlot(UUID player) {
        return Optional.ofNullable(plots.get(player));
    }

    /** Who owns {@code index}, or empty if nobody does. */
    public Optional<UUID> owner(int index) {
        for (Map.Entry<UUID, Integer> entry : plots.entrySet()) {
            // Unboxed against the int parameter, so this compares values, not Integer identity.
            if (entry.getValue() == index) return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    // --- geometry -------------------------------------------------------

    /** Centre of plot {@code index} on the ground; plots are spaced 2048 blocks apart along x. */
    public static BlockPos centre(int index) {
        // Example: index 3 gives (6144, 64, 0). With a radius of 96, neighbouring plots stay far
        // apart.
        return new BlockPos(ModDimensions.PLOT_SPACING * index, ModDimensions.PLOT_Y, 0);
    }

    public static Vec3 standPoint(int index) {
        return Vec3.atBottomCenterOf(centre(index)).add(0, 1, 0);
    }

    /** The whole plot column, from y 0 to 255. */
    public static BoundingBox area(int index) {
        // Example: index 1 covers x 1952..2144 and z -96..96, which is 193 blocks each way
        // inclusive.
        BlockPos c = centre(index);
        return new BoundingBox(
                c.getX() - PLOT_RADIUS, 0, c.getZ() - PLOT_RADIUS,
                c.getX() + PLOT_RADIUS, 255, c.getZ() + PLOT_RADIUS);
    }

    /** Intersects a requested region with the plot it was asked for. */
    public static BoundingBox clampToPlot(int index, BoundingBox box) {
        BoundingBox area = area(index);
        return new BoundingBox(
                Math.max(area.minX(), box.minX()), Math.max(area.minY(), box.minY()), Math.max(area.minZ(), box.minZ()),
                Math.min(area.maxX(), box.maxX()), Math.min(area.maxY(), box.maxY()), Math.min(area.maxZ(), box.maxZ()));
    }

    // --- the dirty set --------------------------------------------------

    /** Grows plot {@code index}'s dirty box to cover {@code box}, clipped to the plot. */
    public void markDirty(int index, BoundingBox box) {
        BoundingBox clipped = clampToPlot(index, box);
        // The first mark stores the clipped box. Later marks replace it with the smallest box
        // enclosing both. A two-box list always encloses, so orElse is never reached.
        dirty.merge(index, clipped,
                (old, added) -> BoundingBox.encapsulatingBoxes(List.of(old, added))
                        .orElse(old));
        setDirty();
    }

    /** The dirty box for plot {@code index}, or empty if it is clean. */
    public Optional<BoundingBox> dirtyBox(int index) {
        return Optional.ofNullable(dirty.get(index));
    }

    /** Snapshot copy, safe to iterate while the set is being revised. */
    public Map<Integer, BoundingBox> dirtyPlots() {
        return Map.copyOf(dirty);
    }

    /**
     * Forgets a plot's dirty box, but only if {@code cleared} covers all of
     * it - anything dirtied beyond it keeps the plot dirty.
     */
    public void markClean(int index, BoundingBox cleared) {
        BoundingBox current = dirty.get(index);
        if (current == null) return;

        // A partial clear leaves the box as it was and does not shrink it. Example: dirty x 0..10,
        // cleared x 0..5 keeps x 0..10.
        if (contains(cleared, current)) {
            dirty.remove(index);
            setDirty();
        }
    }

    static boolean contains(BoundingBox outer, BoundingBox inner) {
        return outer.minX() <= inner.minX() && outer.minY() <= inner.minY() && outer.minZ() <= inner.minZ()
                && outer.maxX() >= inner.maxX() && outer.maxY() >= inner.maxY() && outer.maxZ() >= inner.maxZ();
    }

    // --- persistence ----------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", VERSION);
        tag.putInt("next", next);

        CompoundTag owners = new CompoundTag();
        // Keys are UUID strings so load can parse them back.
        plots.forEach((uuid, index) -> owners.putInt(uuid.toString(), index));
        tag.put("plots", owners);

        CompoundTag boxes = new CompoundTag();
        // Six ints in the order min x, y, z, then max x, y, z. load reads them back in that order.
        dirty.forEach((index, box) -> boxes.put(Integer.toString(index), new IntArrayTag(new int[] {
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ() })));
        tag.put("dirty", boxes);
        return tag;
    }

    public static WingsPlots load(CompoundTag tag, HolderLookup.Provider registries) {
        WingsPlots data = new WingsPlots();
        // A missing "next" reads as 0. max(0, …) also stops a stored negative value.
        data.next = Math.max(0, tag.getInt("next"));

        CompoundTag owners = tag.getCompound("plots");
        for (String key : owners.getAllKeys()) {
            try {
                int index = owners.getInt(key);
                // UUID.fromString throws IllegalArgumentException on a malformed key. That entry
                // is logged and skipped.
                data.plots.put(UUID.fromString(key), index);
                // Keeps next above every stored index, so plotIndex never hands out one that is
                // already owned.
                data.next = Math.max(data.next, index + 1);
            } catch (IllegalArgumentException e) {
                MiraLia.LOGGER.warn("[SFO] skipped a broken Wings plot entry '{}'", key);
            }
        }

        CompoundTag boxes = tag.getCompound("dirty");
        for (String key : boxes.getAllKeys()) {
            try {
                // An empty array comes back when the key holds another tag type, so the type check
                // below is what filters.
                int[] c = boxes.getIntArray(key);
                // Only an int-array tag of exactly six values is a box
                if (boxes.getTagType(key) == Tag.TAG_INT_ARRAY && c.length == 6) {
                    // A non-numeric key throws NumberFormatException and is skipped.
                    data.dirty.put(Integer.parseInt(key),
                            new BoundingBox(c[0], c[1], c[2], c[3], c[4], c[5]));
                }
            } catch (NumberFormatException e) {
                MiraLia.LOGGER.warn("[SFO] skipped a broken Wings dirty box '{}'", key);
            }
        }
        return data;
    }
}
