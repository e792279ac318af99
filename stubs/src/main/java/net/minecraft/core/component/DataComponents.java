// Stand-in for Minecraft's DataComponents: the vanilla item components the mod uses.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.WrittenBookContent;

public class DataComponents {
    private static final Codec<java.util.List<ItemStack>> STACKS = ItemStack.CODEC.listOf();
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    /**
     * In the game, the food, container, block-state, bundle-contents and written-book components
     * also carry a network stream codec. In this stub only the custom name has one.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b.persistent(FoodProperties.DIRECT_CODEC));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container",
            b -> b.persistent(STACKS.xmap(ItemContainerContents::new, ItemContainerContents::items)));
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", b -> b.persistent(BlockItemStateProperties.CODEC));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents",
            b -> b.persistent(STACKS.xmap(BundleContents::new, BundleContents::items)));
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", b -> b.persistent(WrittenBookContent.CODEC));

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, builder.apply(DataComponentType.builder()).build());
    }
}
