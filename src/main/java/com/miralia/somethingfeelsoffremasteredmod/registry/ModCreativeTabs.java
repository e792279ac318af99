/*
 * Builds the mod's single creative tab, titled through a translation key and shown with a ghost
 * light icon, and fills it from ModItems in a fixed order. Scratched stone is offered five times,
 * one stack per mark count from 1 to 5, and the playbill once per PlaybillEdition value, so adding
 * an enum constant adds a tab entry with no change here.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.block.ScratchedStoneBlock;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    private ModCreativeTabs() {}

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "miralia");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.miralia.main"))
                    .icon(() -> new ItemStack(ModItems.GHOST_LIGHT.get()))
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in the order accept is called.
                        output.accept(ModItems.GHOST_LIGHT.get());
                        output.accept(ModItems.SPIKE_MARK.get());
                        output.accept(ModItems.PALE_STONE.get());
                        output.accept(ModItems.WITHERED_GRASS_BLOCK.get());
                        // one scratched stone per mark count
                        for (int i = 1; i <= 5; i++) {
                            ItemStack stack = new ItemStack(ModItems.SCRATCHED_STONE.get());
                            // Stack 1 carries no block state component and so places the block's
                            // default state; for i = 3 the stack stores marks=3, which the block
                            // item applies to the block when it is placed.
                            if (i > 1) stack.set(DataComponents.BLOCK_STATE,
                                    BlockItemStateProperties.EMPTY.with(ScratchedStoneBlock.MARKS, i));
                            output.accept(stack);
                        }
                        // The prompt book is listed as a bare stack, with no document component
                        // set here.
                        output.accept(ModItems.PROMPT_BOOK.get());
                        // one playbill per edition
                        for (PlaybillEdition ed : PlaybillEdition.values()) {
                            // PlaybillItem.create builds the stack for that edition; editions
                            // appear in enum declaration order.
                            output.accept(PlaybillItem.create(ModItems.PLAYBILL.get(), ed));
                        }
                        output.accept(ModItems.SCRIPT_PAGE.get());
                    })
                    .build());

    public static void register(IEventBus modBus) {
        CREATIVE_MODE_TABS.register(modBus);
    }
}
