package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Plants;
import com.miralia.somethingfeelsoffremasteredmod.finale.StageDirections;
import com.miralia.somethingfeelsoffremasteredmod.net.LedgerEchoPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that plants are kept apart from building blocks: the raw Palette still ranks
 * crops, while {@code topBuilding}, the stage directions and the ledger echo only ever
 * name building blocks. A ledger of crops alone yields no building block at all.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class PaletteGameTests {

    /**
     * With class-name prefixing turned off, tests in this class use the structure template named
     * "empty" exactly as written.
     */
    private static final String EMPTY = "empty";

    /*
        Blocks that must be treated as plants.
     */
    private static final Block[] PLANTS = {
            Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS,
            Blocks.TORCHFLOWER_CROP, Blocks.PITCHER_CROP,
            Blocks.OAK_SAPLING, Blocks.CHERRY_SAPLING,
            Blocks.POPPY, Blocks.SUNFLOWER,
            Blocks.MELON_STEM, Blocks.ATTACHED_PUMPKIN_STEM,
            Blocks.SUGAR_CANE, Blocks.BAMBOO, Blocks.BAMBOO_SAPLING,
            Blocks.VINE, Blocks.KELP, Blocks.KELP_PLANT,
            Blocks.SWEET_BERRY_BUSH, Blocks.CAVE_VINES,
            Blocks.COCOA, Blocks.NETHER_WART,
            Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN,
            Blocks.LILY_PAD, Blocks.CACTUS,
            Blocks.RED_MUSHROOM, Blocks.WEEPING_VINES, Blocks.CHORUS_FLOWER,
            Blocks.GLOW_LICHEN, Blocks.PINK_PETALS
    };

    /*
        Building blocks that must not be treated as plants.
     */
    private static final Block[] BUILDING = {
            Blocks.OAK_PLANKS, Blocks.COBBLESTONE, Blocks.STONE_BRICKS,
            Blocks.HAY_BLOCK, Blocks.PUMPKIN, Blocks.MELON,
            Blocks.OAK_LEAVES, Blocks.CHERRY_LEAVES, Blocks.FLOWERING_AZALEA_LEAVES,
            Blocks.MOSS_BLOCK, Blocks.GLASS, Blocks.TORCH,
            Blocks.OAK_DOOR, Blocks.FARMLAND
    };

    @GameTest(template = EMPTY)
    public static void plantsNotFavourite(GameTestHelper helper) {
        // Mismatches are collected, not failed at once, so one run reports every wrong
        // classification and ranking together.
        List<String> problems = new ArrayList<>();

        /*
            One: the classification itself. Every plant on the list is a plant, every
            building block is not, and an unknown block id is not a plant.
         */
        for (Block block : PLANTS) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!Plants.isPlant(id)) {
                problems.add(id + " is not treated as a plant");
            }
        }
        for (Block block : BUILDING) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (Plants.isPlant(id)) {
                problems.add(id + " is treated as a plant");
            }
        }
        // An id that is not in the block registry must also count as a non-plant.
        if (Plants.isPlant(ResourceLocation.fromNamespaceAndPath("nomod", "no_such_block"))) {
            problems.add("an unknown block id is treated as a plant");
        }

        /*
            Two: a field of crops and a stack of planks: the raw Palette keeps
            its crops, the stage names the planks.
         */
        Ledger ledger = new Ledger();
        // Every plant count (300 down to 45) is above the planks' 40, so the raw Palette ranks
        // wheat first. Finding planks means skipping nine plant entries.
        place(ledger, Blocks.WHEAT, 300);
        place(ledger, Blocks.CARROTS, 120);
        place(ledger, Blocks.OAK_SAPLING, 90);
        place(ledger, Blocks.SUGAR_CANE, 80);
        place(ledger, Blocks.POPPY, 70);
        place(ledger, Blocks.MELON_STEM, 60);
        place(ledger, Blocks.BAMBOO, 55);
        place(ledger, Blocks.KELP, 50);
        place(ledger, Blocks.SHORT_GRASS, 45);
        place(ledger, Blocks.OAK_PLANKS, 40);
        place(ledger, Blocks.COBBLESTONE, 12);

        ResourceLocation wheat = BuiltInRegistries.BLOCK.getKey(Blocks.WHEAT);
        ResourceLocation planks = BuiltInRegistries.BLOCK.getKey(Blocks.OAK_PLANKS);
        ResourceLocation cobble = BuiltInRegistries.BLOCK.getKey(Blocks.COBBLESTONE);

        List<ResourceLocation> raw = ledger.works().topPalette(1);
        if (raw.isEmpty() || !raw.get(0).equals(wheat)) {
            problems.add("the raw Palette lost the crops: " + raw);
        }
        // Five are asked for, but only two building blocks were placed. The exact result must be
        // those two, by count: planks (40) before cobblestone (12).
        List<ResourceLocation> building = ledger.works().topBuilding(5);
        if (!building.equals(List.of(planks, cobble))) {
            problems.add("topBuilding should be [planks, cobblestone], was " + building);
        }

        Optional<ResourceLocation> stage = StageDirections.topBlock(ledger);
        if (!stage.equals(Optional.of(planks))) {
            problems.add("stage directions' block should be planks, was " + stage);
        }
        // The echo must pick the same block as topBuilding and the stage directions, not the
        // overall top entry, which is wheat.
        ResourceLocation echo = LedgerEchoPayload.of(ledger, Optional.empty()).mostPlacedBlock();
        if (!echo.equals(planks)) {
            problems.add("the echo's most-placed block should be planks, was " + echo);
        }

        /*
            Three: a world of crops and nothing else. No building blocks, and the
            echo falls back to its empty block.
         */
        Ledger field = new Ledger();
        place(field, Blocks.WHEAT, 200);
        place(field, Blocks.BEETROOTS, 50);
        // With only plants placed, an empty result is the only passing outcome. The call is
        // repeated in the message only when this check fails.
        if (!field.works().topBuilding(3).isEmpty()) {
            problems.add("a Palette of crops still has a building block: "
                    + field.works().topBuilding(3));
        }
        // NONE is the echo's fallback when no building block exists. Returning a crop here counts
        // as a failure.
        if (!LedgerEchoPayload.of(field, Optional.empty()).mostPlacedBlock().equals(LedgerEchoPayload.NONE)) {
            problems.add("the echo names a crop as the most-placed block");
        }

        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems));
        }
    }

    /**
     * Each call records one placement, so times sets the block's count in the ledger directly.
     */
    private static void place(Ledger ledger, Block block, int times) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        for (int i = 0; i < times; i++) {
            ledger.works().countPlaced(id);
        }
    }
}
