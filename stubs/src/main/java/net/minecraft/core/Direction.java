// Stand-in for Minecraft's Direction: the six block faces with axes and planes.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final Vec3i normal;
    private final int data2d;

    Direction(int x, int y, int z, int data2d) { this.normal = new Vec3i(x, y, z); this.data2d = data2d; }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getNormal() { return normal; }
    public int get3DDataValue() { return ordinal(); }
    public int get2DDataValue() { return data2d; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }

    public Axis getAxis() { return normal.getX() != 0 ? Axis.X : normal.getY() != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection getAxisDirection() {
        return normal.getX() + normal.getY() + normal.getZ() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }
    public Direction getOpposite() {
        switch (this) {
            case DOWN: return UP;
            case UP: return DOWN;
            case NORTH: return SOUTH;
            case SOUTH: return NORTH;
            case WEST: return EAST;
            default: return WEST;
        }
    }
    public Direction getClockWise() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }
    public float toYRot() { return (data2d & 3) * 90; }

    public static Direction from2DDataValue(int v) {
        // This stub uses the floor modulus, so -1 gives EAST, while the game takes the absolute
        // remainder and gives WEST for -1; fromYRot is unaffected because its values only pass
        // through this.
        int i = Math.floorMod(v, 4);
        return i == 0 ? SOUTH : i == 1 ? WEST : i == 2 ? NORTH : EAST;
    }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5)); }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.getAxis() == axis && d.getAxisDirection() == dir) return d;
        throw new IllegalArgumentException();
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;
        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        public Direction getRandomDirection(RandomSource random) { return faces[random.nextInt(faces.length)]; }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
    }
}
