/*
 * Keeps an effigy's draped block id, pose and optional owner in synched entity data so clients see
 * them, and writes the same three values under the "block", "pose" and "owner" save keys. GeckoLib
 * reads the pose on each pose-controller pass to pick a held clip from a table built once in the
 * static block, while turnToAudience fires a one-off clip on the action controller. A player's hit
 * removes the effigy, and shouldBeSaved keeps transient ones out of saves. isWearable is a
 * separate static check; setBlockId stores any id without calling it.
 */
package com.miralia.somethingfeelsoffremasteredmod.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A posed figure draped in a block material, with an optional owner.
 * {@link #isTransient()} decides persistence: a transient effigy is never
 * saved. The pose slot holds an {@link EffigyPose}; the action slot can play
 * an audience-turn on demand.
 */
public class EffigyEntity extends Entity implements GeoEntity {

    /**
     * Controller names must match those registered in registerControllers, since triggerAnim finds
     * the slot by this string.
     */
    public static final String CONTROLLER_POSE = "pose";
    public static final String CONTROLLER_ACTION = "action";
    /**
     * @deprecated Same slot as {@link #CONTROLLER_ACTION}; use that instead.
     */
    @Deprecated
    public static final String CONTROLLER_TURN = "action";

    /**
     * Trigger key registered on the action controller and passed by turnToAudience; both must use
     * the same string.
     */
    public static final String ACTION_AUDIENCE_TURN = "audience_turn";

    // One pose animation per silhouette; filled from EffigyPose.
    private static final Map<EffigyPose, RawAnimation> POSES =
            new EnumMap<>(EffigyPose.class);

    /**
     * Plays once and holds its last frame, so the effigy stays turned after the clip ends.
     */
    private static final RawAnimation AUDIENCE_TURN =
            RawAnimation.begin().thenPlayAndHold("animation.effigy.audience_turn");

    /**
     * Block id kept in string form; blockId parses it back and setBlockId writes it.
     */
    private static final EntityDataAccessor<String> BLOCK_ID =
            SynchedEntityData.defineId(EffigyEntity.class, EntityDataSerializers.STRING);
    /**
     * Pose travels as a byte ordinal and is always read back through EffigyPose.byOrdinal, which
     * clamps out-of-range values.
     */
    private static final EntityDataAccessor<Byte> POSE =
            SynchedEntityData.defineId(EffigyEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(EffigyEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    static {
        // One entry per enum constant, so POSES.get has a clip for every pose byOrdinal can
        // return.
        for (EffigyPose pose : EffigyPose.values()) {
            POSES.put(pose, RawAnimation.begin().thenPlayAndHold(pose.animation()));
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Transient effigies are never saved. */
    private boolean transientEffigy;

    public EffigyEntity(EntityType<? extends EffigyEntity> type, Level level) {
        super(type, level);
        // Without this the effigy would fall from where it was placed.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are no block, STAND and no owner; readAdditionalSaveData overwrites them on
        // load.
        builder.define(BLOCK_ID, "");
        builder.define(POSE, (byte) EffigyPose.STAND.ordinal());
        builder.define(OWNER, Optional.empty());
    }

    /** The block material draped on the effigy, or null if undraped. */
    public @Nullable ResourceLocation blockId() {
        String id = entityData.get(BLOCK_ID);
        // tryParse gives null for a malformed id, so callers get null both when undraped and when
        // the stored id cannot be parsed.
        return id.isEmpty() ? null : ResourceLocation.tryParse(id);
    }

    /**
     * Whether {@code id} names a block that can be worn: a plain model-rendered
     * block without a block entity and with a full-cube collision shape.
     */
    public static boolean isWearable(@Nullable ResourceLocation id) {
        if (id == null) return false;
        // An id not in the block registry yields an empty Optional and so returns false.
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isEmpty()) return false;
        BlockState state = block.get().defaultBlockState();
        // The collision shape is taken in an empty world at the origin, so only the default
        // state's own shape is tested.
        return state.getRenderShape() == RenderShape.MODEL
                && !state.hasBlockEntity()
                && Block.isShapeFullBlock(
                        state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
    }

    public void setBlockId(@Nullable ResourceLocation id) {
        // Null is stored as the empty string, which blockId reads back as null.
        entityData.set(BLOCK_ID, id == null ? "" : id.toString());
    }

    public EffigyPose effigyPose() {
        // Example: a stored byte of 9 clamps to index 5, FACING_AWAY; a negative byte clamps to 0,
        // STAND.
        return EffigyPose.byOrdinal(entityData.get(POSE));
    }

    public void setEffigyPose(EffigyPose pose) {
        entityData.set(POSE, (byte) pose.ordinal());
    }

    public Optional<UUID> owner() {
        return entityData.get(OWNER);
    }

    public void setOwner(@Nullable UUID owner) {
        // Null clears the owner, and addAdditionalSaveData then writes no owner key.
        entityData.set(OWNER, Optional.ofNullable(owner));
    }

    public boolean isTransient() {
        return transientEffigy;
    }

    public void setTransient(boolean transientEffigy) {
        // Plain field, neither synched nor saved; it only changes what shouldBeSaved returns on
        // this side.
        this.transientEffigy = transientEffigy;
    }

    /** Plays the audience-turn on the action slot. */
    public void turnToAudience() {
        triggerAnim(CONTROLLER_ACTION, ACTION_AUDIENCE_TURN);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // A player's hit breaks the effigy at once, with a wood-break sound.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isInvulnerableTo(source)) return false;
        // Only a server-side hit whose source entity is a player counts, and any amount breaks it;
        // every other source returns false and leaves it standing.
        if (level() instanceof ServerLevel && source.getEntity() instanceof Player) {
            // Played one block above the feet with pitch 0.8; the null player argument means the
            // attacker hears it too.
            level().playSound(null, getX(), getY() + 1.0D, getZ(),
                    SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F);
            discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        // Not pushable or solid to collisions, yet isPickable still lets players target and hit
        // it.
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Transient effigies are not written to disk.
        return !transientEffigy && super.shouldBeSaved();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as defaults: an empty block string, pose byte 0 (STAND), and no owner.
        entityData.set(BLOCK_ID, tag.getString("block"));
        // Round-tripping through byOrdinal clamps a bad saved pose byte to a valid pose.
        entityData.set(POSE, (byte) EffigyPose.byOrdinal(tag.getByte("pose")).ordinal());
        entityData.set(OWNER, tag.hasUUID("owner") ? Optional.of(tag.getUUID("owner")) : Optional.empty());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("block", entityData.get(BLOCK_ID));
        tag.putByte("pose", entityData.get(POSE));
        // The owner key is written only when present, matching the hasUUID check on load.
        owner().ifPresent(uuid -> tag.putUUID("owner", uuid));
    }

    /**
     * The pose controller has zero transition ticks and re-reads effigyPose on each pass, so a
     * pose change shows at once; the action controller returns STOP until its trigger fires.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Pose playhead: the effigy holds its silhouette.
        controllers.add(new AnimationController<>(this, CONTROLLER_POSE, 0,
                state -> state.setAndContinue(POSES.get(effigyPose()))));
        // Action slot: idle until the audience-turn is triggered, which then holds.
        controllers.add(new AnimationController<>(this, CONTROLLER_ACTION, 0,
                state -> PlayState.STOP)
                .triggerableAnim(ACTION_AUDIENCE_TURN, AUDIENCE_TURN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
