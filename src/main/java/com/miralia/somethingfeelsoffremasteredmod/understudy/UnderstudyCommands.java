package com.miralia.somethingfeelsoffremasteredmod.understudy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Command-layer helpers for calling the Understudy.
 */
public final class UnderstudyCommands {

    private UnderstudyCommands() {
    }

    /** Spawn the understudy standing in front of the player, facing them. */
    public static boolean spawnInFront(ServerPlayer player, UnderstudyStage stage) {
        // Replace, do not stack: one understudy per player.
        UnderstudyManager.despawn(player);

        ServerLevel level = player.serverLevel();
        // Vertical look is dropped, so the spot is chosen along the ground direction.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        // When looking straight up or down, the horizontal part is near zero, so the direction
        // falls back to +Z.
        if (look.lengthSqr() < 0.0001) look = new Vec3(0, 0, 1);
        look = look.normalize();

        // Try decreasing distances along the horizontal look direction until a standable spot is found.
        for (double dist : new double[]{34, 28, 20, 12, 6}) {
            Vec3 at = player.position().add(look.scale(dist));
            BlockPos stand = BackAwayGoal.standable(level, BlockPos.containing(at));
            if (stand == null) continue;
            Vec3 feet = Vec3.atBottomCenterOf(stand);
            if (!UnderstudyManager.canStandAt(level, feet)) continue;
            float yaw = UnderstudyManager.yawTowards(feet, player.position());
            // If standStill refuses this spot, the next closer distance is tried.
            if (UnderstudyManager.standStill(
                    player,
                    feet,
                    yaw,
                    2400,
                    false,
                    "",
                    UnderstudyManager.Purpose.STAND,
                    stage
            )) return true;
        }
        return false;
    }
}
