// Stand-in for Minecraft's Creeper: swell state and ignition flag (nothing ignites it here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Creeper extends PathfinderMob implements Enemy {
    private int oldSwell, swell;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public boolean isIgnited() { return ignited; }
    public float getSwelling(float partialTick) { return (oldSwell + (swell - oldSwell) * partialTick) / 28.0F; }
}
