/*
 * Defines a GeckoLib-animated pathfinding mob that can be shown to chosen players only. Its
 * target, stage, mode, shown name, skin and lying flag sit in synced entity data, so clients can
 * render and replay them. The viewer set, the public flag, the target-sees flag and the
 * pitch-replay flag are plain fields that are never synced. Other code sets the target and stage,
 * adds goals through addBehaviourGoal, and fires poses through triggerAction and stopAction. Each
 * frame the movement controller picks idle, walk or stand from mode, stage and the distance moved
 * since the last tick. broadcastToPlayer decides, player by player, whether the entity is sent at
 * all.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A player-shaped stand-in, shown only to its target and chosen viewers unless made public.
 * It cannot be hurt, pushed or heard, and is never saved with the world.
 *
 * Stage, mode, name and skin live in synced data so every watcher renders the same body.
 */
public class UnderstudyEntity extends PathfinderMob implements GeoEntity {

    /** Base movement speed. */
    public static final double SPEED = 0.30;

    /** Movement speed at the {@link UnderstudyStage#PERFECT} stage. */
    public static final double SPEED_PERFECT = 0.36;

    /**
     * These strings are the keys that registerControllers gives the two controllers, and
     * triggerAnim and stopTriggeredAnim look controllers up by the same keys, so renaming one side
     * alone breaks triggering.
     */
    public static final String CONTROLLER_MOVEMENT = "movement";
    public static final String CONTROLLER_ACTION = "action";

    /**
     * The ANIM_ names are animation ids in the animation resource, while the ACTION_ names are the
     * trigger keys that triggerAction and stopAction take.
     */
    public static final String ANIM_IDLE = "animation.understudy.idle";
    public static final String ANIM_WALK = "animation.understudy.walk";
    public static final String ANIM_WALK_STIFF = "animation.understudy.walk_stiff";
    public static final String ANIM_STAND_ON_MARK = "animation.understudy.stand_on_mark";
    public static final String ANIM_WAVE = "animation.understudy.wave";
    public static final String ACTION_WAVE = "wave";

    public static final String ANIM_SWING_MIMIC = "animation.understudy.swing_mimic";
    public static final String ACTION_SWING_MIMIC = "swing_mimic";

    public static final String ANIM_LIE_DOWN = "animation.understudy.lie_down";
    public static final String ACTION_LIE_DOWN = "lie_down";

    public static final String ANIM_BOW = "animation.understudy.bow";
    public static final String ACTION_BOW = "bow";

    public static final String ANIM_STUMBLE = "animation.understudy.stumble";
    public static final String ACTION_STUMBLE = "stumble";

    public static final String ANIM_COLLAPSE = "animation.understudy.collapse";
    public static final String ACTION_COLLAPSE = "collapse";

    /**
     * Looped entries repeat until the movement controller switches them, and thenPlay entries run
     * once and end.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(ANIM_IDLE);
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop(ANIM_WALK);
    private static final RawAnimation WALK_STIFF = RawAnimation.begin().thenLoop(ANIM_WALK_STIFF);
    private static final RawAnimation STAND_ON_MARK = RawAnimation.begin().thenLoop(ANIM_STAND_ON_MARK);
    private static final RawAnimation WAVE = RawAnimation.begin().thenPlay(ANIM_WAVE);
    private static final RawAnimation SWING_MIMIC = RawAnimation.begin().thenPlay(ANIM_SWING_MIMIC);
    // Held poses keep their last frame once the motion ends.
    private static final RawAnimation LIE_DOWN = RawAnimation.begin().thenPlayAndHold(ANIM_LIE_DOWN);
    private static final RawAnimation BOW = RawAnimation.begin().thenPlayAndHold(ANIM_BOW);
    /**
     * Stumble runs once and ends, unlike the held lie-down, bow and collapse around it.
     */
    private static final RawAnimation STUMBLE = RawAnimation.begin().thenPlay(ANIM_STUMBLE);
    private static final RawAnimation COLLAPSE = RawAnimation.begin().thenPlayAndHold(ANIM_COLLAPSE);

