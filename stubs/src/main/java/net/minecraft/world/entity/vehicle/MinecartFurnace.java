// Stand-in for Minecraft's MinecartFurnace.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Has no fuel or pushing, unlike Minecraft's furnace minecart.
 */
public class MinecartFurnace extends AbstractMinecart {
    public MinecartFurnace(EntityType<? extends MinecartFurnace> type, Level level) { super(type, level); }
}
