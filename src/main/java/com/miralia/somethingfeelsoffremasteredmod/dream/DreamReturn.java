package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Where a finished dream sends the player back to, the inventory they left with, whether they died in
 * the wings, and a short memory of recent dreams so the same one does not come twice in a row.
 */
public final class DreamReturn {

    /**
     * The version field is decoded and then dropped. Every plain optional field falls back to the
     * same value the no-argument constructor uses, so a record missing keys decodes to a fresh,
     * non-pending return.
     */
    public static final Codec<DreamReturn> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerCodecs.version(1),
            GlobalPos.CODEC.lenientOptionalFieldOf("target").forGetter(d -> d.target),
            Codec.FLOAT.lenientOptionalFieldOf("yaw", 0f).forGetter(d -> d.yaw),
            Codec.FLOAT.lenientOptionalFieldOf("pitch", 0f).forGetter(d -> d.pitch),
            LedgerCodecs.lenientEnum(Reason.class, Reason.DREAM)
                    .lenientOptionalFieldOf("reason", Reason.DREAM).forGetter(d -> d.reason),
            InventorySnapshot.LENIENT_CODEC
                    .lenientOptionalFieldOf("snapshot", InventorySnapshot.EMPTY).forGetter(d -> d.snapshot),
            LedgerCodecs.mapField("wings_placed", ResourceLocation.CODEC, Codec.INT)
                    .forGetter(d -> d.wingsPlaced),
            Codec.LONG.lenientOptionalFieldOf("last_dream_day", DreamReturn.NEVER).forGetter(d -> d.lastDreamDay),
            Codec.INT.lenientOptionalFieldOf("dreams", 0).forGetter(d -> d.dreamCount),
            LedgerCodecs.listField("seen", Codec.STRING).forGetter(DreamReturn::seen),
            LedgerCodecs.listField("owed", ItemStack.CODEC).forGetter(d -> d.owed),
            Codec.BOOL.lenientOptionalFieldOf("died_in_wings", false).forGetter(d -> d.diedInWings)
    ).apply(i, (version, target, yaw, pitch, reason, snapshot, placed, lastDay, dreams, seen, owed, died) ->
            new DreamReturn(target, yaw, pitch, reason, snapshot, placed, lastDay, dreams, seen, owed, died)));

    /** How many recent dream ids are remembered. */
    private static final int MEMORY = 8;

    public static final int VERSION = 1;

    /** Sentinel for "never dreamed": far enough back to clear any day, near enough to never overflow. */
    public static final long NEVER = Long.MIN_VALUE / 4;

    private Optional<GlobalPos> target;

    private float yaw;

    private float pitch;

    private Reason reason;

    private InventorySnapshot snapshot;

    /** Items placed in the wings this visit, counted by id. */
    private final Map<ResourceLocation, Integer> wingsPlaced;

    /** The day of the last dream, or {@link #NEVER}. */
    private long lastDreamDay;

    private int dreamCount;

    private final List<String> seen;

    /** Items owed back to the player. */
    private final List<ItemStack> owed;

    private boolean diedInWings;

    public enum Reason { DREAM, FINALE }

    public DreamReturn() {
        this(Optional.empty(), 0f, 0f, Reason.DREAM, InventorySnapshot.EMPTY,
                new LinkedHashMap<>(), NEVER, 0, List.of(), List.of(), false);
    }

    private DreamReturn(Optional<GlobalPos> target, float yaw, float pitch, Reason reason,
                        InventorySnapshot snapshot, Map<ResourceLocation, Integer> wingsPlaced,
                        long lastDreamDay, int dreamCount, List<String> seen,
                        List<ItemStack> owed, boolean diedInWings) {
        this.target = target;
        this.yaw = yaw;
        this.pitch = pitch;
        this.reason = reason;
        this.snapshot = snapshot;
        // Copied so countWingsPlaced and clear can mutate it even when the caller passed an
        // immutable map.
        this.wingsPlaced = new LinkedHashMap<>(wingsPlaced);
        this.lastDreamDay = lastDreamDay;
        // A negative stored count is read as 0.
        this.dreamCount = Math.max(0, dreamCount);
        // Keeps only the newest MEMORY ids: ten stored ids keep indexes 2 to 9. The list is copied
        // because recordDream mutates it, and the default is List.of().
        this.seen = new ArrayList<>(seen.size() > MEMORY ? seen.subList(seen.size() - MEMORY, seen.size()) : seen);
        // Empty stacks are dropped, and the rest are copied so later changes to the caller's
        // stacks do not alter the debt.
        this.owed = new ArrayList<>();
        for (ItemStack stack : owed) {
            if (!stack.isEmpty()) {
                this.owed.add(stack.copy());
            }
        }
        this.diedInWings = diedInWings;
    }

    // ---- lifecycle ----

    /** Whether the player is waiting to be put back. */
    public boolean isPending() {
        // clear leaves yaw, pitch and reason as they were; the next begin overwrites them.
        return target.isPresent();
    }

    /** Records where to return the player and what they carried, and starts a fresh count of placed items. */
    public void begin(GlobalPos target, float yaw, float pitch, Reason reason, InventorySnapshot snapshot) {
        this.target = Optional.of(target);
        this.yaw = yaw;
        this.pitch = pitch;
        this.reason = reason;
        this.snapshot = snapshot;
        this.wingsPlaced.clear();
    }

    /** Forgets the pending return, its snapshot and the placed items. */
    public void clear() {
        this.target = Optional.empty();
        this.snapshot = InventorySnapshot.EMPTY;
        this.wingsPlaced.clear();
    }

    // ---- fields ----

    public Optional<GlobalPos> target() {
        return target;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public Reason reason() {
        return reason;
    }

    public InventorySnapshot snapshot() {
        return snapshot;
    }

    /** Items placed in the wings this visit. */
    public Map<ResourceLocation, Integer> wingsPlaced() {
        // The live map, not a copy: changes made through it change this record.
        return wingsPlaced;
    }

    public void countWingsPlaced(ResourceLocation item) {
        wingsPlaced.merge(item, 1, Integer::sum);
    }

    public long lastDreamDay() {
        return lastDreamDay;
    }

    public int dreamCount() {
        return dreamCount;
    }

    /**
     * The live list, not a copy.
     */
    public List<String> seen() {
        return seen;
    }

    public boolean hasSeen(String dreamId) {
        return seen.contains(dreamId);
    }

    /** The most recent dream's id, or empty if there has been none. */
    public String lastDream() {
        return seen.isEmpty() ? "" : seen.get(seen.size() - 1);
    }

    public void recordDream(String dreamId, long day) {
        lastDreamDay = day;
        dreamCount++;
        // Removing first moves a repeated id to the end instead of adding a second copy. The ninth
        // distinct id pushes out the oldest.
        seen.remove(dreamId);
        seen.add(dreamId);
        while (seen.size() > MEMORY) {
            seen.remove(0);
        }
    }

    public void addOwed(ItemStack stack) {
        if (!stack.isEmpty()) {
            owed.add(stack.copy());
        }
    }

    public boolean hasOwed() {
        return !owed.isEmpty();
    }

    /** Empties the debt and returns what was owed. */
    public List<ItemStack> takeOwed() {
        // The list is copied before clearing so the result survives the clear; the stacks inside
        // are not copied.
        List<ItemStack> out = new ArrayList<>(owed);
        owed.clear();
        return out;
    }

    public boolean diedInWings() {
        return diedInWings;
    }

    public void setDiedInWings(boolean diedInWings) {
        this.diedInWings = diedInWings;
    }

    /** Forgets every dream so far. */
    public void resetHistory() {
        // Only the history is reset; a pending return and anything owed are kept.
        this.lastDreamDay = NEVER;
        this.dreamCount = 0;
        this.seen.clear();
    }

}
