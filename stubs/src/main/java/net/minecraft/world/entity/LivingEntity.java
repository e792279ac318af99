// Stand-in for Minecraft's LivingEntity: health from attributes, damage and death with NeoForge's events, effects, equipment.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * Health is a plain field in this stub; Minecraft keeps it in synched entity data so clients
     * see it.
     */
    private float health;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration, deathTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean dead;
    @Nullable private DamageSource lastDamageSource;
    @Nullable private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = DefaultAttributes.getSupplier(type).createInstances();
        health = getMaxHealth();
        yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // Attributes and health
    @Nullable public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.getValue() : attribute.getDefaultValue();
    }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0; }
    public float getScale() { return 1.0F; }

    // Damage and death
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, there is no invulnerability window after a hit and no armour,
        // enchantment or absorption reduction before health drops.
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dealt = container.getNewDamage();
        lastDamageSource = source;
        hurtTime = hurtDuration = 10;
        if (dealt > 0) setHealth(getHealth() - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
        level().broadcastDamageEvent(this, source);
        if (isDeadOrDying()) {
            SoundEvent s = getDeathSound();
            if (s != null) makeSound(s);
            die(source);
        } else {
            playHurtSound(source);
        }
        return true;
    }
    @Override public void kill() { hurt(level().damageSources().genericKill(), Float.MAX_VALUE); }
    @Nullable public DamageSource getLastDamageSource() { return lastDamageSource; }
    /** On the client: the server's damage event; its source becomes the last one. */
    public void handleDamageEvent(DamageSource source) { lastDamageSource = source; }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (!level().isClientSide()) dropAllDeathLoot(source);
    }
    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : collectDrops()) if (!s.isEmpty()) drops.add(new ItemEntity(level(), getX(), getY(), getZ(), s));
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, false)).isCanceled()) {
            for (ItemEntity e : drops) level().addFreshEntity(e);
        }
        NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, null, getExperienceReward()));
    }
    /** The stacks this entity leaves behind on death (taken out of it). */
    protected Collection<ItemStack> collectDrops() { return List.of(); }
    protected int getExperienceReward() { return 0; }
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // Effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old == null) { activeEffects.put(effect.getEffect().value(), effect); return true; }
        // No NeoForge effect events are posted and no effect-added hooks run here, unlike
        // Minecraft.
        return old.update(effect);
    }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()) != null; }
    public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    protected void tickEffects() { activeEffects.values().removeIf(e -> !e.tick()); }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    protected boolean doesEmitEquipEvent(EquipmentSlot slot) { return true; }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * updateSelf is ignored and no animation goes out to players; Minecraft also resets the swing
     * timer and broadcasts the swing from the server.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingingArm = hand; }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    // Rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    /**
     * The head snaps at once and steps is ignored; Minecraft spreads the turn over that many
     * ticks.
     */
    public void lerpHeadTo(float yaw, int steps) { yHeadRot = yaw; }
    @Override public void setOldPosAndRot() { super.setOldPosAndRot(); yBodyRotO = yBodyRot; yHeadRotO = yHeadRot; }

    // Sleeping
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isSleeping() { return sleepingPos != null; }
    public void startSleeping(BlockPos pos) {
        // Unlike Minecraft, the bed block is not marked occupied and a vehicle is not left first.
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(0, 0, 0);
    }
    /** Gets up: stands beside the bed where there is room (two free blocks over a floor), else on top of it. */
    public void stopSleeping() {
        if (sleepingPos != null) {
            net.minecraft.core.BlockPos at = sleepingPos.above();
            for (net.minecraft.core.Direction d : new net.minecraft.core.Direction[] {net.minecraft.core.Direction.NORTH,
                    net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST}) {
                net.minecraft.core.BlockPos p = sleepingPos.relative(d);
                if (level().getBlockState(p).isAir() && level().getBlockState(p.above()).isAir() && level().getBlockState(p.below()).blocksMotion()) {
                    at = p;
                    break;
                }
            }
            setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        }
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    // Movement states
    public boolean onClimbable() { return false; }
    /**
     * Fixed false here, like onClimbable above; Minecraft reads the fall-flying flag and checks
     * the block at the feet for climbing.
     */
    public boolean isFallFlying() { return false; }
    public boolean isFreezing() { return false; }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return false; }
    protected void doPush(Entity entity) { entity.push(this); }
    /**
     * Empty in this stub, so nearby entities are never pushed, unlike Minecraft.
     */
    protected void pushEntities() {}

    // Sounds: "played" sounds go out through the level.
    public void makeSound(@Nullable SoundEvent sound) {
        // Volume and pitch are fixed at 1 here; Minecraft uses the entity's sound volume and a
        // randomly varied voice pitch.
        if (sound != null) level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), 1.0F, 1.0F);
    }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    protected void playHurtSound(DamageSource source) {
        SoundEvent s = getHurtSound(source);
        if (s != null) makeSound(s);
    }
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }

    @Override
    public void tick() {
        super.tick();
        tickEffects();
        if (hurtTime > 0) hurtTime--;
        swinging = false;
        if (isDeadOrDying()) tickDeath();
    }

    /**
     * Only health is saved; Minecraft's LivingEntity also stores effects, attributes, hurt and
     * death timers and more.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    /**
     * The read health is not clamped here; Minecraft passes it through setHealth.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
