// Stand-in for Minecraft's Entity: id, UUID, position, motion, rotation, tags, synced data, attachments, save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static double viewScale = 1.0;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private boolean onGround;
    public boolean noPhysics, hasImpulse, noCulling, blocksBuilding = true;
    public float fallDistance;
    public int tickCount;
    private int remainingFireTicks;
    private boolean invulnerable, silent, noGravity, invisible, customNameVisible, shiftKeyDown, sprinting;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
    public SynchedEntityData getEntityData() { return entityData; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    /** NeoForge: an entity capability, e.g. Capabilities.ItemHandler.ENTITY_AUTOMATION. */
    @Nullable public <T, C> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, C> capability, @Nullable C context) { return capability.getCapability(this, context); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    /** A player right-clicks this entity; nothing happens unless a subclass says so. */
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    public static double getViewScale() { return viewScale; }

    // Position and motion
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 1.0E-5, getZ()); }
    @Deprecated
    public BlockPos getOnPosLegacy() { return BlockPos.containing(getX(), getY() - 0.2, getZ()); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick + getEyeHeight(), zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
    }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setPos(x, y, z);
        setYRot(yRot % 360.0F); setXRot(Math.max(-90.0F, Math.min(90.0F, xRot)));
        yRotO = getYRot(); xRotO = getXRot();
    }
    /** Client-side interpolation target; applied at once here. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    /** Moves by the vector; without noPhysics a downward move stops on top of the first block that blocks motion. */
    public void move(MoverType type, Vec3 by) {
        double y0 = getY(), ny = y0 + by.y;
        boolean landed = false;
        if (!noPhysics && by.y < 0) {
            for (int b = (int) Math.floor(y0 + 1.0E-7) - 1; b + 1 >= ny; b--) {
                if (level.getBlockState(BlockPos.containing(getX() + by.x, b, getZ() + by.z)).blocksMotion()) { ny = b + 1; landed = true; break; }
            }
        }
        setPos(getX() + by.x, ny, getZ() + by.z);
        if (landed) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        onGround = isSupported();
        checkFallDamage(ny - y0, onGround, level.getBlockState(getOnPos()), getOnPos());
    }
    /** Standing exactly on top of a block that blocks motion. */
    protected boolean isSupported() {
        double y = getY();
        return !noPhysics && y - Math.floor(y) < 1.0E-4 && level.getBlockState(BlockPos.containing(getX(), y - 1, getZ())).blocksMotion();
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.getX(), e.getY(), e.getZ()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // Rotation
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Vec2 getRotationVector() { return new Vec2(getXRot(), getYRot()); }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // Size and box
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(pose); setPos(getX(), getY(), getZ()); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityAttachments getAttachments() { return dimensions.attachments(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }

    // Tags and persistent data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // Flags
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public boolean isInvisibleTo(Player player) { return isInvisible(); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean isSpectator() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public boolean isInWater() { return !level.getFluidState(blockPosition).isEmpty() && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isInLava() { return !level.getFluidState(blockPosition).isEmpty() && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.LAVA); }
    public int getAirSupply() { return getMaxAirSupply(); }
    public int getMaxAirSupply() { return 300; }

    // Names
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return getStringUUID(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }

    // Interaction properties the game asks
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public void push(Entity entity) {}
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean canSpawnSprintParticle() { return isSprinting() && !isSpectator(); }
    public boolean isIgnoringBlockTriggers() { return false; }
    public boolean dampensVibrations() { return false; }
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }
    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }
    protected void checkInsideBlocks() {}
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) fallDistance = 0;
        else if (y < 0) fallDistance -= (float) y;
    }
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }
    protected void playStepSound(BlockPos pos, BlockState state) {}

    // Damage
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public void kill() { remove(RemovalReason.KILLED); }

    // Riding
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public void stopRiding() {
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }

    // Removal
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void unsetRemoved() { removalReason = null; }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        stopRiding();
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    // Ticking: moves by its delta movement, no physics.
    public void tick() { baseTick(); }
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (deltaMovement.lengthSqr() > 0) move(MoverType.SELF, deltaMovement);
        else onGround = isSupported();
    }

    // Saving
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    @Nullable public final String getEncodeId() {
        return type.canSerialize() ? EntityType.getKey(type).toString() : null;
    }
    public boolean save(CompoundTag tag) {
        String id = getEncodeId();
        if (id == null || !shouldBeSaved()) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) tag.put("neoforge:attachments", attachments);
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) deltaMovement = new Vec3(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rot.getFloat(0), rot.getFloat(1));
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData");
        if (tag.contains("neoforge:attachments", Tag.TAG_COMPOUND)) deserializeAttachments(registryAccess(), tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
    }
    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double d : values) list.add(DoubleTag.valueOf(d));
        return list;
    }

    // Commands run as this entity
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(), level instanceof ServerLevel sl ? sl : null,
                getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }
    protected int getPermissionLevel() { return 0; }
    public void sendSystemMessage(Component message) {}
    public boolean acceptsSuccess() { return false; }
    public boolean acceptsFailure() { return false; }
    public boolean shouldInformAdmins() { return false; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    public enum MovementEmission { NONE, SOUNDS, EVENTS, ALL }
}
