package com.miralia.somethingfeelsoffremasteredmod.world.set;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The authored set: the sizes, the cells, and where the bed and the effigy are,
 * plus the text of its signs.
 */
public record SetBlueprint(
        int sizeX, int sizeY, int sizeZ,
        /** x fastest, then z, then y - {@link #index}. */
        BlockState[] cells,
        /** Block used for the foundation fill. */
        BlockState main,
        /** Front as it sits in the authored frame. */
        Direction front,
        /** Relative bed position. */
        @Nullable BlockPos bed,
        /** Relative position where the effigy stands. */
        @Nullable BlockPos effigy,
        /** Which way the effigy's face points. */
        Direction effigyFacing,
        /** Cell index → the text NBT of the sign on it. */
        Map<Integer, CompoundTag> signs,
        int structure
) {
    /**
     * x varies fastest. With sizeX 5 and sizeZ 4, cell (1, 2, 3) is at (2*4 + 3)*5 + 1 = 56.
     */
    public int index(int x, int y, int z) { return (y * sizeZ + z) * sizeX + x; }

    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    @Nullable
    public BlockState at(int x, int y, int z) {
        // Out-of-bounds coordinates give null rather than throwing. Callers read null as no cell.
        return inside(x, y, z) ? cells[index(x, y, z)] : null;
    }

    /**
     * The rotation that turns the front toward home ({@code rotation.rotate(front) == towardHome}),
     * or {@link Rotation#NONE} if none does.
     */
    public Rotation rotationFacing(Direction towardHome) {
        // A vertical front is never turned by any rotation, so it falls through to NONE.
        for (Rotation r : Rotation.values()) {
            if (r.rotate(front) == towardHome) return r;
        }
        return Rotation.NONE;
    }

    public int rotatedX(Rotation r) {
        // A quarter turn swaps the X and Z extents; NONE and a half turn keep them.
        return r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90 ? sizeZ : sizeX;
    }

    public int rotatedZ(Rotation r) {
        return r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90 ? sizeX : sizeZ;
    }

    /** The rel-pos {@code (x, y, z)} → offset from the build's origin
     * corner once turned. */
    public BlockPos rotate(int x, int y, int z, Rotation r) {
        return switch (r) {
            case NONE               -> new BlockPos(x, y, z);
            // With sizeX 5 and sizeZ 3, cell (0, y, 0) lands at (2, y, 0). Results stay within
            // rotatedX by rotatedZ.
            case CLOCKWISE_90       -> new BlockPos(sizeZ - 1 - z, y, x);
            case CLOCKWISE_180      -> new BlockPos(sizeX - 1 - x, y, sizeZ - 1 - z);
            case COUNTERCLOCKWISE_90-> new BlockPos(z, y, sizeX - 1 - x);
        };
    }

    public BlockPos rotate(BlockPos rel, Rotation r) { return rotate(rel.getX(), rel.getY(), rel.getZ(), r); }
}
