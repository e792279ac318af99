package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyMode;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class UnderstudyModel extends GeoModel<UnderstudyEntity> {

    public static final ResourceLocation GEO_WIDE = mod("geo/entity/understudy.geo.json");
    public static final ResourceLocation GEO_SLIM = mod("geo/entity/understudy_slim.geo.json");
    public static final ResourceLocation ANIMATIONS = mod("animations/entity/understudy.animation.json");

    static ResourceLocation mod(String path) {
        return ResourceLocation.fromNamespaceAndPath("miralia", path);
    }

    /**
     * The skin variant shown at each stage.
     */
    public static UnderstudySkinCache.Variant variantFor(UnderstudyStage stage) {
        // A switch expression over the enum must cover every constant, so a new stage fails to
        // compile until it is mapped.
        return switch (stage) {
            case NONE, STAND_IN -> UnderstudySkinCache.Variant.MUSH;
            case READER -> UnderstudySkinCache.Variant.EYELESS;
            case PERFECT -> UnderstudySkinCache.Variant.PERFECT;
        };
    }

    /** The stage's skin for {@code entity} from the shared cache, or the
     * default player skin when it has no target. */
    public static Optional<ResourceLocation> skin(UnderstudyEntity entity) {
        Optional<UUID> target = entity.targetUuid();
        // With no target the default skin is returned at once. With a target the cache may return
        // empty, and getTextureResource then falls back to the default.
        if (target.isEmpty()) {
            return Optional.of(DefaultPlayerSkin.getDefaultTexture());
        }
        return UnderstudySkinCache.texture(target.get(), variantFor(entity.stage()));
    }

    @Override
    public ResourceLocation getModelResource(UnderstudyEntity entity) {
        // An unknown target uses the wide model.
        boolean slim = entity.targetUuid().map(UnderstudySkinCache::slim).orElse(false);
        return slim ? GEO_SLIM : GEO_WIDE;
    }

    @Override
    public ResourceLocation getTextureResource(UnderstudyEntity entity) {
        return skin(entity).orElseGet(DefaultPlayerSkin::getDefaultTexture);
    }

    @Override
    public ResourceLocation getAnimationResource(UnderstudyEntity entity) {
        return ANIMATIONS;
    }

    /** How many ticks behind the viewer's eyes the reader's head aims. */
    private static final int LAG_TICKS = 10;

    /**
     * On top of the animated pose, raises arms that hold something and
     * turns the head, unless a fixed mode or a triggered action owns the
     * pose.
     */
    @Override
    public void setCustomAnimations(UnderstudyEntity entity, long instanceId, AnimationState<UnderstudyEntity> state) {
        // The animated pose is applied first. Everything below adjusts its rotations rather than
        // replacing them.
        super.setCustomAnimations(entity, instanceId, state);

        boolean free = freePose(entity, instanceId);

        if (free && !entity.isLying()) {
            /* Arms holding an item are raised forward; skipped while
             * lying down */
            raiseHoldingArm(entity, "right_arm", true);
            raiseHoldingArm(entity, "left_arm", false);
        }

        GeoBone head = getAnimationProcessor().getBone("head");
        if (head == null || !free) {
            return;
        }

        // The reader never gets the vanilla head look below. If no trail position is available
        // yet, its head keeps the animated pose.
        if (entity.stage() == UnderstudyStage.READER) {
            /* The reader looks at where the viewer's eyes were a few
             * ticks ago */
            Vec3 lagged = ViewerTrail.eyesAgo(LAG_TICKS, state.getPartialTick());
            if (lagged != null) {
                aimHeadAt(entity, head, lagged, state.getPartialTick());
            }
            return;
        }

        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) {
            return;
        }
        // Adds the vanilla head pitch and yaw, given in degrees, to the animated rotation.
        head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
        head.setRotY(head.getRotY() + data.netHeadYaw() * Mth.DEG_TO_RAD);
    }

    /** A gentle forward hold: the animated swing is halved and the arm
     * tilted forward by this much. */
    private static final float ITEM_ARM_RAISE = (float) (Math.PI / 10.0);

    private void raiseHoldingArm(UnderstudyEntity entity, String boneName, boolean right) {
        GeoBone arm = getAnimationProcessor().getBone(boneName);
        // A null stack for that hand means it holds nothing, and the arm keeps its animated swing.
        if (arm == null || UnderstudyRenderer.stackForHand(entity, right) == null) return;
        // A swing of 0.4 radians becomes 0.2 + π/10, about 0.51.
        arm.setRotX(arm.getRotX() * 0.5F + ITEM_ARM_RAISE);
    }

    /**
     * Whether this tick's pose may be adjusted: never in STAND or BOW,
     * nor while the "action" controller plays a triggered animation.
     */
    private boolean freePose(UnderstudyEntity entity, long instanceId) {
        UnderstudyMode mode = entity.mode();
        if (mode == UnderstudyMode.STAND || mode == UnderstudyMode.BOW) {
            return false;
        }
        AnimatableManager<GeoAnimatable> manager = entity.getAnimatableInstanceCache().getManagerForId(instanceId);
        // A missing manager or a missing "action" controller counts as free.
        AnimationController<?> action = manager == null ? null : manager.getAnimationControllers().get("action");
        return action == null || !action.isPlayingTriggeredAnimation();
    }

    private static final float MAX_HEAD_YAW = 75.0F;
    private static final float MAX_HEAD_PITCH = 40.0F;

    /** Turns the head toward {@code eyes}, relative to the interpolated
     * body yaw and within the neck limits. */
    private static void aimHeadAt(UnderstudyEntity entity, GeoBone head, Vec3 eyes, float partialTick) {
        // Interpolating the position keeps the aim smooth between ticks. The height is measured
        // from the eyes.
        double x = Mth.lerp(partialTick, entity.xo, entity.getX());
        double y = Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight();
        double z = Mth.lerp(partialTick, entity.zo, entity.getZ());

        double dx = eyes.x - x;
        double dy = eyes.y - y;
        double dz = eyes.z - z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-3D) {
            /* Directly above or below: no usable yaw */
            return;
        }

        // With the viewer due +Z (dx = 0, dz = 1), atan2 gives 90, so the wanted yaw is 0.
        float wantYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);

        // Wrapping first keeps a turn of 350 as -10 rather than clamping it to 75.
        float yaw = Mth.clamp(Mth.wrapDegrees(wantYaw - bodyYaw), -MAX_HEAD_YAW, MAX_HEAD_YAW);
        // A viewer above the entity (dy > 0) gives a negative pitch. Pitch is held to ±40 degrees.
        float pitch = Mth.clamp(
            (float) -(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG),
            -MAX_HEAD_PITCH,
            MAX_HEAD_PITCH
        );

        head.setRotY(head.getRotY() + yaw * Mth.DEG_TO_RAD);
        head.setRotX(head.getRotX() + pitch * Mth.DEG_TO_RAD);
    }
}
