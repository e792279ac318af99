package com.miralia.somethingfeelsoffremasteredmod.client.phantom;

import com.miralia.somethingfeelsoffremasteredmod.client.fx.CameraEffects;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * A short-lived figure that walks with the viewer. Its motion comes from
 * {@link CameraEffects}; this phantom only shows and hides the figure.
 */
final class FollowerPhantom implements Phantom {

    /** Lifetime when the cue gives none. */
    static final int DEFAULT_TICKS = 60;

    /** Upper bound on the lifetime, even while the dolly runs. */
    static final int MAX_TICKS = 400;

    private final int cueId;
    private final int durationTicks;

    /** Ticks this follower has been alive. */
    private int age;
    /** Its figure, once it is in the level. */
    private OnlookerEntity entity;

    /**
     * The follower being drawn, which is how the render hook finds one. Only ever one:
     * a new follower ends the old.
     */
    private static FollowerPhantom live;

    private FollowerPhantom(int cueId, int durationTicks) {
        this.cueId = cueId;
        this.durationTicks = durationTicks;
    }

    static void fromCue(Cue cue) {
        if (!PhantomManager.ready()) {
            return;
        }
        // A new follower replaces any that is still running.
        for (FollowerPhantom old : PhantomManager.active(FollowerPhantom.class)) {
            PhantomManager.end(old.cueId);
        }
        // A positive cue duration is capped at MAX_TICKS, and zero or less falls back to
        // DEFAULT_TICKS. For example, 1000 becomes 400 and 0 becomes 60.
        int ticks = cue.durationTicks() > 0 ? Math.min(cue.durationTicks(), MAX_TICKS) : DEFAULT_TICKS;
        PhantomManager.add(new FollowerPhantom(cue.id(), ticks));
    }

    @Override
    public int cueId() {
        return cueId;
    }

    @Override
    public boolean tick(ClientLevel level, LocalPlayer player) {
        age++;
        // It may outlast its own duration while the dolly is still running, but never
        // MAX_TICKS.
        boolean dolly = CameraEffects.dollyActive();
        // A dead player ends it at once. Otherwise it ends after its duration unless the dolly is
        // running, and always once age passes MAX_TICKS: with a dolly that never stops, the last
        // tick kept is 400.
        if (!player.isAlive() || age > MAX_TICKS || (age > durationTicks && !dolly)) {
            return false;
        }
        // Set on every tick it survives, for onFrame to read. discard clears it only while it
        // still points here, so ending an old follower never clears a newer one.
        live = this;
        return true;
    }

    /** Places the live follower's figure for this frame. */
    static void onFrame(float partialTick) {
        FollowerPhantom follower = live;
        Minecraft mc = Minecraft.getInstance();
        if (follower == null || mc.level == null || mc.player == null) {
            return;
        }
        follower.place(mc.level, mc.player, partialTick);
    }

    private void place(ClientLevel level, LocalPlayer player, float partialTick) {
        if (!CameraEffects.followerVisible()) {
            hide(level);
            return;
        }
        Vec3 spot = CameraEffects.followerSpot(partialTick);
        // An exact zero spot counts as no spot, so the figure is never drawn at the world origin.
        if (spot.equals(Vec3.ZERO)) {
            hide(level);
            return;
        }
        // Stand it on ground close to the player's height; hide it where there is none.
        double feetY = Mth.lerp(partialTick, player.yo, player.getY());
        double y = OnlookerPhantom.standableY(level, spot, feetY);
        // NaN means no standable height within six blocks. Ground more than 2.5 blocks above or
        // below the interpolated feet also hides it.
        if (Double.isNaN(y) || Math.abs(y - feetY) > 2.5) {
            hide(level);
            return;
        }
        Vec3 at = new Vec3(spot.x, y, spot.z);
        // Face the viewer.
        Vec3 toPlayer = new Vec3(Mth.lerp(partialTick, player.xo, player.getX()),
                feetY, Mth.lerp(partialTick, player.zo, player.getZ())).subtract(at);
        // Turns a direction into yaw, where 0 faces +Z. A player straight toward +Z gives atan2(1,
        // 0) = 90 degrees, minus 90, so 0.
        float facing = (float) (Mth.atan2(toPlayer.z, toPlayer.x) * Mth.RAD_TO_DEG) - 90.0F;

        // The first visible frame creates the figure, and later frames only move it. A failed
        // create or spawn leaves entity null, so the next frame tries again.
        if (entity == null) {
            OnlookerEntity created = ModEntities.ONLOOKER.get().create(level);
            if (created == null) {
                return;
            }
            created.setForm(OnlookerForm.SILHOUETTE);
            created.setViewerName(PhantomManager.viewerName());
            created.moveTo(at.x, at.y, at.z, facing, 0.0F);
            if (!PhantomManager.spawn(level, created)) {
                return;
            }
            entity = created;
            created.triggerPose("lean");
            return;
        }
        entity.setPos(at.x, at.y, at.z);
        entity.setYRot(facing);
        // The position is already interpolated per frame here. Matching the old position and
        // rotation stops the renderer blending from last frame's spot.
        entity.setOldPosAndRot();
    }

    private void hide(ClientLevel level) {
        if (entity != null) {
            PhantomManager.despawn(level, entity);
            // Clearing it means the next visible frame spawns a fresh figure.
            entity = null;
        }
    }

    @Override
    public void discard(ClientLevel level) {
        hide(level);
        if (live == this) {
            live = null;
        }
    }
}
