// Stand-in for Minecraft's Zombie.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Skips Monster, which Minecraft's Zombie extends.
 */
public class Zombie extends PathfinderMob implements Enemy {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
}
