// Stand-in for Minecraft's Vec3i: an integer 3D vector (base of BlockPos).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    protected Vec3i setX(int x) { this.x = x; return this; }
    protected Vec3i setY(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }

    /**
     * Always a new vector here, where the game returns this for a zero offset.
     */
    public Vec3i offset(int dx, int dy, int dz) { return new Vec3i(x + dx, y + dy, z + dz); }
    /**
     * Always a new vector here, where the game returns this for 1 and ZERO for 0.
     */
    public Vec3i multiply(int s) { return new Vec3i(x * s, y * s, z * s); }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Position p) {
        double dx = x + 0.5 - p.x(), dy = y + 0.5 - p.y(), dz = z + 0.5 - p.z();
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(x - o.getX()) + Math.abs(y - o.getY()) + Math.abs(z - o.getZ());
    }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override public int compareTo(Vec3i o) {
        return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX());
    }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
