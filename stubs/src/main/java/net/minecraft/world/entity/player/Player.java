// Stand-in for Minecraft's Player: profile, inventory and menus, abilities, food, experience, sleeping, item tossing.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    protected int sleepCounter;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Drowning, fall, fire and freeze game rules are not checked here, unlike Minecraft.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public Optional<GlobalPos> getLastDeathLocation() { return lastDeathLocation; }
    public void setLastDeathLocation(Optional<GlobalPos> pos) { lastDeathLocation = pos; }
    /** Statistics are not kept by the stand-in. */
    public void awardStat(Stat<?> stat) {}
    public void closeContainer() { containerMenu = inventoryMenu; }

    // Equipment lives in the inventory.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Tosses a stack (posting ItemTossEvent); the item entity joins the level unless the toss is cancelled. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity item = drop(stack, false, includeThrowerName);
        if (item == null) return null;
        ItemTossEvent event = NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this));
        if (event.isCanceled()) return null;
        if (!level().isClientSide()) level().addFreshEntity(event.getEntity());
        return event.getEntity();
    }
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item;
        // Throws get no random spread here, unlike Minecraft.
        if (dropAround) {
            item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        } else {
            var look = getLookAngle().scale(0.3);
            item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack, look.x, look.y + 0.1, look.z);
        }
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        return item;
    }

    // Death: the inventory goes into the drops unless keepInventory is on.
    @Override
    protected Collection<ItemStack> collectDrops() {
        // Vanishing-curse items are dropped too here; Minecraft destroys them first.
        List<ItemStack> drops = new ArrayList<>();
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return drops;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) drops.add(s);
        }
        return drops;
    }

    // Sleeping
    public int getSleepTimer() { return sleepCounter; }
    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }
    /**
     * updateLevel is ignored; Minecraft refreshes the level's sleeping-player list with it on the
     * server.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        if (isSleeping()) {
            if (sleepCounter < 100) sleepCounter++;
            if (!level().isClientSide() && level().isDay()) stopSleepInBed(false, true);
        } else if (sleepCounter > 0 && ++sleepCounter >= 110) {
            sleepCounter = 0;
        }
        // Food, item cooldowns and open-menu validity are not ticked here, unlike Minecraft.
        super.tick();
        if (!level().isClientSide() && isAlive() && !isSpectator()) {
            // Only item entities are touched here; Minecraft touches every nearby entity, such as
            // experience orbs and arrows.
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) item.playerTouch(this);
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Ender chest, score, experience seed and last death location are not saved here, unlike
        // Minecraft.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putShort("SleepTimer", (short) sleepCounter);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        // Exhaustion and the food tick timer are not saved here.
        tag.putInt("foodLevel", foodData.getFoodLevel());
        tag.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        // Minecraft keeps flying inside an abilities compound with the other abilities; here it is
        // a top-level flag.
        tag.putBoolean("flying", abilities.flying);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        sleepCounter = tag.getShort("SleepTimer");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        if (tag.contains("foodLevel")) foodData = new FoodData(tag.getInt("foodLevel"), tag.getFloat("foodSaturationLevel"));
        abilities.flying = tag.getBoolean("flying");
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW("block.minecraft.bed.no_sleep"), TOO_FAR_AWAY("block.minecraft.bed.too_far_away"),
        OBSTRUCTED("block.minecraft.bed.obstructed"), OTHER_PROBLEM, NOT_SAFE("block.minecraft.bed.not_safe");

        @Nullable private final Component message;

        BedSleepingProblem() { message = null; }
        BedSleepingProblem(String key) { message = Component.translatable(key); }

        @Nullable public Component getMessage() { return message; }
    }
}
