// Stand-in for Minecraft's Mob: goals, navigation, look/move controls, target, no-AI flag, persistence, equipment drops.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    @Nullable private LivingEntity target;
    private boolean noAi, persistenceRequired, canPickUpLoot;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        navigation = createNavigation(level);
    }

    /** A named name tag names the mob (the tag's own use on a mob); otherwise the mob's own interaction. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(net.minecraft.world.item.Items.NAME_TAG) || !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) return mobInteract(player, hand);
        // Unlike Minecraft, naming here does not make the mob persistent, and there is no leash
        // check before mobInteract.
        setCustomName(stack.getHoverName());
        stack.shrink(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public boolean doHurtTarget(Entity target) { return false; }

    public void setNoAi(boolean b) { noAi = b; }
    public boolean isNoAi() { return noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean b) { canPickUpLoot = b; }
    public boolean canBeLeashed() { return true; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override
    protected Collection<ItemStack> collectDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = getItemBySlot(slot);
            // Any death rolls these chances here; Minecraft drops equipment only after a recent
            // player hit or with a chance above 1, and randomly damages the dropped item.
            if (!s.isEmpty() && random.nextFloat() < dropChances.getOrDefault(slot, 0.085F)) {
                drops.add(s);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        return drops;
    }

    public void playAmbientSound() { makeSound(getAmbientSound()); }
    @Nullable protected SoundEvent getAmbientSound() { return null; }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !noAi && isAlive()) serverAiStep();
    }

    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these flags are saved; Minecraft's Mob also saves its armour and hand items, their
        // drop chances and its leash.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        noAi = tag.getBoolean("NoAI");
    }
}
