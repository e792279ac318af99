// Stand-in for Minecraft's WorldBorder: a square border centred on x/z (fixed size here).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getMinX() { return centerX - size / 2.0; }

    public double getMaxX() { return centerX + size / 2.0; }

    public double getMinZ() { return centerZ - size / 2.0; }

    public double getMaxZ() { return centerZ + size / 2.0; }

    public double getSize() { return size; }

    /**
     * Only stores the value, whereas Minecraft's setSize and setCenter also notify border
     * listeners.
     */
    public void setSize(double size) { this.size = size; }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1, pos.getZ() + 1); }

    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ()); }
}
