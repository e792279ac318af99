// Stand-in for Minecraft's VoxelShape: a shape kept as a plain list of boxes (block-local units).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, axis.choose(b.minX, b.minY, b.minZ));
        return m;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z), max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    /**
     * Shapes are equal when their box lists match in order, whereas Minecraft's VoxelShape does
     * not override equals and compares by identity.
     */
    @Override public boolean equals(Object o) { return o instanceof VoxelShape v && v.boxes.equals(boxes); }
    @Override public int hashCode() { return boxes.hashCode(); }
}
