package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayChunkData;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayRules;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.NaturalTerrain;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringEngine;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for The Withering, run inside a real world: the budget and the chunk counters are server
 * state, and the revert reads the ledger and the decay attachment.
 *
 * <p>The grass field is built {@link #FIELD_Y} blocks above the {@code empty} template's origin.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class WitheringGameTests {

    private static final String EMPTY = "empty";

    /** A decay source that counts as present at every position and radius. */
    private static final DecayRules.Sources EVERYWHERE = (pos, radius) -> true;

    /**
     * Each tick of decay stays within the Withering channel's remainder and its per-tick allowance,
     * the channel never goes negative, the chunk counters keep up with the edits, and a revert
     * restores the field.
     */
    @GameTest(template = EMPTY, batch = "sfo_withering_budget", skyAccess = true, timeoutTicks = 100)
    public static void witheringBudget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        List<String> problems = new ArrayList<>();

        grassLayer(helper);
        BoundingBox box = box(helper);
        // A fixed seed makes the decay choices the same on every run.
        RandomSource rng = RandomSource.create(1234L);

        // Read once before the ticks and used as the ceiling for every single tick.
        int allowance = BlockEditBudget.allowance(BlockEditBudget.Channel.WITHERING, server);
        WitheringEngine.Options options = new WitheringEngine.Options(
                DescentPhase.REHEARSAL.id(), 3, false, false, false, false, true);

        List<LevelChunk> chunks = chunks(helper);
        int before = counters(chunks);

        // A one-element array because the tick lambdas cannot assign a captured local; it carries
        // the edit count from ticks 1 to 20 to the final check.
        int[] totalEdits = {0};
        for (int tick = 1; tick <= 20; tick++) {
            // Each tick reads the channel's remainder before decaying, so the checks below compare
            // that tick's edits with what was left when it began.
            helper.runAtTickTime(tick, () -> {
                int remaining = BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING);
                int made = WitheringEngine.decayBox(level, box, options, DecayRules.Sources.NONE,
                        600, rng);
                check(problems, made <= remaining, "made " + made + " edits with " + remaining + " left in the channel");
                check(problems, made <= allowance, "made " + made + " edits in one tick, allowance " + allowance);
                check(problems, BlockEditBudget.remaining(BlockEditBudget.Channel.WITHERING) >= 0, "the channel went negative");
                totalEdits[0] += made;
            });
        }

        // Runs three ticks after the last decay tick, well inside the 100-tick timeout.
        helper.runAtTickTime(23L, () -> {
            // With any allowance at all, twenty ticks over a grass field must make some edit.
            if (allowance > 0) {
                check(problems, totalEdits[0] > 0, "no decay at all in 20 ticks");
            }
            // Decay stays inside the ring, and stages 1 to 3 leave only grass or dirt-like ground.
            checkRing(helper, problems);
            for (BlockPos rel : inner()) {
                BlockState state = level.getBlockState(at(helper, rel));
                check(problems, state.is(Blocks.GRASS_BLOCK) || DecayRules.isDirtLike(state),
                        rel + " became " + state + " (not a stage 1 to 3 ground block)");
            }

            int after = counters(chunks);
            // Needs at least one count per edit, so a chunk that counts more than the edits made
            // still passes.
            check(problems, after - before >= totalEdits[0],
                    "the decay counter moved " + (after - before) + " for " + totalEdits[0] + " edits");

            // Restore the field and clear the slab.
            chunks.forEach(chunk -> WitheringEngine.revertChunk(level, chunk, false));
            for (BlockPos rel : inner()) {
                check(problems, level.getBlockState(at(helper, rel)).is(Blocks.GRASS_BLOCK), rel + " was not restored by the revert");
            }
            clearField(helper);
            finish(helper, problems);
        });
    }

    /**
     * Only natural terrain qualifies for decay: not a player-placed block, not grass on a plank
     * floor, not a floating block, not ground near a chest. The ring around the field never changes,
     * and a chunk at its phase cap takes no more edits.
     */
    @GameTest(template = EMPTY, batch = "sfo_withering_terrain", skyAccess = true, timeoutTicks = 100)
    public static void witheringNaturalTerrain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();

        grassLayer(helper);
        BoundingBox box = box(helper);
        RandomSource rng = RandomSource.create(99L);
        WitheringEngine.Options stageFour = WitheringEngine.Options.command(4);

        BlockPos centre = at(helper, new BlockPos(2, 1, 2));
        List<LevelChunk> chunks = chunks(helper);

        // The centre of the grass field qualifies.
        check(problems, NaturalTerrain.qualifies(level, centre), "the centre of a grass field does not qualify");

        // The edge of the field does not.
        check(problems, !NaturalTerrain.qualifies(level, at(helper, new BlockPos(0, 1, 2))),
                "a block at the edge of the slab qualifies");

        // Grass above planks is a floor, not a field.
        BlockPos floor = centre.below();
        level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        check(problems, !NaturalTerrain.qualifies(level, centre), "grass on a plank floor qualifies (a roof)");
        // Puts stone back so the field is natural ground again for the steps that follow.
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);

        // A player-placed block is never planned for decay.
        PlacedBlocks.mark(level, centre);
        check(problems, DecayRules.planAt(level, centre, level.getBlockState(centre), 4, rng,
                        EVERYWHERE, true).isEmpty(),
                "a player-placed block was planned");
        // Clears the mark so the centre can decay later in this test.
        PlacedBlocks.clear(level, centre);

        // A floating grass block does not qualify, and the column beneath it is roofed.
        BlockPos roof = at(helper, new BlockPos(2, 3, 2));
        level.setBlock(roof, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        check(problems, !NaturalTerrain.qualifies(level, roof), "a floating grass block qualifies");
        // The column at the roof's x and z includes the centre grass, which lies under the
        // floating block.
        check(problems, DecayRules.planColumn(level, roof.getX(), roof.getZ(), 4, rng, EVERYWHERE).isEmpty(),
                "a column under a roof was planned");
        // Removes the floating block so the centre column is open again.
        level.setBlock(roof, Blocks.AIR.defaultBlockState(), 3);

        // A chest nearby guards the field.
        BlockPos chest = at(helper, new BlockPos(4, 2, 4));
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        check(problems, !NaturalTerrain.qualifies(level, centre), "a block within 6 of a chest qualifies");
        // Sources are present everywhere here, so a zero count can come only from the chest guard.
        // The chest at (4,2,4) is 2, 1 and 2 blocks from the centre.
        int near = WitheringEngine.decayBox(level, box, WitheringEngine.Options.command(4), EVERYWHERE, 1500, rng);
        check(problems, near == 0, near + " edits next to a chest");
        // Removes the chest so the stage 1 step below is not guarded.
        level.setBlock(chest, Blocks.AIR.defaultBlockState(), 3);

        // Stage 1 decays the field, with a flower standing on it.
        BlockPos flower = at(helper, new BlockPos(2, 2, 2));
        level.setBlock(flower, Blocks.POPPY.defaultBlockState(), 3);
        WitheringEngine.Options stageOne = WitheringEngine.Options.command(1);
        int made = WitheringEngine.decayBox(level, box, stageOne, DecayRules.Sources.NONE, 1500, rng);
        check(problems, made > 0, "stage 1 made no change on a grass field");
        // Stage 1 leaves only vanilla blocks.
        for (int dy = 1; dy <= 2; dy++) {
            for (int dx = 0; dx <= 4; dx++) {
                for (int dz = 0; dz <= 4; dz++) {
                    BlockState state = level.getBlockState(at(helper, new BlockPos(dx, dy, dz)));
                    check(problems, BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft"),
                            "stage 1 placed a mod block: " + state);
                }
            }
        }
        checkRing(helper, problems);

        // Stage 4 next to a source still changes the field, and the ring stays.
        int corroborated = WitheringEngine.decayBox(level, box, stageFour, EVERYWHERE, 3000, rng);
        check(problems, corroborated > 0, "stage 4 next to a source made no change");
        checkRing(helper, problems);

        // A revert restores the grass and the flower.
        chunks.forEach(chunk -> WitheringEngine.revertChunk(level, chunk, false));
        for (BlockPos rel : inner()) {
            check(problems, level.getBlockState(at(helper, rel)).is(Blocks.GRASS_BLOCK), rel + " was not restored");
        }
        // The poppy was removed or changed by decay, so this shows the revert also covers what
        // stood on the ground.
        check(problems, level.getBlockState(flower).is(Blocks.POPPY), "the flower was not restored");

        // A chunk already at its phase cap accepts no more edits.
        for (LevelChunk chunk : chunks) {
            // Pads each chunk's counter up to the phase 1 cap with records at the chunk's corner,
            // so the decay pass below starts with no room left.
            DecayChunkData data = chunk.getData(ModAttachments.DECAY);
            data.clear();
            for (int i = 0; i < DecayChunkData.phaseCap(1); i++) {
                data.recordChange(chunk.getPos().getWorldPosition(), Blocks.AIR.defaultBlockState(), false);
            }
        }
        WitheringEngine.Options capped = new WitheringEngine.Options(1, 1, false, true, false, false, false);
        int cappedEdits = WitheringEngine.decayBox(level, box, capped, DecayRules.Sources.NONE, 1500, rng);
        check(problems, cappedEdits == 0, cappedEdits + " edits in a chunk at its phase cap");
        for (LevelChunk chunk : chunks) {
            // Drops the padding records so they stay neither in the chunk's data nor in what a
            // later revert reads; setUnsaved marks the chunk so the cleared data is saved.
            chunk.getData(ModAttachments.DECAY).clear();
            chunk.setUnsaved(true);
        }

        clearField(helper);
        finish(helper, problems);
    }

    /**
     * A revert restores decayed blocks but leaves alone what a player dug out or built since, and
     * the rule for which state pairs count as decay products holds.
     */
    @GameTest(template = EMPTY, batch = "sfo_withering_revert", skyAccess = true, timeoutTicks = 100)
    public static void witheringRevertAndLawTwo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();

        grassLayer(helper);
        BoundingBox box = box(helper);
        RandomSource rng = RandomSource.create(7L);

        List<LevelChunk> chunks = chunks(helper);

        // Stage 3 without mod blocks leaves only vanilla blocks.
        WitheringEngine.Options unconfirmed = WitheringEngine.Options.command(3).withModBlocks(false);
        int made = WitheringEngine.decayBox(level, box, unconfirmed, DecayRules.Sources.NONE, 3000, rng);
        check(problems, made > 0, "stage 3 without mod blocks made no change");
        for (BlockPos rel : inner()) {
            BlockState state = level.getBlockState(at(helper, rel));
            check(problems, BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft"),
                    "a mod block before the Confirmation: " + state);
        }
        checkRing(helper, problems);

        // A player digs out one decayed block and builds on another, marked as placed.
        BlockPos dug = null;
        BlockPos built = null;
        for (BlockPos rel : inner()) {
            BlockPos abs = at(helper, rel);
            // Anything but grass in the inner 3x3 was changed by decay.
            if (!level.getBlockState(abs).is(Blocks.GRASS_BLOCK)) {
                if (dug == null) {
                    dug = abs;
                } else if (built == null) {
                    built = abs;
                    // Stops once a hole and a build site are both chosen.
                    break;
                }
            }
        }
        check(problems, dug != null && built != null, "fewer than two inner blocks decayed");
        // Guarded so the pairing check below still runs when too few blocks decayed.
        if (dug != null && built != null) {
            level.setBlock(dug, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(built, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            // The mark is what tells the revert this block is the player's.
            PlacedBlocks.mark(level, built);

            // The revert must leave the player's hole and block standing.
            chunks.forEach(chunk -> WitheringEngine.revertChunk(level, chunk, false));
            check(problems, level.getBlockState(dug).isAir(), "a revert filled a hole a player dug: " + level.getBlockState(dug));
            check(problems, level.getBlockState(built).is(Blocks.OAK_PLANKS), "a revert replaced a player's block");

            // The rest of the inner field is back to grass.
            PlacedBlocks.clear(level, built);
            for (BlockPos rel : inner()) {
                BlockPos abs = at(helper, rel);
                if (abs.equals(dug) || abs.equals(built)) continue;
                check(problems, level.getBlockState(abs).is(Blocks.GRASS_BLOCK), rel + " was not restored");
            }
        }

        // Which pairs of original and current state count as the Withering's own work.
        check(problems, DecayRules.isProduct(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState())
                        && DecayRules.isProduct(Blocks.POPPY.defaultBlockState(), Blocks.AIR.defaultBlockState())
                        && !DecayRules.isProduct(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.AIR.defaultBlockState())
                        && !DecayRules.isProduct(Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState()),
                "the revert pairing rule is wrong");

        for (LevelChunk chunk : chunks) {
            chunk.getData(ModAttachments.DECAY).clear();
            chunk.setUnsaved(true);
        }
        clearField(helper);
        finish(helper, problems);
    }

    /**
     * The saved data survives a round trip through NBT, and the decay commands run through the
     * dispatcher without throwing.
     */
    @GameTest(template = EMPTY, batch = "sfo_withering_cmd", skyAccess = true, timeoutTicks = 120)
    public static void witheringCommandsAndData(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        List<String> problems = new ArrayList<>();

        grassLayer(helper);

        // The saved data first, through a save and a load.
        WitheringSavedData data = new WitheringSavedData();
        // A name-based UUID from fixed bytes, so every run uses the same player id.
        UUID player = UUID.nameUUIDFromBytes("sfo-withering".getBytes());
        long scar = WitheringSavedData.scarKey(Level.OVERWORLD, new BlockPos(10, 40, 10), player, 3L);
        // Twelve spreads on one key should load back as one record with a spread of 12.
        for (int i = 0; i < 12; i++) data.addScarSpread(scar);
        data.addSite(42L, new WitheringSavedData.Site(Level.OVERWORLD, new BlockPos(-5, 64, 7), player, 4L, 2, false, 3));
        data.addStone(GlobalPos.of(Level.OVERWORLD, new BlockPos(1, 2, 3)));
        data.putHearth(player, GlobalPos.of(Level.OVERWORLD, new BlockPos(100, 70, -20)));

        // Saves into a fresh tag and loads from that same tag, so only what save writes can come
        // back.
        CompoundTag saved = data.save(new CompoundTag(), server.registryAccess());
        WitheringSavedData back = WitheringSavedData.load(saved, server.registryAccess());
        check(problems, back.scarRecords() == 1 && back.scarSpread(scar) == 12,
                "a scar's spread did not survive the round trip");
        check(problems, back.sites().size() == 1 && back.sites().get(0).marks() == 2 && back.seen(42L)
                        && back.sites().get(0).tries() == 3,
                "a death site did not survive the round trip");
        check(problems, back.stones().size() == 1 && back.hearths().containsKey(player), "stones or Hearths were lost");

        // Then the commands, through the server's dispatcher.
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        Vec3 standing = Vec3.atCenterOf(at(helper, new BlockPos(2, 2, 2)));
        // Permission level 4 lets the commands pass any op check. Suppressed output keeps their
        // feedback out of chat. The source stands in the air above the field's centre.
        CommandSourceStack source = server.createCommandSourceStack().withLevel(level).withPosition(standing)
                .withPermission(4).withSuppressedOutput();

        run(dispatcher, "sfo decay status", source, problems);
        run(dispatcher, "sfo decay run 0 4", source, problems);

        // Revert what the run did, then check the ring and clear up.
        helper.runAtTickTime(40L, () -> {
            run(dispatcher, "sfo decay revert 0", source, problems);
            run(dispatcher, "sfo decay status", source, problems);
            checkRing(helper, problems);
            clearField(helper);
            finish(helper, problems);
        });
    }

    private static void run(CommandDispatcher<CommandSourceStack> dispatcher, String command,
                            CommandSourceStack source, List<String> problems) {
        try {
            dispatcher.execute(command, source);
        } catch (Throwable thrown) {
            problems.add("/" + command + ": " + thrown);
            MiraLia.LOGGER.error("[SFO gametest] /{} failed", command, thrown);
        }
    }

    // ----------------------------------------------------------------------------- helpers ---

    /** Template coordinates to absolute, raised by {@link #FIELD_Y}. */
    private static BlockPos at(GameTestHelper helper, BlockPos rel) {
        // Everything is lifted FIELD_Y blocks above the template; for example (2,1,2) lands 13
        // blocks above the template's origin row.
        return helper.absolutePos(rel.above(FIELD_Y));
    }

    private static final int FIELD_Y = 12;

    /** Sets the whole field back to air. */
    private static void clearField(GameTestHelper helper) {
        for (int dx = 0; dx <= 4; dx++) {
            for (int dz = 0; dz <= 4; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    // Flag 2 sends the change to clients without neighbour updates, so clearing
                    // does not set off updates in nearby blocks.
                    helper.getLevel().setBlock(at(helper, new BlockPos(dx, dy, dz)),
                            Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** A 5x5 field: a layer of stone, grass on it, and two layers of air above. */
    private static void grassLayer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int dx = 0; dx <= 4; dx++) {
            for (int dz = 0; dz <= 4; dz++) {
                // Stone under the grass makes it ground, not a floor or a floating block.
                level.setBlock(at(helper, new BlockPos(dx, 0, dz)), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(at(helper, new BlockPos(dx, 1, dz)), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                for (int dy = 2; dy <= 3; dy++) {
                    // Air above clears anything left by an earlier run in the same spot.
                    level.setBlock(at(helper, new BlockPos(dx, dy, dz)), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    private static BoundingBox box(GameTestHelper helper) {
        // The box covers the whole 5x5, ring included: the ring survives only because edge blocks
        // do not qualify, not because decay is kept out of it.
        return BoundingBox.fromCorners(at(helper, BlockPos.ZERO), at(helper, new BlockPos(4, 3, 4)));
    }

    /** Every chunk the grass layer touches, each once. */
    private static List<LevelChunk> chunks(GameTestHelper helper) {
        List<LevelChunk> out = new ArrayList<>();
        for (int dx = 0; dx <= 4; dx++) {
            for (int dz = 0; dz <= 4; dz++) {
                // A 5-wide field spans at most two chunks on each axis, so this yields one to four
                // chunks, depending on where the test is placed.
                LevelChunk chunk = helper.getLevel().getChunkAt(at(helper, new BlockPos(dx, 1, dz)));
                if (!out.contains(chunk)) out.add(chunk);
            }
        }
        return out;
    }

    private static int counters(List<LevelChunk> chunks) {
        int sum = 0;
        for (LevelChunk chunk : chunks) sum += chunk.getData(ModAttachments.DECAY).changes();
        return sum;
    }

    /** The 3x3 of grass inside the ring. */
    private static List<BlockPos> inner() {
        List<BlockPos> out = new ArrayList<>();
        for (int dx = 1; dx <= 3; dx++) {
            for (int dz = 1; dz <= 3; dz++) {
                out.add(new BlockPos(dx, 1, dz));
            }
        }
        return out;
    }

    /** The outer ring of grass around the field, which decay must never change. */
    private static void checkRing(GameTestHelper helper, List<String> problems) {
        for (int dx = 0; dx <= 4; dx++) {
            for (int dz = 0; dz <= 4; dz++) {
                // Skips the inner 3x3, so the 16 edge blocks are checked.
                if (dx >= 1 && dx <= 3 && dz >= 1 && dz <= 3) continue;
                BlockState state = helper.getLevel().getBlockState(at(helper, new BlockPos(dx, 1, dz)));
                check(problems, state.is(Blocks.GRASS_BLOCK), "the ring block " + dx + ",1," + dz + " changed to " + state);
            }
        }
    }

    /**
     * Collects failures instead of failing at once, so one run reports every problem.
     */
    private static void check(List<String> problems, boolean ok, String message) {
        if (!ok) problems.add(message);
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(problem -> MiraLia.LOGGER.error("[SFO gametest] {}", problem));
        // Logs every problem but puts only the first five in the message: with 8 problems it reads
        // "8 problem(s): " then five, then " | ...".
        helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size())))
                + (problems.size() > 5 ? " | ..." : ""));
    }
}
