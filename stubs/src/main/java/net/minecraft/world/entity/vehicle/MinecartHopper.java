// Stand-in for Minecraft's MinecartHopper: a minecart with 5 item slots that acts as a hopper.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;

public class MinecartHopper extends AbstractMinecartContainer implements Hopper {
    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) { super(type, level, 5); }

    public double getLevelX() { return getX(); }
    public double getLevelY() { return getY() + 0.5; }
    public double getLevelZ() { return getZ(); }
    public boolean isGridAligned() { return false; }
}
