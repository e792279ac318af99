package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Records which blocks have been placed, as a chunk attachment, so that breaking
 * a placed block can be told apart from breaking a naturally generated one.
 *
 * <p>The set is kept per 16-cubed section; a section with no bits set is
 * dropped entirely.
 *
 * <p>The chunk is marked unsaved only when a bit actually changes.
 */
public final class PlacedBlocks {
    private PlacedBlocks() {}

    /** Whether the block at {@code pos} is marked as placed. Loads nothing: an
     *  unloaded chunk answers false, and no attachment is created. */
    public static boolean isPlaced(Level level, BlockPos pos) {
        // getChunkAt on an unloaded position would load or generate the chunk, so the isLoaded
        // test comes first.
        if (!level.isLoaded(pos)) return false;
        LevelChunk chunk = level.getChunkAt(pos);
        Data data = chunk.getExistingDataOrNull(ModAttachments.PLACED_BLOCKS);
        return data != null && data.get(pos);
    }

    /** Remember that the block at {@code pos} was placed. Server side, loaded chunks only. */
    public static void mark(Level level, BlockPos pos) {
        if (level.isClientSide() || !level.isLoaded(pos)) return;
        LevelChunk chunk = level.getChunkAt(pos);
        // getData creates the attachment when absent. Only marking does this; clear() and
        // isPlaced() use getExistingDataOrNull.
        Data data = chunk.getData(ModAttachments.PLACED_BLOCKS);
        // The chunk is dirtied only when the bit flips, so marking an already placed block costs
        // no save.
        if (data.set(pos, true)) chunk.setUnsaved(true);
    }

    /** The block at {@code pos} has gone: forget it. Server side, loaded chunks
     *  only, and no attachment is created where there is none. */
    public static void clear(Level level, BlockPos pos) {
        if (level.isClientSide() || !level.isLoaded(pos)) return;
        LevelChunk chunk = level.getChunkAt(pos);
        Data data = chunk.getExistingDataOrNull(ModAttachments.PLACED_BLOCKS);
        if (data != null && data.set(pos, false)) chunk.setUnsaved(true);
    }

    /** One bit per block, per section: 4096 bits, 64 longs, and an empty section is never kept. */
    public static final class Data {
        public static final int VERSION = 1;

        /**
         * 16 × 16 × 16 = 4096 bits, i.e. 64 longs per section.
         */
        private static final int WORDS = SectionPos.SECTION_SIZE * SectionPos.SECTION_SIZE * SectionPos.SECTION_SIZE / 64;

        private record Section(int y, long[] bits) {}

        private static final Codec<Section> SECTION = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("y").forGetter(Section::y),
                LedgerCodecs.LONG_ARRAY.fieldOf("bits").forGetter(Section::bits)
        ).apply(i, Section::new));

        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                LedgerCodecs.version(VERSION),
                LedgerCodecs.listField("sections", SECTION).forGetter(Data::sectionList)
        ).apply(i, (v, sections) -> new Data(sections)));

        /** Section y → its bits. */
        private final Int2ObjectOpenHashMap<long[]> sections = new Int2ObjectOpenHashMap<>();

        public Data() {}

        /** Sections whose bit array has the wrong length are skipped. */
        private Data(List<Section> sections) {
            for (Section section : sections) {
                // A wrong-length array would put index() outside bits, so it is skipped. The kept
                // array is cloned so the decoded list does not share it.
                if (section.bits().length == WORDS) this.sections.put(section.y(), section.bits().clone());
            }
        }

        private List<Section> sectionList() {
            List<Section> out = new ArrayList<>(sections.size());
            // The live arrays go out without a copy; they are only read for encoding.
            for (var e : sections.int2ObjectEntrySet()) out.add(new Section(e.getIntKey(), e.getValue()));
            return out;
        }

        private static int index(BlockPos pos) {
            // Packs local y, z, x into 0–4095. e.g. local x 3, y 1, z 2 gives 256 + 32 + 3 = 291,
            // i.e. word 4, bit 35. The & 15 also maps negative coordinates, e.g. -1 gives 15.
            return ((pos.getY() & (SectionPos.SECTION_SIZE - 1)) << 8)
                    | ((pos.getZ() & (SectionPos.SECTION_SIZE - 1)) << 4)
                    | (pos.getX() & (SectionPos.SECTION_SIZE - 1));
        }

        public boolean get(BlockPos pos) {
            // blockToSectionCoord floors, so y -1 falls in section -1, not 0.
            long[] bits = sections.get(SectionPos.blockToSectionCoord(pos.getY()));
            if (bits == null) return false;
            int index = index(pos);
            return (bits[index >>> 6] & (1L << (index & 63))) != 0;
        }

        /** @return true if the bit actually changed */
        public boolean set(BlockPos pos, boolean placed) {
            int sectionY = SectionPos.blockToSectionCoord(pos.getY());
            long[] bits = sections.get(sectionY);
            if (bits == null) {
                if (!placed) return false;          // nothing placed here, and unplacing nothing changes nothing
                bits = new long[WORDS];
                sections.put(sectionY, bits);
            }
            int index = index(pos);
            long mask = 1L << (index & 63);
            long before = bits[index >>> 6];
            long after = placed ? before | mask : before & ~mask;
            if (before == after) return false;
            bits[index >>> 6] = after;
            // Clearing the last bit removes the section, which keeps isEmpty() true exactly when
            // no block is marked.
            if (!placed && isZero(bits)) sections.remove(sectionY);
            return true;
        }

        public boolean isEmpty() {
            return sections.isEmpty();
        }

        /** The number of blocks marked as placed. */
        public int count() {
            int n = 0;
            for (long[] bits : sections.values()) for (long b : bits) n += Long.bitCount(b);
            return n;
        }

        private static boolean isZero(long[] bits) {
            for (long b : bits) if (b != 0) return false;
            return true;
        }
    }
}
