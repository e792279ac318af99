// Stand-in for Minecraft's VibrationInfo: a vibration a listener has picked up (where, how far, from whom).
package net.minecraft.world.level.gameevent.vibrations;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record VibrationInfo(Vec3 pos, float distance, @Nullable Entity entity) {
}
