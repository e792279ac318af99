/*
 * Registers the mod's items on one item register under the miralia namespace: three document items
 * built by their own classes, each limited to a stack of one, and a plain block item for each of
 * the five blocks in ModBlocks. ModCreativeTabs lists these holders in its tab.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillItem;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookItem;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    private ModItems() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("miralia");

    /**
     * The only item here given a rarity, uncommon; the other two document items keep the default.
     */
    public static final DeferredItem<PromptBookItem> PROMPT_BOOK = ITEMS.registerItem("prompt_book",
            PromptBookItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<PlaybillItem> PLAYBILL = ITEMS.registerItem("playbill",
            PlaybillItem::new,
            new Item.Properties().stacksTo(1));

    public static final DeferredItem<ScriptPageItem> SCRIPT_PAGE = ITEMS.registerItem("script_page",
            ScriptPageItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * registerSimpleBlockItem reuses the block's id for the item, so each block item id matches
     * its block id.
     */
    public static final DeferredItem<BlockItem> GHOST_LIGHT =
            ITEMS.registerSimpleBlockItem(ModBlocks.GHOST_LIGHT);

    public static final DeferredItem<BlockItem> PALE_STONE =
            ITEMS.registerSimpleBlockItem(ModBlocks.PALE_STONE);

    public static final DeferredItem<BlockItem> WITHERED_GRASS_BLOCK =
            ITEMS.registerSimpleBlockItem(ModBlocks.WITHERED_GRASS_BLOCK);

    public static final DeferredItem<BlockItem> SCRATCHED_STONE =
            ITEMS.registerSimpleBlockItem(ModBlocks.SCRATCHED_STONE);

    public static final DeferredItem<BlockItem> SPIKE_MARK =
            ITEMS.registerSimpleBlockItem(ModBlocks.SPIKE_MARK);

    /**
     * Must be given the mod event bus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
