// Stand-in for Minecraft's ItemEntity: a dropped stack with pickup delay and despawn age.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000, INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setYRot(random.nextFloat() * 360.0F);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setThrower(Entity entity) { thrower = entity.getUUID(); }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setUnlimitedLifetime() { age = -32768; }

    @Override
    public void tick() {
        if (item.isEmpty()) { discard(); return; }
        // Nearby matching stacks are never merged here, unlike Minecraft.
        super.tick();
        // Dropped items come to rest at once: no physics, so motion stops after the first step.
        setDeltaMovement(0, 0, 0);
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != -32768) age++;
        if (age >= LIFETIME) discard();
    }

    /** A player touching the item picks it up (posting ItemEntityPickupEvent.Pre / Post). */
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved()) return;
        ItemEntityPickupEvent.Pre pre = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup() == TriState.FALSE) return;
        if (pre.canPickup() != TriState.TRUE && pickupDelay > 0) return;
        ItemStack before = item.copy();
        // Unlike Minecraft, there is no pickup animation, picked-up statistic or check of a target
        // player here.
        if (player.getInventory().add(item)) {
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, before));
            if (item.isEmpty()) discard();
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Health and owner are not saved here, unlike Minecraft.
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        item = tag.contains("Item") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}
