// Stand-in for Minecraft's ItemStack: an item, a count and its data components (the item's defaults plus changes).
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                String id = null;
                int count = 1;
                T components = null;
                for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries::iterator) {
                    String key = ops.getStringValue(e.getFirst()).result().orElse("");
                    if (key.equals("id")) id = ops.getStringValue(e.getSecond()).result().orElse(null);
                    else if (key.equals("count")) count = ops.getNumberValue(e.getSecond()).result().map(Number::intValue).orElse(1);
                    else if (key.equals("components")) components = e.getSecond();
                }
                // Accepts any count and the air item, unlike Minecraft, whose codec needs a
                // non-air item and a count from 1 to 99.
                if (id == null) return DataResult.error(() -> "Item stack without id: " + input);
                ResourceLocation rl = ResourceLocation.parse(id);
                if (!BuiltInRegistries.ITEM.containsKey(rl)) return DataResult.error(() -> "Unknown item: " + rl);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(rl), count);
                if (components != null) {
                    String error = readComponents(ops, components, stack);
                    if (error != null) return DataResult.error(() -> error);
                }
                return DataResult.success(Pair.of(stack, input));
            });
        }

        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            Map<T, T> map = new LinkedHashMap<>();
            ops.getMapValues(prefix).result().ifPresent(s -> s.forEach(p -> map.put(p.getFirst(), p.getSecond())));
            map.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            map.put(ops.createString("count"), ops.createInt(stack.count));
            Map<T, T> comps = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                if (Objects.equals(stack.item.components().get(e.getKey()), e.getValue())) continue;
                DataResult<T> value = encodeComponent(e.getKey(), e.getValue(), ops);
                // Drops a component whose value fails to encode, where Minecraft's encoding fails
                // as a whole.
                if (value.isError()) continue;
                comps.put(ops.createString(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString()), value.getOrThrow());
            }
            for (DataComponentType<?> gone : stack.item.components().keySet()) {
                if (!stack.components.containsKey(gone))
                    comps.put(ops.createString("!" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(gone)), ops.createMap(Map.of()));
            }
            if (!comps.isEmpty()) map.put(ops.createString("components"), ops.createMap(comps));
            return DataResult.success(ops.createMap(map));
        }
    };

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item == null ? Map.of() : this.item.components());
    }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeComponent(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        Codec<V> codec = type.codec();
        return codec == null ? DataResult.error(() -> "not persistent") : codec.encodeStart(ops, (V) value);
    }

    /** Reads a components map into the stack; the error text, or null. */
    @Nullable
    private static <T> String readComponents(DynamicOps<T> ops, T input, ItemStack stack) {
        var entries = ops.getMapValues(input).result();
        if (entries.isEmpty()) return "Components are not a map: " + input;
        for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries.get()::iterator) {
            String key = ops.getStringValue(e.getFirst()).result().orElse("");
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? key.substring(1) : key));
            if (type == null) return "Unknown component: " + key;
            if (removed) { stack.components.remove(type); continue; }
            if (type.codec() == null) continue;
            var value = type.codec().parse(ops, e.getSecond()).result();
            if (value.isEmpty()) return "Bad value for component " + key;
            stack.components.put(type, value.get());
        }
        return null;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(EMPTY);
    }
    public Tag save(HolderLookup.Provider registries) { return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow(); }
    public Tag save(HolderLookup.Provider registries, Tag prefix) { return CODEC.encode(this, NbtOps.INSTANCE, prefix).getOrThrow(); }

    // Item and count
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }
    /**
     * Reads the item's default, so a stack size set as a component on this stack has no effect,
     * unlike Minecraft.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * Reads the item's durability only, ignoring the stack's damage and Unbreakable components,
     * which Minecraft checks.
     */
    public boolean isDamageableItem() { return getItem().getMaxDamage() > 0; }
    /**
     * Always false, unlike Minecraft, where a damageable stack with damage above zero is damaged.
     */
    public boolean isDamaged() { return false; }
    /**
     * Returns the item's rarity, unlike Minecraft, which reads the stack's rarity component and
     * raises it when enchanted.
     */
    public Rarity getRarity() { return getItem().getRarity(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    // Copies and comparisons
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }
    public ItemStack copyAndClear() {
        ItemStack c = copy();
        setCount(0);
        return c;
    }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // Data components
    @SuppressWarnings("unchecked")
    @Nullable public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }
    @SuppressWarnings("unchecked")
    @Nullable public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    @Nullable public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, fallback)));
    }

    // Names and use
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // Falls back to the item's name, skipping the item_name component that Minecraft checks
        // after a custom name.
        return custom != null ? custom : getItem().getName(this);
    }
    /** The tooltip as the game builds it: the name line (rarity style, italic when renamed), the item's lines, then ItemTooltipEvent. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        net.minecraft.network.chat.MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().getStyleModifier());
        if (has(DataComponents.CUSTOM_NAME)) name.withStyle(net.minecraft.ChatFormatting.ITALIC);
        java.util.List<Component> lines = new java.util.ArrayList<>(java.util.List.of(name));
        // Adds only the item's own lines; Minecraft also lists enchantments, attributes, lore and,
        // in advanced mode, the id and durability.
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines));
        return lines;
    }
    public Component getDisplayName() {
        // Has no rarity color, italics or hover text, which Minecraft adds around the bracketed
        // name.
        return Component.literal("[").append(getHoverName()).append("]");
    }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    @Nullable public FoodProperties getFoodProperties(@Nullable LivingEntity entity) { return get(DataComponents.FOOD); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }
    /**
     * Skips the adventure-mode can_place_on check and item-used statistic that Minecraft applies
     * around the item's useOn.
     */
    public InteractionResult useOn(UseOnContext context) { return isEmpty() ? InteractionResult.PASS : getItem().useOn(context); }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
