// Stand-in for Minecraft's HangingEntity: hangs on a wall block facing a direction.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected BlockPos pos;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        super(type, level);
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }
    @Override public Direction getDirection() { return direction; }
    protected void setDirection(Direction facing) {
        direction = facing;
        setYRot(facing.get2DDataValue() * 90);
        setPos(pos.getX() + 0.5 - facing.getStepX() * 0.46875, pos.getY() + 0.5, pos.getZ() + 0.5 - facing.getStepZ() * 0.46875);
    }
    protected int getWidthBlocks() { return 1; }
    protected int getHeightBlocks() { return 1; }

    /** The wall behind is solid and the spots it covers are free. */
    public boolean survives() {
        // Unlike Minecraft, overlapping hanging entities are not checked, and each covered spot
        // must be air rather than merely free of collisions.
        Direction left = direction.getCounterClockWise();
        for (int w = 0; w < getWidthBlocks(); w++) {
            for (int h = 0; h < getHeightBlocks(); h++) {
                BlockPos at = pos.relative(left, w - (getWidthBlocks() - 1) / 2).above(h - (getHeightBlocks() - 1) / 2);
                if (!level().getBlockState(at.relative(direction.getOpposite())).isSolid()) return false;
                if (!level().getBlockState(at).isAir()) return false;
            }
        }
        return true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("TileX", pos.getX()); tag.putInt("TileY", pos.getY()); tag.putInt("TileZ", pos.getZ());
        tag.putByte("facing", (byte) direction.get2DDataValue());
    }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ"));
        setDirection(Direction.from2DDataValue(tag.getByte("facing")));
    }
}
