// Stand-in for Minecraft's BlockPos: an immutable block position (and its mutable cursor).
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final Codec<BlockPos> CODEC = Codec.INT_STREAM.comapFlatMap(s -> {
        int[] a = s.toArray();
        return a.length == 3 ? DataResult.success(new BlockPos(a[0], a[1], a[2])) : DataResult.error(() -> "Input is not a list of 3 ints: " + Arrays.toString(a));
    }, p -> java.util.stream.IntStream.of(p.getX(), p.getY(), p.getZ()));
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }
    public static int getX(long p) { return (int) (p >> (XZ_BITS + Y_BITS)); }
    public static int getY(long p) { return (int) (p << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int getZ(long p) { return (int) (p << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS)); }
    public static BlockPos of(long p) { return new BlockPos(getX(p), getY(p), getZ(p)); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    @Override public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    /**
     * Always a new position here, where the game returns this for 1 and ZERO for 0.
     */
    @Override public BlockPos multiply(int s) { return new BlockPos(getX() * s, getY() * s, getZ() * s); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos north(int n) { return offset(0, 0, -n); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos south(int n) { return offset(0, 0, n); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos west(int n) { return offset(-n, 0, 0); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos east(int n) { return offset(n, 0, 0); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public net.minecraft.world.phys.Vec3 getCenter() { return net.minecraft.world.phys.Vec3.atCenterOf(this); }

    /** Every position in the box; like the game, the iterator reuses one mutable cursor. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        return () -> new Iterator<BlockPos>() {
            final MutableBlockPos cur = new MutableBlockPos();
            final int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
            final long total = (long) w * h * d;
            long i;
            public boolean hasNext() { return i < total; }
            public BlockPos next() {
                if (i >= total) throw new NoSuchElementException();
                int dx = (int) (i % w), dy = (int) (i / w % h), dz = (int) (i / w / h);
                i++;
                return cur.set(x0 + dx, y0 + dy, z0 + dz);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { super(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public BlockPos immutable() { return new BlockPos(this); }

        public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) { return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }
    }
}
