// Stand-in for Minecraft's Items: the vanilla items the mod names, registered as minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item TORCH = registerBlock(Blocks.TORCH);
    public static final Item STONE_BRICKS = registerBlock(Blocks.STONE_BRICKS);
    public static final Item CRACKED_STONE_BRICKS = registerBlock(Blocks.CRACKED_STONE_BRICKS);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item GLASS = registerBlock(Blocks.GLASS);
    public static final Item GLASS_PANE = registerBlock(Blocks.GLASS_PANE);
    public static final Item RED_BED = registerBlock(Blocks.RED_BED);
    /**
     * The bell is a plain item here rather than the bell block's item, so, unlike the game's, it
     * cannot be placed.
     */
    public static final Item BELL = register("bell", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Shield, bow, both swords and the iron pickaxe are plain items with durability only; they
     * lack the game's blocking, shooting, attack damage and mining behaviour.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432).rarity(Rarity.UNCOMMON)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(new Item.Properties().durability(32)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(new Item.Properties().durability(250)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(new Item.Properties().durability(250)));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties().stacksTo(1)));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1)));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, new Item.Properties().stacksTo(1)));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, new Item.Properties().stacksTo(1)));
    /**
     * A plain item here, so unlike the game's bundle it cannot take other stacks in.
     */
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties(5, 0.6F, false))));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    /**
     * A plain item here; the game's painting item places a painting entity, and this one does not.
     */
    public static final Item PAINTING = register("painting", new Item(new Item.Properties()));
    public static final Item ARMOR_STAND = register("armor_stand", new ArmorStandItem(new Item.Properties().stacksTo(16)));
    public static final Item WRITTEN_BOOK = register("written_book", new WrittenBookItem(new Item.Properties().stacksTo(16)));

    private static Item registerBlock(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
