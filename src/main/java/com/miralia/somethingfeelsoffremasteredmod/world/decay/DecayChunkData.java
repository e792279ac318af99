/*
 * DecayChunkData counts every edit recorded in one chunk and keeps two parallel lists: packed
 * local positions and the block states they held before, for the edits flagged for revert.
 * recordChange is the only writer that adds entries; it skips positions already recorded and trims
 * the oldest entries past MAX_REVERT. forget drops one entry, clear resets everything, and
 * revertEntries turns the packed positions back into world positions for a given chunk. For the
 * codec, toSaved builds a palette of distinct states and an int array of (position, palette index)
 * pairs, and fromSaved rebuilds the lists from them, discarding malformed pairs.
 */
package com.miralia.somethingfeelsoffremasteredmod.world.decay;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-chunk decay bookkeeping, persisted as world data: how many changes the
 * chunk has seen and a bounded list of revert records — the original blocks
 * of the most recent recorded edits, at most one per position — so the
 * changes can be restored later. Edits recorded without the revert flag only
 * count towards the change total.
 */
public final class DecayChunkData {
    public static final int VERSION = 1;
    public static final int MAX_REVERT = 1024;

    /** Edit budget per chunk for a phase. */
    public static int phaseCap(int phase) {
        // The budget rises with the phase: phase 3 gives 140 and phases 4 and 5 share 220, while
        // negative phases and anything from 6 up fall to the default of 320.
        return switch (phase) {
            case 0 -> 0;
            case 1 -> 40;
            case 2 -> 80;
            case 3 -> 140;
            case 4, 5 -> 220;
            default -> 320;
        };
    }

    public record Change(BlockPos pos, BlockState oldState) {}

    private int changes;
    /**
     * These two lists are parallel, so index j of one always pairs with index j of the other, and
     * every add or remove must touch both in the same order.
     */
    private final List<Integer> revertPositions = new ArrayList<>();
    private final List<BlockState> revertStates = new ArrayList<>();

    public int changes() {
        return changes;
    }

    public boolean atCap(int phase) {
        // Phase 0 has a cap of 0, so a chunk counts as at its cap even with no changes.
        return changes >= phaseCap(phase);
    }

    public void recordChange(BlockPos pos, BlockState oldState, boolean recordForRevert) {
        // The count goes up before the revert checks, so unflagged edits and edits at already
        // recorded positions still use up the phase budget.
        changes++;
        if (!recordForRevert) {
            return;
        }
        int packed = PropData.packLocal(pos);
        // The first recorded original wins, so a revert restores the state from before the
        // earliest edit, not from before a later one; contains is a linear scan over at most
        // MAX_REVERT entries.
        if (revertPositions.contains(packed)) {
            return;
        }
        revertPositions.add(packed);
        revertStates.add(oldState);
        // Removing from the front discards the oldest records, and since only one entry is added
        // per call the loop runs at most once.
        while (revertPositions.size() > MAX_REVERT) {
            revertPositions.remove(0);
            revertStates.remove(0);
        }
    }

    public List<Change> revertEntries(ChunkPos chunk) {
        List<Change> out = new ArrayList<>(revertPositions.size());
        for (int j = 0; j < revertPositions.size(); j++) {
            // Only chunk-local packed positions are stored, so the chunk supplies the rest of each
            // world position.
            out.add(new Change(PropData.unpackLocal(chunk, revertPositions.get(j)), revertStates.get(j)));
        }
        return out;
    }

    public void clear() {
        changes = 0;
        revertPositions.clear();
        revertStates.clear();
    }

    public void forget(BlockPos pos) {
        int index = revertPositions.indexOf(PropData.packLocal(pos));
        if (index >= 0) {
            revertPositions.remove(index);
            revertStates.remove(index);
        }
    }

    public boolean isEmpty() {
        return changes == 0 && revertPositions.isEmpty();
    }

    private Saved toSaved() {
        List<BlockState> palette = new ArrayList<>();
        // States are matched by reference, so equal instances share one palette slot: entries with
        // states A, B, A give palette [A, B] and data [p0, 0, p1, 1, p2, 0].
        Map<BlockState, Integer> index = new IdentityHashMap<>();
        int[] data = new int[revertPositions.size() * 2];
        for (int j = 0; j < revertPositions.size(); j++) {
            BlockState state = revertStates.get(j);
            Integer idx = index.get(state);
            if (idx == null) {
                idx = palette.size();
                palette.add(state);
                index.put(state, idx);
            }
            data[j * 2] = revertPositions.get(j);
            data[j * 2 + 1] = idx;
        }
        return new Saved(changes, palette, data);
    }

    private static DecayChunkData fromSaved(Saved saved) {
        DecayChunkData data = new DecayChunkData();
        // A negative saved count is clamped to 0.
        data.changes = Math.max(0, saved.changes());
        int[] raw = saved.entries();
        // The j + 1 bound ignores a trailing unpaired int, and loading stops once MAX_REVERT
        // entries are kept.
        for (int j = 0; j + 1 < raw.length && data.revertPositions.size() < MAX_REVERT; j += 2) {
            int paletteIndex = raw[j + 1];
            // Pairs whose palette index is out of range, or whose position is already loaded, are
            // dropped, so the lists keep one entry per position after decoding.
            if (paletteIndex >= 0 && paletteIndex < saved.palette().size()
                    && !data.revertPositions.contains(raw[j])) {
                data.revertPositions.add(raw[j]);
                data.revertStates.add(saved.palette().get(paletteIndex));
            }
        }
        return data;
    }

    private record Saved(int changes, List<BlockState> palette, int[] entries) {}

    /**
     * Each getter calls toSaved on its own, so the palette and entries are built twice per encode;
     * both passes walk the same lists in the same order, which keeps the indices consistent. The
     * decoded version is not passed to fromSaved.
     */
    public static final Codec<DecayChunkData> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    LedgerCodecs.version(VERSION),
                    Codec.INT.lenientOptionalFieldOf("changes", 0).forGetter(DecayChunkData::changes),
                    LedgerCodecs.listField("palette", LedgerCodecs.PALETTE_STATE).forGetter(d -> d.toSaved().palette()),
                    LedgerCodecs.fieldOr("revert", LedgerCodecs.INT_ARRAY, () -> new int[0])
                            .forGetter(d -> d.toSaved().entries()))
            .apply(i, (version, changes, palette, entries) ->
                    fromSaved(new Saved(changes, palette, entries))));
}
