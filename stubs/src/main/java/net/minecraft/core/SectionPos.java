// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

public class SectionPos {
    public static final int SECTION_SIZE = 16;

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
    public static int x(long packed) { return (int) (packed >> 42); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
}
