// Stand-in for Minecraft's Painting: a hanging entity showing a painting variant.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The variant is neither saved nor synched here, unlike Minecraft.
 */
public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant;

    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level, BlockPos.ZERO); }

    public Painting(Level level, BlockPos pos, Direction facing, Holder<PaintingVariant> variant) {
        super(EntityType.PAINTING, level, pos);
        this.variant = variant;
        setDirection(facing);
    }

    @Override protected int getWidthBlocks() { return variant.value().width(); }
    @Override protected int getHeightBlocks() { return variant.value().height(); }
}
