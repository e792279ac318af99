package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Stands still and swings at the replayed cadence. The gaps between swings are
 * clamped to 3..60 ticks.
 */
public class MimicSwingGoal extends Goal {

    /** How long one swing lasts, regardless of the observed gap. */
    public static final int SWING_TICKS = 7;

    private final UnderstudyEntity entity;
    /** Start tick of each swing, replay-relative. */
    private final int[] at;
    /** Yaw to hold while swinging, or NaN to leave facing alone. */
    private final float yaw;
    @Nullable
    private final Runnable onDone;

    private int tick;
    private int next;
    private boolean finished;

    public MimicSwingGoal(UnderstudyEntity entity, int[] gaps, float yaw, @Nullable Runnable onDone) {
        this.entity = entity;
        this.yaw = yaw;
        this.onDone = onDone;
        // times has one more entry than gaps and times[0] is 0, so the first swing fires at once.
        // Gaps {1, 100, 10} clamp to {3, 60, 10}, giving swings at 0, 3, 63 and 73.
        int[] times = new int[gaps.length + 1];
        for (int i = 0; i < gaps.length; i++) {
            times[i + 1] = times[i] + Math.max(3, Math.min(60, gaps[i]));
        }
        this.at = times;
        // With no flags set, this goal doesn't block other goals from moving or looking.
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    public boolean finished() { return finished; }

    @Override
    public boolean canUse() { return !finished; }

    @Override public boolean canContinueToUse() { return !finished; }

    @Override public boolean isInterruptable() { return false; }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        // Cancel any walk in progress.
        entity.getNavigation().stop();
        tick = 0;
        next = 0;
    }

    @Override
    public void tick() {
        if (!Float.isNaN(yaw)) {
            entity.setYRot(yaw);
            entity.setYBodyRot(yaw);
            entity.setYHeadRot(yaw);
            entity.setXRot(0.0F);
        }
        // Fire every swing whose start tick has been reached.
        while (next < at.length && tick >= at[next]) {
            entity.triggerAction("swing_mimic");
            next++;
        }
        tick++;
        // Finishes SWING_TICKS after the last swing starts, at tick 80 in the example above. With
        // no gaps it finishes after 7 ticks.
        if (next >= at.length && tick >= at[at.length - 1] + SWING_TICKS) {
            finished = true;
            if (onDone != null) onDone.run();
        }
    }
}