    /**
     * Every accessor here must get a default in defineSynchedData, because reading or writing an
     * undefined accessor fails.
     */
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> TARGET_NAME =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.STRING);
    /**
     * STAGE and MODE hold enum ordinals as bytes, so reordering the enum constants changes what
     * the stored bytes mean.
     */
    private static final EntityDataAccessor<Byte> STAGE =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> SHADOW =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MIRROR_HAND =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.BYTE);
    /**
     * An empty string stands for no override, and shownName then uses TARGET_NAME.
     */
    private static final EntityDataAccessor<String> NAME_SHOWN =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.STRING);
    /**
     * Empty strings mean no skin has been set, because setSkin turns null into an empty string.
     */
    private static final EntityDataAccessor<String> SKIN_VALUE =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SKIN_SIGNATURE =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.STRING);
    /** Synced so every watching client can replay the held lie-down pose. */
    private static final EntityDataAccessor<Boolean> LYING =
            SynchedEntityData.defineId(UnderstudyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * One cache per instance; replayHeldAction fetches this entity's animation manager from it by
     * entity id.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * UUIDs of extra players who are sent the entity besides the target; this set is neither
     * synced nor saved.
     */
    private final Set<UUID> viewers = new HashSet<>();
    private boolean publicVisible;
    /**
     * Defaults to true, so the target is sent the body from spawn onward until
     * setTargetSees(false) is called.
     */
    private boolean targetSees = true;
    /**
     * Read by UnderstudyLookControl on every tick; clearBehaviourGoals sets it back to false.
     */
    private boolean replayPitch;

    public UnderstudyEntity(EntityType<? extends UnderstudyEntity> type, Level level) {
        super(type, level);
        // Replaces the default look control so that pitch reset can be turned off while
        // replayPitch is set.
        this.lookControl = new UnderstudyLookControl(this);
        this.setSilent(true);
        // Together with removeWhenFarAway returning false, this keeps the body from despawning.
        this.setPersistenceRequired();
        this.setCanPickUpLoot(false);
        // With blocksBuilding false, players can place blocks in the space the body stands in.
        this.blocksBuilding = false;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, SPEED)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The base mob's entries are defined first, then this class's ten entries.
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, Optional.empty());
        builder.define(TARGET_NAME, "");
        // The default stage is STAND_IN, not NONE; the starting speed still comes from the SPEED
        // value registered in createAttributes, because setStage is not called here.
        builder.define(STAGE, (byte) UnderstudyStage.STAND_IN.ordinal());
        builder.define(SHADOW, false);
        builder.define(MIRROR_HAND, false);
        builder.define(MODE, (byte) UnderstudyMode.REHEARSE.ordinal());
        builder.define(NAME_SHOWN, "");
        builder.define(SKIN_VALUE, "");
        builder.define(SKIN_SIGNATURE, "");
        builder.define(LYING, false);
    }

    // --- synched state -------------------------------------------------------------------------

    public Optional<UUID> targetUuid() {
        return entityData.get(TARGET_UUID);
    }

    public String targetName() {
        return entityData.get(TARGET_NAME);
    }

    /**
     * The uuid goes through Optional.of, which throws on null, so a target must be given; a null
     * shownName is stored as an empty string.
     */
    public void setTarget(UUID uuid, String name, @Nullable String shownName) {
        entityData.set(TARGET_UUID, Optional.of(uuid));
        entityData.set(TARGET_NAME, name);
        entityData.set(NAME_SHOWN, shownName == null ? "" : shownName);
    }

    public UnderstudyStage stage() {
        // byOrdinal clamps the byte into range, so a stored 9 reads back as PERFECT, the last of
        // the four stages.
        return UnderstudyStage.byOrdinal(entityData.get(STAGE));
    }

    public void setStage(UnderstudyStage stage) {
        entityData.set(STAGE, (byte) stage.ordinal());
        // Perfect moves faster; every other stage walks at SPEED.
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // Null only if the attribute is missing; createAttributes registers MOVEMENT_SPEED, so
        // entities built from it have one.
        if (speed != null) {
            // For example, PERFECT sets 0.36 and STAND_IN, READER or NONE set 0.30.
            speed.setBaseValue(stage == UnderstudyStage.PERFECT ? SPEED_PERFECT : SPEED);
        }
    }

    public boolean hasShadow() {
        return entityData.get(SHADOW);
    }

    public void setShadow(boolean shadow) {
        entityData.set(SHADOW, shadow);
    }

    public boolean mirrorHand() {
        return entityData.get(MIRROR_HAND);
    }

    /** True while the lie-down action holds. */
    public boolean isLying() {
        return entityData.get(LYING);
    }

    public void setMirrorHand(boolean mirror) {
        entityData.set(MIRROR_HAND, mirror);
    }

    public UnderstudyMode mode() {
        return UnderstudyMode.byOrdinal(entityData.get(MODE));
    }

    public void setMode(UnderstudyMode mode) {
        entityData.set(MODE, (byte) mode.ordinal());
    }

    /** The displayed name; falls back to the target's name when none is set. */
    public String shownName() {
        String shown = entityData.get(NAME_SHOWN);
        return shown.isEmpty() ? entityData.get(TARGET_NAME) : shown;
    }

    public void setShownName(String name) {
        entityData.set(NAME_SHOWN, name == null ? "" : name);
    }

    public String skinValue() {
        return entityData.get(SKIN_VALUE);
    }

    public String skinSignature() {
        return entityData.get(SKIN_SIGNATURE);
    }

    public void setSkin(String value, String signature) {
        entityData.set(SKIN_VALUE, value == null ? "" : value);
        entityData.set(SKIN_SIGNATURE, signature == null ? "" : signature);
    }

    // --- presentation --------------------------------------------------------------------------

    @Override
    public Component getName() {
        // If both the shown name and the target name are empty, the name falls back to the one
        // from super.getName().
        String name = shownName();
        return name.isEmpty() ? super.getName() : Component.literal(name);
    }

    @Override
    public Component getDisplayName() {
        // Returns a mutable copy, so callers can style the result without changing the component
        // that getName builds.
        return this.getName().copy();
    }

    /**
     * Unless public, only the target (while it may see the body) and added viewers are sent this entity.
     */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // A public body goes to everyone, even the target while targetSees is false.
        if (publicVisible) return true;
        UUID id = player.getUUID();
        // The target branch needs targetSees and a set target UUID equal to the player's, and an
        // empty target gives false; viewers are checked on their own, so a target who is also in
        // viewers still receives the body while targetSees is false.
        return (targetSees && targetUuid().map(id::equals).orElse(false)) || viewers.contains(id);
    }

    public boolean targetSees() {
        return targetSees;
    }

    public void setTargetSees(boolean sees) {
        this.targetSees = sees;
    }

    public boolean isPublic() {
        return publicVisible;
    }

    public void setPublic(boolean visible) {
        this.publicVisible = visible;
    }

    public void addViewer(UUID viewer) {
        viewers.add(viewer);
    }

    public void removeViewer(UUID viewer) {
        viewers.remove(viewer);
    }

    public Set<UUID> viewers() {
        // A read-only view of the live set, so later addViewer and removeViewer calls show through
        // it.
        return Collections.unmodifiableSet(viewers);
    }

    public void setReplayPitch(boolean keep) {
        this.replayPitch = keep;
    }

    /**
     * Look control that leaves the pitch alone instead of resetting it each tick while
     * {@code replayPitch} is set.
     */
    private static final class UnderstudyLookControl extends LookControl {
        private final UnderstudyEntity understudy;

        UnderstudyLookControl(UnderstudyEntity understudy) {
            super(understudy);
            this.understudy = understudy;
        }

        @Override
        protected boolean resetXRotOnTick() {
            // Returning false keeps the current pitch instead of easing it back each tick, so a
            // pitch set from outside survives.
            return !understudy.replayPitch;
        }
    }

    /** Adds a goal to the entity's goal selector. */
    public void addBehaviourGoal(int priority, Goal goal) {
        // In the goal selector, a lower priority number wins when goals compete.
        this.goalSelector.addGoal(priority, goal);
    }

    /** Removes every goal and stops keeping the replayed pitch. */
    public void clearBehaviourGoals() {
        // The always-true predicate removes every goal, and replayPitch is reset so goals added
        // later start with the normal pitch reset.
        this.goalSelector.removeAllGoals(goal -> true);
        this.replayPitch = false;
    }

    /** Immune to every damage source except those that bypass invulnerability. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Only sources tagged as bypassing invulnerability can damage the body; every other source
        // is refused before any damage applies.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // --- the body may never touch anything -------------------------------------------------------

    @Override
    public boolean doHurtTarget(Entity target) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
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

    /**
     * These push hooks are empty on both sides of a collision, so the body neither moves others
     * nor is moved.
     */
    @Override
    public void push(Entity entity) {
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean canSpawnSprintParticle() {
        return false;
    }

    /**
     * Left empty, so the blocks the body overlaps are not told it is inside them.
     */
    @Override
    protected void checkInsideBlocks() {
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean isSteppingCarefully() {
        return true;
    }

    /**
     * NONE stops movement from making step sounds and movement game events.
     */
    @Override
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    @Override
    public boolean dampensVibrations() {
        return true;
    }

    @Override
    @Deprecated
    public BlockPos getOnPosLegacy() {
        // Only on the server, and only when the block at the on-position is a sculk sensor, is the
        // position moved one block up; the client always gets the real position.
        BlockPos pos = super.getOnPosLegacy();
        if (!this.level().isClientSide() && this.level().getBlockState(pos).getBlock() instanceof SculkSensorBlock) {
            return pos.above(); // keep him off sculk sensors
        }
        return pos;
    }

    @Override
    protected boolean doesEmitEquipEvent(EquipmentSlot slot) {
        return false;
    }

    public boolean canChangeDimensions(Level oldLevel, Level newLevel) {
        return false;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    public boolean fireImmune() {
        return true;
    }

    public boolean canFreeze() {
        return false;
    }

    public boolean canBeSeenAsEnemy() {
        return false;
    }

    /**
     * Empty, so falling builds up no damage; causeFallDamage also returns false.
     */
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    @Override
    protected void playHurtSound(DamageSource source) {
    }

    /**
     * Empty, and the sound getters below return null, so no sound path plays anything.
     */
    @Override
    public void makeSound(@Nullable SoundEvent sound) {
    }

    @Override
    public void playAmbientSound() {
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public boolean canPickUpLoot() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Chunk saves skip this entity, and the save and load hooks below add nothing, so viewers,
        // flags and synced data are lost when it unloads.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * LYING is set to true only for lie-down, so any other action, such as wave, clears an earlier
     * lie-down. The animation is then triggered through the action controller.
     */
    public void triggerAction(String action) {
        // LYING is synced so clients can replay the held pose.
        entityData.set(LYING, ACTION_LIE_DOWN.equals(action));
        triggerAnim(CONTROLLER_ACTION, action);
    }

    // Client side: re-trigger the held poses when their synced state arrives.
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The replay below runs only on clients; on the server this method only calls super.
        if (!level().isClientSide()) return;

        // Only LYING turning true replays the pose; turning false does nothing here, and
        // stopAction stops the animation itself.
        if (LYING.equals(key) && isLying()) {
            replayHeldAction(ACTION_LIE_DOWN, LIE_DOWN);
        } else if (MODE.equals(key) && mode() == UnderstudyMode.BOW) {
            replayHeldAction(ACTION_BOW, BOW);
        }
    }

    /** Triggers the action unless the action controller is already playing that animation. */
    private void replayHeldAction(String action, RawAnimation animation) {
        // The manager or the controller can be missing before the client has built them, and then
        // the action is triggered without the check.
        AnimatableManager<UnderstudyEntity> manager = cache.getManagerForId(getId());
        AnimationController<UnderstudyEntity> controller = manager == null ? null
                : manager.getAnimationControllers().get(CONTROLLER_ACTION);
        // The triggered animation is compared by reference with the constant registered in
        // registerControllers, so a hold already playing is not restarted from its first frame.
        if (controller != null && controller.getTriggeredAnimation() == animation) return;
        triggerAnim(CONTROLLER_ACTION, action);
    }

    /** Stops the action; a null or lie-down action also clears the lying state. */
    public void stopAction(String action) {
        // Clearing LYING starts no replay, because onSyncedDataUpdated only acts when LYING is
        // true.
        if (action == null || ACTION_LIE_DOWN.equals(action)) entityData.set(LYING, false);
        stopTriggeredAnim(CONTROLLER_ACTION, action);
    }

    /**
     * Movement blends between animations over 4 ticks, while the action controller switches at
     * once with 0. Its own state handler returns STOP, so it plays only triggered animations.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // movement: idle / walk / stand, picked each frame.
        controllers.add(new AnimationController<>(this, CONTROLLER_MOVEMENT, 4, this::movementState));
        // action: triggerable one-shots and holds.
        controllers.add(new AnimationController<>(this, CONTROLLER_ACTION, 0, state -> PlayState.STOP)
                .triggerableAnim(ACTION_WAVE, WAVE)
                .triggerableAnim(ACTION_SWING_MIMIC, SWING_MIMIC)
                .triggerableAnim(ACTION_LIE_DOWN, LIE_DOWN)
                .triggerableAnim(ACTION_BOW, BOW)
                .triggerableAnim(ACTION_STUMBLE, STUMBLE)
                .triggerableAnim(ACTION_COLLAPSE, COLLAPSE));
    }

    /** Walk animation speed for a horizontal speed in blocks per tick, capped at 2.2. */
    public static float walkPlaybackSpeed(double blocksPerTick) {
        // For example, 0.15 blocks per tick gives 1.5 and 0.3 gives 3.0, which is capped to 2.2;
        // movementState only calls this above 0.01, so the lowest result there is just over 0.1.
        return (float) Math.min(blocksPerTick * 10.0, 2.2);
    }

    /** Stiff walk animation speed for a horizontal speed in blocks per tick, kept between 0.5 and 1.8. */
    public static float stiffWalkPlaybackSpeed(double blocksPerTick) {
        // For example, 0.03 gives 0.27, raised to 0.5; 0.1 gives 0.9; 0.3 gives 2.7, lowered to
        // 1.8.
        return (float) Math.max(0.5, Math.min(1.8, blocksPerTick * 9.0));
    }

    private PlayState movementState(AnimationState<UnderstudyEntity> state) {
        // STAND mode shows the stand-on-mark loop even while the body moves.
        if (mode() == UnderstudyMode.STAND) return state.setAndContinue(STAND_ON_MARK);
        // xo and zo hold last tick's position, so speed is the horizontal distance in blocks moved
        // over one tick.
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double speed = Math.sqrt(dx * dx + dz * dz);
        // Movement of 0.01 or less counts as standing still, and BOW mode shows idle even while
        // moving.
        if (speed > 0.01 && mode() != UnderstudyMode.BOW) {
            // Only STAND_IN uses the stiff walk; NONE, READER and PERFECT use the normal walk.
            if (stage() == UnderstudyStage.STAND_IN) {
                state.setControllerSpeed(stiffWalkPlaybackSpeed(speed));
                return state.setAndContinue(WALK_STIFF);
            }
            state.setControllerSpeed(walkPlaybackSpeed(speed));
            return state.setAndContinue(WALK);
        }
        // The speed goes back to 1.0, so idle does not keep the last walk playback rate.
        state.setControllerSpeed(1.0F);
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
