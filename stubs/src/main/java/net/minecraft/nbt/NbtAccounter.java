// Stand-in for Minecraft's NbtAccounter: the size/depth budget of an NBT read.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    void checkDepth(int depth) {
        if (depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    /**
     * This class is nested here; the game throws its own top-level NbtAccounterException instead.
     */
    public static class NbtException extends RuntimeException {
        public NbtException(String message) { super(message); }
    }
}
