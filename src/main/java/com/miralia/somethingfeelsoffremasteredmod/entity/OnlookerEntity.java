package com.miralia.somethingfeelsoffremasteredmod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A watching figure that can take a viewer's name. One entity with a
 * <em>form</em> token — {@link OnlookerForm#SILHOUETTE} or
 * {@link OnlookerForm#TALL} — that picks its animations and, for the tall
 * form, its size.
 *
 * <p>It is intangible and ephemeral: it never saves, is silent, has no
 * physics or gravity, and cannot be hurt, attacked, picked, pushed or hit by
 * projectiles.
 */
public class OnlookerEntity extends Entity implements GeoEntity {

    public static final String CONTROLLER_POSE = "pose";
    public static final String CONTROLLER_ACTION = "action";
    /**
     * Both deprecated names resolve to the same pose controller, "pose".
     */
    @Deprecated
    public static final String CONTROLLER_SILHOUETTE = CONTROLLER_POSE;
    @Deprecated
    public static final String CONTROLLER_TALL = CONTROLLER_POSE;

    // The pose vocabulary — shared by every form. A form without a clip
    // falls back to its idle.
    public static final String POSE_LEAN = "lean";
    public static final String POSE_SEATED = "seated";
    public static final String POSE_AUDIENCE_TURN = "audience_turn";
    public static final String POSE_STEP_BACK = "step_back";
    public static final String POSE_HEAD_TILT = "head_tilt";

    /**
     * Animation names of the tall form's clips; the silhouette clips use their own names below.
     */
    public static final String TALL_IDLE_SWAY = "animation.onlooker.idle_sway";
    public static final String TALL_HEAD_TILT = "animation.onlooker.head_tilt";
    public static final String TALL_LEAN = "animation.onlooker.lean";
    public static final String TALL_SEATED = "animation.onlooker.seated";
    public static final String TALL_AUDIENCE_TURN = "animation.onlooker.audience_turn";
    public static final String TALL_STEP_BACK = "animation.onlooker.step_back";

    /** Size of the tall form; other forms use the entity type's size. */
    private static final EntityDimensions TALL_DIMENSIONS =
            EntityDimensions.scalable(0.5f, 2.6f).withEyeHeight(2.45f);

    /**
     * The form is stored as an ordinal byte, so the order of OnlookerForm defines the synced
     * value.
     */
    private static final EntityDataAccessor<Byte> FORM =
            SynchedEntityData.defineId(OnlookerEntity.class, EntityDataSerializers.BYTE);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Name reported in place of the entity's own name, when set. */
    private String viewerName = "";

    public OnlookerEntity(EntityType<? extends OnlookerEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;     // passes through blocks
        this.setNoGravity(true);
        this.setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // New onlookers start as the silhouette form.
        builder.define(FORM, (byte) OnlookerForm.SILHOUETTE.ordinal());
    }

    public OnlookerForm form() {
        return OnlookerForm.byOrdinal(entityData.get(FORM));
    }

    public void setForm(OnlookerForm form) {
        entityData.set(FORM, (byte) form.ordinal());
        this.refreshDimensions();     // the box depends on the form
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (FORM.equals(key)) {
            this.refreshDimensions();     // the box depends on the form
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Any form other than TALL gets the entity type's registered size.
        return form() == OnlookerForm.TALL ? TALL_DIMENSIONS : super.getDimensions(pose);
    }

    public String viewerName() {
        return viewerName;
    }

    public void setViewerName(String name) {
        // Null is stored as the empty string, which means no viewer name.
        this.viewerName = name == null ? "" : name;
    }

    /** The viewer name, when set; otherwise the default name. */
    @Override
    public Component getName() {
        // An empty string counts as unset, so the entity's default name is used.
        return viewerName.isEmpty() ? super.getName() : Component.literal(viewerName);
    }

    public Component getDisplayName() {
        // copy() returns a new mutable component, so callers can restyle it without touching the
        // one from getName().
        return getName().copy();
    }

    // No floating nametag.
    public boolean shouldShowName() {
        return false;
    }

    // --- intangible ---
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Every damage source is refused, so nothing here can kill it.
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

    // --- ephemeral: nothing keeps it across unload ---
    @Override
    public boolean shouldBeSaved() {
        // Never written, so the onlooker is gone after a chunk unload or restart, and its form,
        // stance and viewer name go with it.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // never persisted
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // never persisted
    }

    // --- pose state ---------------------
    //
    // One stance/trigger vocabulary for every form. `lean`, `seated` and
    // `head_tilt` set a held stance on the pose slot; `audience_turn` and
    // `step_back` are actions fired once on the action slot. Only the tall
    // form has a head tilt.

    public enum Stance { IDLE, LEAN, SEATED, HEAD_TILT }

    /**
     * Idle loops. Lean, seated and audience-turn hold their last frame. Step-back plays once and
     * ends.
     */
    private static final RawAnimation SIL_IDLE =
            RawAnimation.begin().thenLoop("animation.understudy.idle");
    private static final RawAnimation SIL_LEAN =
            RawAnimation.begin().thenPlayAndHold("animation.understudy.lean");
    private static final RawAnimation SIL_SEATED =
            RawAnimation.begin().thenPlayAndHold("animation.understudy.seated");
    private static final RawAnimation SIL_AUDIENCE_TURN =
            RawAnimation.begin().thenPlayAndHold("animation.understudy.audience_turn");
    private static final RawAnimation SIL_STEP_BACK =
            RawAnimation.begin().thenPlay("animation.understudy.step_back");

    private static final RawAnimation TALL_IDLE =
            RawAnimation.begin().thenLoop(TALL_IDLE_SWAY);
    private static final RawAnimation TALL_TILT =
            RawAnimation.begin().thenPlayAndHold(TALL_HEAD_TILT);
    private static final RawAnimation TALL_LEAN_ANIM =
            RawAnimation.begin().thenPlayAndHold(TALL_LEAN);
    private static final RawAnimation TALL_SEATED_ANIM =
            RawAnimation.begin().thenPlayAndHold(TALL_SEATED);
    private static final RawAnimation TALL_TURN_ANIM =
            RawAnimation.begin().thenPlayAndHold(TALL_AUDIENCE_TURN);
    private static final RawAnimation TALL_STEP_BACK_ANIM =
            RawAnimation.begin().thenPlay(TALL_STEP_BACK);

    /**
     * This prefix selects the tall clip set on the action slot. The keys it builds must match
     * those registered in registerControllers.
     */
    private static final String TALL_ACTION_PREFIX = "tall_";

    /**
     * This field is neither synced nor saved. Only the side that calls setStance sees the change.
     */
    private Stance stance = Stance.IDLE;

    public Stance stance() {
        return stance;
    }

    public void setStance(Stance stance) {
        // Null resets the stance to IDLE.
        this.stance = stance == null ? Stance.IDLE : stance;
    }

    /**
     * Applies a pose verb: stance verbs set and hold the pose slot, action
     * verbs fire once on the action slot (with the tall form's own clips).
     * Unknown verbs are ignored.
     */
    public void triggerPose(String pose) {
        // A null verb throws NullPointerException here, because a String switch dereferences its
        // argument.
        switch (pose) {
            case POSE_LEAN -> setStance(Stance.LEAN);
            case POSE_SEATED -> setStance(Stance.SEATED);
            case POSE_HEAD_TILT -> {
                // Only the tall form can tilt; other forms keep their stance.
                setStance(form() == OnlookerForm.TALL ? Stance.HEAD_TILT : this.stance);
            }
            // The tall form fires, for example, "tall_step_back", and other forms fire the bare
            // "step_back". Action verbs leave the stance unchanged.
            case POSE_AUDIENCE_TURN, POSE_STEP_BACK -> triggerAnim(CONTROLLER_ACTION,
                    form() == OnlookerForm.TALL ? TALL_ACTION_PREFIX + pose : pose);
            default -> { }
        }
    }

    /**
     * Stops any triggered action on the action slot.
     */
    public void stopAction() {
        stopTriggeredAnim(CONTROLLER_ACTION, null);
    }

    /** The animation for the current form and stance; a form without the
     *  clip falls back to its idle. */
    private RawAnimation stanceAnimation() {
        boolean tall = form() == OnlookerForm.TALL;
        return switch (stance) {
            case IDLE -> tall ? TALL_IDLE : SIL_IDLE;
            case LEAN -> tall ? TALL_LEAN_ANIM : SIL_LEAN;
            case SEATED -> tall ? TALL_SEATED_ANIM : SIL_SEATED;
            // Non-tall forms have no tilt clip, so HEAD_TILT plays the silhouette idle. This case
            // is reachable through setStance, or through a form change after a tilt.
            case HEAD_TILT -> tall ? TALL_TILT : SIL_IDLE;
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Pose slot: the stance (loop for idle, held end for a sit/lean).
        controllers.add(new AnimationController<>(this, CONTROLLER_POSE, 4,
                state -> state.setAndContinue(stanceAnimation())));
        // Action slot: the fired verbs, one clip set per form.
        controllers.add(new AnimationController<>(this, CONTROLLER_ACTION, 0,
                state -> PlayState.STOP)
                .triggerableAnim(POSE_AUDIENCE_TURN, SIL_AUDIENCE_TURN)
                .triggerableAnim(POSE_STEP_BACK, SIL_STEP_BACK)
                .triggerableAnim(TALL_ACTION_PREFIX + POSE_AUDIENCE_TURN, TALL_TURN_ANIM)
                .triggerableAnim(TALL_ACTION_PREFIX + POSE_STEP_BACK, TALL_STEP_BACK_ANIM));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
