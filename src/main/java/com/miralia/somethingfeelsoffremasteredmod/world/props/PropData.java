package com.miralia.somethingfeelsoffremasteredmod.world.props;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The props tracked within one chunk.
 *
 * <p>One entry per block, keyed by its local coordinate within the chunk: its original
 * {@link BlockState}, the {@link PropKind}, an owner hash and an optional placed state. Saved as a
 * block-state palette plus a flat int array.
 */
public final class PropData {
    /** 2 added the placed-state palette entry; version-1 entries load with an empty placed state. */
    public static final int VERSION = 2;

    /**
     * Each getter calls toSaved() separately. Both builds iterate the same linked map, so palette
     * indices in entries agree with the palette.
     */
    public static final Codec<PropData> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerCodecs.version(VERSION),
            LedgerCodecs.listField("palette", LedgerCodecs.PALETTE_STATE).forGetter(d -> d.toSaved().palette()),
            /*
             * Flat packed entries: [localIndex, paletteIndex, kind, ownerHash, placedPalette] per entry.
             */
            LedgerCodecs.fieldOr("entries", LedgerCodecs.INT_ARRAY, () -> new int[0]).forGetter(d -> d.toSaved().entries())
    ).apply(i, (version, palette, entries) -> fromSaved(new Saved(palette, entries), version)));

    /** x | z << 4 | y << 8. */
    public static int packLocal(BlockPos pos) {
        // Y is not masked, so a negative Y sign-extends into the high bits. For example, (3, -5,
        // 17) packs to (-5 << 8) | (1 << 4) | 3 = -1261.
        return (pos.getY() << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15);
    }

    public static BlockPos unpackLocal(ChunkPos chunk, int packed) {
        // The arithmetic >> restores a negative Y. With chunk z 1, -1261 unpacks to x = minX + 3,
        // y = -5, z = 16 + 1.
        return new BlockPos(chunk.getMinBlockX() + (packed & 15), packed >> 8, chunk.getMinBlockZ() + ((packed >> 4) & 15));
    }

    /** @param placedState the block state the prop placed, or {@code null} if none was recorded. */
    public record Entry(BlockState originalState, PropKind kind, int ownerHash, @Nullable BlockState placedState) {
        public Entry(BlockState originalState, PropKind kind, int ownerHash) {
            this(originalState, kind, ownerHash, null);
        }

        public int originalStateId() {
            return Block.getId(originalState);
        }

        /**
         * True when no placed state was recorded, or the current block is the recorded placed block.
         */
        public boolean matches(BlockState current) {
            // Only the block is compared, so any state of the placed block still matches.
            return placedState == null || current.is(placedState.getBlock());
        }
    }

    /**
     * The linked map keeps insertion order, so forEach and saved entries come out in a stable
     * order.
     */
    private final Int2ObjectLinkedOpenHashMap<Entry> entries = new Int2ObjectLinkedOpenHashMap<>();

    @Nullable
    public Entry get(BlockPos pos) {
        return entries.get(packLocal(pos));
    }

    public boolean contains(BlockPos pos) {
        return entries.containsKey(packLocal(pos));
    }

    /** Register or replace the prop at {@code pos}, preserving the <em>first</em> recorded original state. */
    public void put(BlockPos pos, Entry entry) {
        int key = packLocal(pos);
        Entry existing = entries.get(key);
        // Keeps the first original state, so a second put at a position cannot replace the
        // pre-prop block with an earlier prop's block.
        entries.put(key, existing == null ? entry : new Entry(existing.originalState(), entry.kind(), entry.ownerHash(), entry.placedState()));
    }

    @Nullable
    public Entry remove(BlockPos pos) {
        return entries.remove(packLocal(pos));
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    public void forEach(ChunkPos chunk, BiConsumer<BlockPos, Entry> action) {
        for (Int2ObjectMap.Entry<Entry> e : entries.int2ObjectEntrySet()) {
            action.accept(unpackLocal(chunk, e.getIntKey()), e.getValue());
        }
    }

    /** The positions of entries whose owner hash equals {@code ownerHash}. */
    public List<BlockPos> ownedBy(ChunkPos chunk, int ownerHash) {
        List<BlockPos> out = new ArrayList<>();
        for (Int2ObjectMap.Entry<Entry> e : entries.int2ObjectEntrySet()) {
            if (e.getValue().ownerHash() == ownerHash) out.add(unpackLocal(chunk, e.getIntKey()));
        }
        return out;
    }

    private Saved toSaved() {
        List<BlockState> palette = new ArrayList<>();
        // Identity lookup works because each distinct BlockState is a single shared instance, so
        // equal states share one palette slot.
        Map<BlockState, Integer> index = new IdentityHashMap<>();
        // Five ints per entry, matching the version-2 stride in fromSaved().
        int[] data = new int[entries.size() * 5];
        int n = 0;
        for (Int2ObjectMap.Entry<Entry> e : entries.int2ObjectEntrySet()) {
            Entry entry = e.getValue();
            data[n++] = e.getIntKey();
            data[n++] = paletteIndex(palette, index, entry.originalState());
            data[n++] = entry.kind().ordinal();
            data[n++] = entry.ownerHash();
            // -1 means no placed state. fromSaved() turns any out-of-range index back into null.
            data[n++] = entry.placedState() == null ? -1 : paletteIndex(palette, index, entry.placedState());
        }
        return new Saved(palette, data);
    }

    private static int paletteIndex(List<BlockState> palette, Map<BlockState, Integer> index, BlockState state) {
        Integer idx = index.get(state);
        if (idx == null) {
            idx = palette.size();
            palette.add(state);
            index.put(state, idx);
        }
        return idx;
    }

    /** @param version the {@link #VERSION} this data was saved at — v1 entries are 4 ints, v2 are 5. */
    private static PropData fromSaved(Saved saved, int version) {
        PropData data = new PropData();
        int[] raw = saved.entries();
        // For example, 12 ints give 3 entries at version 1. At version 2 they give 2 entries, and
        // the 2 leftover ints are ignored.
        int stride = version >= 2 ? 5 : 4;
        // A trailing partial entry is skipped.
        for (int j = 0; j + stride - 1 < raw.length; j += stride) {
            int paletteIndex = raw[j + 1];
            // An out-of-range palette index loads as air instead of failing.
            BlockState state = paletteIndex >= 0 && paletteIndex < saved.palette().size()
                    ? saved.palette().get(paletteIndex) : Blocks.AIR.defaultBlockState();
            BlockState placed = null;
            if (stride == 5) {
                int placedIndex = raw[j + 4];
                placed = placedIndex >= 0 && placedIndex < saved.palette().size()
                        ? saved.palette().get(placedIndex) : null;
            }
            // If a local key repeats, the later entry wins.
            data.entries.put(raw[j], new Entry(state, PropKind.byOrdinal(raw[j + 2]), raw[j + 3], placed));
        }
        return data;
    }

    private record Saved(List<BlockState> palette, int[] entries) {
    }
}
