// Stand-in for Minecraft's Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", false, () -> Blocks.AIR.defaultBlockState());
    public static final Fluid WATER = new Fluid("water", true, () -> Blocks.WATER.defaultBlockState());
    /**
     * Gives plain water, not the levelled block Minecraft's flowing water gives.
     */
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", false, () -> Blocks.WATER.defaultBlockState());
    public static final Fluid LAVA = new Fluid("lava", true, () -> Blocks.LAVA.defaultBlockState());
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", false, () -> Blocks.LAVA.defaultBlockState());
}
