/*
 * A purely visual figure that plays the understudy animation set at reduced opacity. Callers set a
 * viewer name, a fade factor and a tracking speed. alpha() combines the fade with BASE_ALPHA, and
 * getName() swaps in the viewer name. A movement controller picks walk or idle from the tracking
 * speed or from tick-to-tick horizontal motion. collapse() and standUp() drive a separate
 * triggerable action controller, and the trigger overrides reroute the collapse clip to that
 * controller whatever controller name is passed. Every damage, hit, push, collision and save hook
 * returns false or does nothing, and no synched data is defined.
 */
package com.miralia.somethingfeelsoffremasteredmod.entity;

import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The remnant — a faded, semi-opaque figure using the understudy animations.
 * Entirely cosmetic: no physics, no gravity, silent, and nothing can hit,
 * push or damage it.
 */
public class RemnantEntity extends Entity implements GeoEntity {

    /**
     * Controller names are shared by registerControllers and the trigger calls; ACTION_COLLAPSE is
     * the triggerable key that route() matches on.
     */
    public static final String CONTROLLER_MOVEMENT = "movement";
    public static final String CONTROLLER_ACTION = "action";
    public static final String ACTION_COLLAPSE = "collapse";

    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.understudy.idle");
    private static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.understudy.walk");
    /**
     * Play-and-hold keeps the final collapse pose on screen until standUp() stops the triggered
     * clip.
     */
    private static final RawAnimation COLLAPSE = RawAnimation.begin()
            .thenPlayAndHold("animation.understudy.collapse");

    /** base opacity before {@link #fade} is applied */
    public static final float BASE_ALPHA = 0.35F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** whose name the remnant bears */
    private String viewerName = "";
    /**
     * Multiplier on BASE_ALPHA, kept within 0 to 1 by setFade; 1 means full base opacity.
     */
    private float fade = 1.0F;

    /** tracking speed in blocks/tick — read by the walk clip */
    private float trackSpeed;

    public RemnantEntity(EntityType<? extends RemnantEntity> type, Level level) {
        super(type, level);
        // Disables block collision and gravity, so the figure passes through blocks and does not
        // fall.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setSilent(true);
    }

    /**
     * No entity-data fields are declared, so name, fade and speed are not sent through synched
     * data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public String viewerName() { return viewerName; }

    /**
     * A null name is stored as the empty string, which getName treats as "no viewer name".
     */
    public void setViewerName(String name) { this.viewerName = name == null ? "" : name; }

    public float fade() { return fade; }

    /**
     * Clamps the value to 0..1; for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    public void setFade(float fade) { this.fade = Math.max(0.0F, Math.min(1.0F, fade)); }

    /**
     * Example: fade 0.5 gives 0.35 × 0.5 = 0.175, and fade 0 makes the figure fully transparent.
     */
    public float alpha() {
        return BASE_ALPHA * fade;
    }

    /** tracking speed in blocks/tick — drives the walk clip's pace when positive */
    public void setTrackSpeed(float blocksPerTick) { this.trackSpeed = blocksPerTick; }

    public float trackSpeed() { return trackSpeed; }

    /** Plays the collapse animation and holds its last pose. */
    public void collapse() {
        // Goes through the triggerAnim override below, so route() still sends it to the action
        // controller.
        triggerAnim(CONTROLLER_ACTION, ACTION_COLLAPSE);
    }

    /** Stops the held collapse animation. */
    public void standUp() {
        stopTriggeredAnim(CONTROLLER_ACTION, ACTION_COLLAPSE);
    }

    @Override
    public Component getName() {
        // With no viewer name the entity type's default name is used.
        return viewerName.isEmpty() ? super.getName() : Component.literal(viewerName);
    }

    @Override
    public Component getDisplayName() {
        // Returns a mutable copy, so styling it cannot alter the component that getName built.
        return getName().copy();
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    // Never saved with the world, so there is nothing to read or write.

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller uses a 4-tick transition and asks movementState for its clip.
        // The action controller's predicate always returns STOP, so it plays only when collapse is
        // triggered.
        controllers.add(new AnimationController<>(this, CONTROLLER_MOVEMENT, 4, this::movementState));
        controllers.add(new AnimationController<>(this, CONTROLLER_ACTION, 0, state -> PlayState.STOP)
                .triggerableAnim(ACTION_COLLAPSE, COLLAPSE));
    }

    /** Routes the collapse animation to the action controller whatever controller the caller named. */
    @Override
    public void triggerAnim(@javax.annotation.Nullable String controllerName, String animName) {
        GeoEntity.super.triggerAnim(route(controllerName, animName), animName);
    }

    @Override
    public void stopTriggeredAnim(@javax.annotation.Nullable String controllerName, @javax.annotation.Nullable String animName) {
        GeoEntity.super.stopTriggeredAnim(route(controllerName, animName), animName);
    }

    /** the collapse rides the action controller; other animations keep the named controller */
    @javax.annotation.Nullable
    private static String route(@javax.annotation.Nullable String controllerName, @javax.annotation.Nullable String animName) {
        // Example: route("movement", "collapse") returns "action", and route(null, "walk") returns
        // null unchanged.
        return ACTION_COLLAPSE.equals(animName) ? CONTROLLER_ACTION : controllerName;
    }

    private PlayState movementState(AnimationState<RemnantEntity> state) {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        // A positive trackSpeed takes precedence. Otherwise the speed is the horizontal distance
        // since the previous tick, from xo/zo. Example: dx 0.03 and dz 0.04 give 0.05, which is
        // above 0.01, so walk plays.
        double v = trackSpeed > 0.0F ? trackSpeed : Math.sqrt(dx * dx + dz * dz);
        if (v > 0.01) {
            state.setControllerSpeed(UnderstudyEntity.walkPlaybackSpeed(v));
            return state.setAndContinue(WALK);
        }
        // Resetting to 1 keeps idle from inheriting the last walk pace.
        state.setControllerSpeed(1.0F);
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
