package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Hook points another layer may fill in. When no understudy hook is registered,
 * or it declines, {@link #understudyStands} falls back to an onlooker cue at the mark.
 */
public final class ChangeHooks {

    private ChangeHooks() {
    }

    /**
     * An optional understudy stander, registered as a function type so this
     * layer does not depend on the implementation.
     */
    @FunctionalInterface
    public interface UnderstudyStand {
        boolean stand(ServerPlayer player, GlobalPos mark, float yaw, int durationTicks);
    }

    /**
     * Volatile so a hook set from another thread is seen when the server thread reads it. Null
     * means no hook is registered.
     */
    private static volatile UnderstudyStand understudyStand;

    public static void setUnderstudyStand(UnderstudyStand hook) {
        understudyStand = hook;
    }

    /**
     * Have the understudy stand at {@code mark} facing {@code yaw} for
     * {@code durationTicks}. Tries the registered hook first (if enabled), then
     * queues a silhouette onlooker cue. Returns false only when the cue cannot be
     * shown: the mark is in another dimension, or the phase is INTERMISSION or
     * CLOSING_NIGHT.
     */
    public static boolean understudyStands(ServerPlayer player, GlobalPos mark, float yaw, int durationTicks) {
        // Read once into a local, so a concurrent setUnderstudyStand cannot swap the hook between
        // the null check and the call.
        UnderstudyStand hook = understudyStand;
        if (hook != null && ServerConfig.understudyEnabled()) {
            // A hook that throws is logged and treated like one that declined, so the fallback cue
            // still runs.
            try {
                if (hook.stand(player, mark, yaw, durationTicks)) {
                    return true;
                }
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] Understudy stand hook failed", e);
            }
        }
        // Fallback: a silhouette cue at the mark; during UNDERSTUDY it is shown reversed.
        net.minecraft.server.MinecraftServer server = player.server;
        DescentPhase phase = DescentManager.phase(server);
        // The cue position is in the mark's dimension, so it is only queued when the player stands
        // in that same dimension.
        if (!player.level().dimension().equals(mark.dimension())
                || phase == DescentPhase.INTERMISSION || phase == DescentPhase.CLOSING_NIGHT) {
            return false;
        }
        boolean reversal = phase == DescentPhase.UNDERSTUDY;
        // Ticks become whole seconds, rounded down with a floor of 1. For example, 50 ticks gives
        // 2 and 10 ticks gives 1.
        CueSender.queue(player, Cue.onlooker(
                Vec3.atBottomCenterOf(mark.pos()), yaw,
                OnlookerForm.SILHOUETTE,
                Cue.OnlookerPose.IDLE, reversal, Math.max(1, durationTicks / 20)));
        return true;
    }
}
