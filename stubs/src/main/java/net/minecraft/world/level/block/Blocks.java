// Stand-in for Minecraft's Blocks: the vanilla blocks the mod uses, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    public static final Block AIR = register("air", new Block(of().air().noCollission().noLootTable().replaceable()));
    public static final Block STONE = register("stone", new Block(stone(1.5F)));
    public static final Block GRANITE = register("granite", new Block(stone(1.5F)));
    public static final Block POLISHED_GRANITE = register("polished_granite", new Block(stone(1.5F)));
    public static final Block DIORITE = register("diorite", new Block(stone(1.5F)));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(stone(1.5F)));
    public static final Block ANDESITE = register("andesite", new Block(stone(1.5F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(stone(1.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(stone(2.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(stone(2.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone(1.5F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(stone(1.5F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(stone(1.5F)));
    public static final Block BRICKS = register("bricks", new Block(stone(2.0F)));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(stone(1.5F)));
    public static final Block CALCITE = register("calcite", new Block(stone(0.75F)));
    public static final Block TUFF = register("tuff", new Block(stone(1.5F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(stone(2.0F)));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", new Block(stone(2.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(stone(1.5F)));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(stone(1.5F)));
    public static final Block SANDSTONE = register("sandstone", new Block(stone(0.8F)));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(stone(0.8F)));
    public static final Block COAL_ORE = register("coal_ore", new Block(stone(3.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(stone(5.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(stone(5.0F)));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(stone(0.8F)));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(stone(3.0F).sound(SoundType.DEEPSLATE)));
    /**
     * Minecraft gives polished deepslate and the deepslate brick and tile blocks hardness 3.5, not
     * the 3.0 used for them here.
     */
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(stone(3.0F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(stone(3.0F).sound(SoundType.DEEPSLATE)));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(stone(3.0F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(stone(3.0F).sound(SoundType.DEEPSLATE)));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", new Block(stone(3.0F).sound(SoundType.DEEPSLATE)));
    public static final Block NETHERRACK = register("netherrack", new Block(stone(0.4F).sound(SoundType.NETHERRACK)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5F).lightLevel(s -> 3)));
    public static final Block BEDROCK = register("bedrock", new Block(of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyDirtBlock(of().strength(0.6F).randomTicks().sound(SoundType.GRASS).mapColor(MapColor.GRASS)));
    public static final Block DIRT = register("dirt", new Block(of().strength(0.5F).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(of().strength(0.5F).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT)));
    public static final Block PODZOL = register("podzol", new SnowyDirtBlock(of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new SnowyDirtBlock(of().strength(0.6F).randomTicks().sound(SoundType.GRASS)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(of().strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * A plain Block here with no moisture property; Minecraft's farmland is a FarmBlock, which
     * dries back to dirt and can be trampled.
     */
    public static final Block FARMLAND = register("farmland", new Block(of().strength(0.6F).randomTicks().sound(SoundType.GRAVEL)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(of().strength(0.65F).sound(SoundType.GRASS)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(of().strength(0.1F).sound(SoundType.MOSS_CARPET)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(of().strength(0.5F).sound(SoundType.SOUL_SAND)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(of().strength(0.5F).sound(SoundType.SOUL_SAND)));
    /**
     * A plain Block here, so snow has no layers property; Minecraft uses SnowLayerBlock with one
     * to eight layers.
     */
    public static final Block SNOW = register("snow", new Block(of().replaceable().strength(0.1F).sound(SoundType.SNOW).noOcclusion()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(of().strength(0.25F).sound(SoundType.SNOW).noCollission()));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(of().strength(0.5F).sound(SoundType.GRASS)));
    public static final Block SAND = register("sand", new FallingBlock(of().strength(0.5F).sound(SoundType.SAND).mapColor(MapColor.SAND)));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(of().strength(0.5F).sound(SoundType.SAND).mapColor(MapColor.SAND)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(of().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood(2.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood(2.0F)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(wood(2.0F)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(wood(2.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood(2.0F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(wood(2.0F)));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(wood(2.0F)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(OAK_PLANKS)));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(SPRUCE_PLANKS)));
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs", new StairBlock(DARK_OAK_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(DARK_OAK_PLANKS)));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(COBBLESTONE.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(COBBLESTONE)));
    public static final Block MOSSY_COBBLESTONE_STAIRS = register("mossy_cobblestone_stairs", new StairBlock(MOSSY_COBBLESTONE.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(MOSSY_COBBLESTONE)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(STONE_BRICKS)));
    public static final Block MOSSY_STONE_BRICK_STAIRS = register("mossy_stone_brick_stairs", new StairBlock(MOSSY_STONE_BRICKS.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(MOSSY_STONE_BRICKS)));
    public static final Block QUARTZ_STAIRS = register("quartz_stairs", new StairBlock(QUARTZ_BLOCK.defaultBlockState(), BlockBehaviour.Properties.ofLegacyCopy(QUARTZ_BLOCK)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(OAK_PLANKS)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(SPRUCE_PLANKS)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(DARK_OAK_PLANKS)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(COBBLESTONE)));
    public static final Block MOSSY_COBBLESTONE_SLAB = register("mossy_cobblestone_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(MOSSY_COBBLESTONE)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(STONE_BRICKS)));
    public static final Block MOSSY_STONE_BRICK_SLAB = register("mossy_stone_brick_slab", new SlabBlock(BlockBehaviour.Properties.ofLegacyCopy(MOSSY_STONE_BRICKS)));
    /**
     * Plain Blocks here, without the connection properties and post shape of Minecraft's
     * FenceBlock.
     */
    public static final Block OAK_FENCE = register("oak_fence", new Block(wood(2.0F).noOcclusion()));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new Block(wood(2.0F).noOcclusion()));
    /**
     * A plain Block here; Minecraft's IronBarsBlock connects to neighbours on its four sides.
     */
    public static final Block IRON_BARS = register("iron_bars", new Block(of().strength(5.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, wood(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockSetType.SPRUCE, wood(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, of().strength(5.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new Block(glass()));
    public static final Block LIGHT_GRAY_STAINED_GLASS = register("light_gray_stained_glass", new Block(glass()));
    /**
     * Plain Blocks here; Minecraft builds panes on IronBarsBlock, with side connections and a thin
     * shape.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(glass()));
    public static final Block LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", new Block(glass()));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(plant().replaceable()));
    public static final Block FERN = register("fern", new BushBlock(plant().replaceable()));
    public static final Block DEAD_BUSH = register("dead_bush", new BushBlock(plant().replaceable()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(plant().replaceable()));
    public static final Block SUNFLOWER = register("sunflower", new DoublePlantBlock(plant()));
    public static final Block POPPY = register("poppy", new BushBlock(plant()));
    public static final Block WITHER_ROSE = register("wither_rose", new BushBlock(plant()));
    public static final Block OAK_SAPLING = register("oak_sapling", new BushBlock(plant()));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new BushBlock(plant()));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(plant()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(plant()));
    public static final Block PINK_PETALS = register("pink_petals", new BushBlock(plant()));
    public static final Block SMALL_DRIPLEAF = register("small_dripleaf", new BushBlock(plant()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new BushBlock(plant().randomTicks()));
    public static final Block WHEAT = register("wheat", new CropBlock(plant().randomTicks().sound(SoundType.CROP)));
    public static final Block CARROTS = register("carrots", new CropBlock(plant().randomTicks().sound(SoundType.CROP)));
    public static final Block POTATOES = register("potatoes", new CropBlock(plant().randomTicks().sound(SoundType.CROP)));
    public static final Block TORCHFLOWER_CROP = register("torchflower_crop", new CropBlock(plant().randomTicks().sound(SoundType.CROP)));
    public static final Block PITCHER_CROP = register("pitcher_crop", new CropBlock(plant().randomTicks().sound(SoundType.CROP)));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(plant().randomTicks().sound(SoundType.CROP)) {
        @Override
        protected IntegerProperty getAgeProperty() { return BlockStateProperties.AGE_3; }

        @Override
        public int getMaxAge() { return 3; }
    });
    /**
     * Plain BushBlocks here; Minecraft's StemBlock and AttachedStemBlock carry an age or a facing
     * and grow fruit.
     */
    public static final Block MELON_STEM = register("melon_stem", new BushBlock(plant().randomTicks()));
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new BushBlock(plant().randomTicks()));
    public static final Block MELON = register("melon", new Block(of().strength(1.0F).sound(SoundType.WOOD)));
    /**
     * A plain Block here; Minecraft's PumpkinBlock lets shears carve it.
     */
    public static final Block PUMPKIN = register("pumpkin", new Block(of().strength(1.0F).sound(SoundType.WOOD)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(plant().randomTicks()));
    public static final Block CACTUS = register("cactus", new CactusBlock(of().strength(0.4F).randomTicks().sound(SoundType.WOOL)));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(of().strength(1.0F).randomTicks().sound(SoundType.WOOD).noOcclusion()));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new BambooSaplingBlock(plant().randomTicks()));
    public static final Block KELP = register("kelp", new GrowingPlantBlock(plant()));
    public static final Block KELP_PLANT = register("kelp_plant", new GrowingPlantBlock(plant()));
    public static final Block CAVE_VINES = register("cave_vines", new GrowingPlantBlock(plant()));
    public static final Block WEEPING_VINES = register("weeping_vines", new GrowingPlantBlock(plant()));
    public static final Block VINE = register("vine", new VineBlock(plant().replaceable().randomTicks()));
    public static final Block COCOA = register("cocoa", new CocoaBlock(of().strength(0.2F, 3.0F).randomTicks().sound(SoundType.WOOD).noOcclusion()));
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(plant().randomTicks()));
    public static final Block CHORUS_FLOWER = register("chorus_flower", new ChorusFlowerBlock(of().strength(0.4F).sound(SoundType.WOOD).noOcclusion()));
    public static final Block CHORUS_PLANT = register("chorus_plant", new ChorusPlantBlock(of().strength(0.4F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * A BushBlock here; Minecraft's lily pad is a WaterlilyBlock, which may only stand on water.
     */
    public static final Block LILY_PAD = register("lily_pad", new BushBlock(of().instabreak().sound(SoundType.GRASS).noOcclusion()));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(plant().replaceable().lightLevel(s -> 7)));
    /**
     * Plain Blocks here; Minecraft's SeagrassBlock and TallSeagrassBlock only live under water.
     */
    public static final Block SEAGRASS = register("seagrass", new Block(plant().replaceable()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new Block(plant().replaceable()));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Block(of().strength(0.1F).sound(SoundType.GRASS).noOcclusion()));
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", new Block(plant()));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(of().strength(0.1F).sound(SoundType.MOSS_CARPET).noOcclusion()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(of().strength(1.5F, 3.0F).sound(SoundType.STONE).noOcclusion()));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(of().strength(0.2F).sound(SoundType.WOOD)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(of().strength(0.2F).sound(SoundType.WOOD)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(of().strength(0.2F).sound(SoundType.WOOD)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(of().strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()));
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock(of().strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()));
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock(of().strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(wood(2.5F)));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new TrappedChestBlock(wood(2.5F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(wood(2.5F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(stone(3.5F).lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0)));
    public static final Block SMOKER = register("smoker", new SmokerBlock(stone(3.5F).lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(stone(3.5F).lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0)));
    public static final Block HOPPER = register("hopper", new HopperBlock(of().strength(3.0F, 4.8F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()));
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(of().strength(0.5F).requiresCorrectToolForDrops().lightLevel(s -> 1).noOcclusion()));
    public static final Block CRAFTER = register("crafter", new CrafterBlock(stone(1.5F)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(stone(3.5F)));
    /**
     * A DispenserBlock here; Minecraft's dropper is a DropperBlock, which drops items as they are
     * instead of using dispense behaviours.
     */
    public static final Block DROPPER = register("dropper", new DispenserBlock(stone(3.5F)));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(wood(2.0F)));
    public static final Block LECTERN = register("lectern", new LecternBlock(wood(2.5F)));
    /**
     * A plain Block here, without the fill level of Minecraft's ComposterBlock.
     */
    public static final Block COMPOSTER = register("composter", new Block(wood(0.6F).noOcclusion()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(wood(2.0F).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(wood(2.0F).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new ChiseledBookShelfBlock(wood(1.5F)));
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock(stone(22.5F).lightLevel(s -> 7)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new SculkSensorBlock(of().strength(1.5F).lightLevel(s -> 1)));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new SculkShriekerBlock(of().strength(3.0F)));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, of().strength(1.5F).pushReaction(PushReaction.BLOCK)));
    public static final Block PISTON_HEAD = register("piston_head", new PistonHeadBlock(of().strength(1.5F).noLootTable().pushReaction(PushReaction.BLOCK)));
    public static final Block MOVING_PISTON = register("moving_piston", new MovingPistonBlock(of().strength(-1.0F).noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK)));
    /**
     * A plain Block here, without the rail shape property of Minecraft's RailBlock.
     */
    public static final Block RAIL = register("rail", new Block(of().noCollission().strength(0.7F).sound(SoundType.METAL)));
    public static final Block RED_BED = register("red_bed", new BedBlock(bed()));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(bed()));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(wood(1.0F).noCollission()));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(wood(1.0F).noCollission()));
    public static final Block TORCH = register("torch", new TorchBlock(torch(14)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(torch(14)));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(torch(10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(torch(10)));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new RedstoneTorchBlock(of().noCollission().instabreak().sound(SoundType.WOOD).lightLevel(s -> s.getValue(RedstoneTorchBlock.LIT) ? 7 : 0)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new RedstoneWallTorchBlock(of().noCollission().instabreak().sound(SoundType.WOOD).lightLevel(s -> s.getValue(RedstoneTorchBlock.LIT) ? 7 : 0)));
    public static final Block LIGHT = register("light", new LightBlock(of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollission().lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    public static final Block BARRIER = register("barrier", new Block(of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(of().replaceable().noCollission().noLootTable()));
    public static final Block JIGSAW = register("jigsaw", new Block(of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(of().strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * A plain Block here; Minecraft's SpawnerBlock holds a block entity that spawns mobs.
     */
    public static final Block SPAWNER = register("spawner", new Block(stone(5.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block TRIAL_SPAWNER = register("trial_spawner", new Block(stone(50.0F).noOcclusion()));
    public static final Block VAULT = register("vault", new Block(stone(50.0F).noOcclusion()));
    /**
     * A plain Block here; Minecraft's NetherPortalBlock has an axis and breaks when its frame
     * does.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(of().noCollission().strength(-1.0F).sound(SoundType.GLASS).lightLevel(s -> 11)));
    public static final Block END_PORTAL = register("end_portal", new Block(of().noCollission().strength(-1.0F, 3600000.0F).lightLevel(s -> 15)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(of().noCollission().strength(-1.0F, 3600000.0F).lightLevel(s -> 15)));
    /**
     * A plain Block here, without the age and spreading logic of Minecraft's FireBlock.
     */
    public static final Block FIRE = register("fire", new Block(of().replaceable().noCollission().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, of().replaceable().noCollission().strength(100.0F).noLootTable().liquid().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, of().replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).noLootTable().liquid()));
    /**
     * A water LiquidBlock here; Minecraft's bubble column is a BubbleColumnBlock, whose drag
     * property pulls entities down or pushes them up.
     */
    public static final Block BUBBLE_COLUMN = register("bubble_column", new LiquidBlock(Fluids.WATER, of().replaceable().noCollission().noLootTable().liquid()));
    /**
     * A plain Block here, without the water level of Minecraft's LayeredCauldronBlock.
     */
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(stone(2.0F).noOcclusion()));
    /**
     * A plain Block here; Minecraft's BellBlock has a block entity and an attachment property.
     */
    public static final Block BELL = register("bell", new Block(of().strength(5.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.METAL)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(wood(2.5F)));

    private static BlockBehaviour.Properties of() { return BlockBehaviour.Properties.of(); }

    private static BlockBehaviour.Properties stone(float strength) {
        // Every stone() block gets explosion resistance 6 here, while in Minecraft many of them
        // resist differently: sandstone, cut sandstone and quartz block 0.8, netherrack 0.4, coal
        // ore 3, the furnaces 3.5 and the ender chest 600.
        return of().strength(strength, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE).mapColor(MapColor.STONE);
    }

    /**
     * Every wood() block gets explosion resistance 3 here; in Minecraft the chest, barrel, lectern
     * and crafting table resist 2.5 and the jukebox 6.
     */
    private static BlockBehaviour.Properties wood(float strength) { return of().strength(strength, 3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD); }

    private static BlockBehaviour.Properties glass() { return of().strength(0.3F).sound(SoundType.GLASS).noOcclusion(); }

    private static BlockBehaviour.Properties plant() { return of().noCollission().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT).pushReaction(PushReaction.DESTROY); }

    private static BlockBehaviour.Properties torch(int light) {
        return of().noCollission().instabreak().sound(SoundType.WOOD).lightLevel(s -> light).pushReaction(PushReaction.DESTROY);
    }

    private static BlockBehaviour.Properties bed() { return of().strength(0.2F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY); }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
