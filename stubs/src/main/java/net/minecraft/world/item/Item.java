// Stand-in for Minecraft's Item: an item kind with stack size, rarity, default data components and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbility;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize, maxDamage;
    private final Rarity rarity;
    private final Map<DataComponentType<?>, Object> components;
    @Nullable private String descriptionId;

    /**
     * Accepts durability together with a stack size above one, where Minecraft throws an
     * IllegalStateException.
     */
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.components = Map.copyOf(properties.components);
    }

    /** The item placing this block, or AIR. */
    public static Item byBlock(Block block) {
        Objects.requireNonNull(Items.AIR);
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override public Item asItem() { return this; }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public Map<DataComponentType<?>, Object> components() { return components; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public Rarity getRarity() { return rarity; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    /**
     * Always passes, unlike Minecraft, which starts eating food the player can eat and fails when
     * they cannot.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        return InteractionResultHolder.pass(stack);
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override
    public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        /**
         * Stack size, durability and rarity are plain fields here, not data components as in
         * Minecraft, so they are not among a new stack's default components.
         */
        int maxStackSize = 64, maxDamage;
        Rarity rarity = Rarity.COMMON;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    /** What a tooltip is built against. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable HolderLookup.Provider registries();

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : level::registryAccess;
        }
    }
}
