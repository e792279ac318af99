package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayChunkData;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayRules;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.NaturalTerrain;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world test for {@link com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayRules.Rule#STONE_PALES}.
 *
 * <p>Runs the engine against real blocks and checks what gets written. It pins:</p>
 * <ul>
 *   <li>bare stone is planned to pale at stage 3, and nothing is planned at stage 2;</li>
 *   <li>the edit is {@code pale_stone};</li>
 *   <li>without mod blocks, an engine run writes nothing;</li>
 *   <li>the edit is reversible — a revert of the owning chunks puts the stone back;</li>
 *   <li>the ring around the inner nine columns stays stone.</li>
 * </ul>
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class WitheringPaleStoneGameTests {

    private static final String EMPTY = "empty";

    @GameTest(template = EMPTY, batch = "sfo_withering_pale", skyAccess = true, timeoutTicks = 60)
    public static void witheringStonePales(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final List<String> problems = new ArrayList<>();

        // Well above the pale stone floor, open to the sky.
        final BlockPos origin = origin(helper);
        slab(level, origin);

        // The decayed zone: the inner nine columns plus a ring around them.
        final BoundingBox box = BoundingBox.fromCorners(origin, origin.offset(4, 3, 4));
        final List<LevelChunk> chunks = chunks(level, origin);
        // A fixed seed makes runs repeat. The same source feeds both plans and both engine runs,
        // so reordering those calls changes the draws each one sees.
        final RandomSource random = RandomSource.create(4242L);
        final int cx = 2, cz = 2;
        final BlockPos surface = origin.offset(cx, 1, cz);
        // With the origin at y≥70, the surface is at y≥71, so this only fails if origin() changes.
        check(problems, surface.getY() > DecayRules.PALE_STONE_MIN_Y, "the slab is below the pale stone floor");

        final boolean qualifies = NaturalTerrain.qualifies(level, surface);
        check(problems, qualifies,
                "the centre of a bare stone slab does not qualify");

        // ── 1. The rule lands where it should ───────────────────────────────────────
        final Optional<DecayRules.Plan> stage3 = DecayRules.planColumn(
                level, surface.getX(), surface.getZ(), 3, random, DecayRules.Sources.NONE, true);
        check(problems, stage3.isPresent() && stage3.get().rule() == DecayRules.Rule.STONE_PALES,
                "stage 3 planned " + stage3.map(p -> p.rule().name()).orElse("nothing")
                        + " for bare stone, not STONE_PALES");
        check(problems,
                DecayRules.planColumn(level, surface.getX(), surface.getZ(), 2, random, DecayRules.Sources.NONE, true).isEmpty(),
                "stage 2 planned a change to bare stone");

        // ── 2. The gate holds without mod blocks ────────────────────────────────────
        final WitheringEngine.Options unconfirmed =
                WitheringEngine.Options.command(3).withModBlocks(false);
        // This run has to come before the real one: it needs the slab still untouched, so any edit
        // it made would show up in the count.
        final int blocked = WitheringEngine.decayBox(level, box, unconfirmed,
                DecayRules.Sources.NONE, 400, random);
        check(problems, blocked == 0,
                "stage 3 without mod blocks made " + blocked + " edits to bare stone");

        // ── 3. A run makes exactly the promised edits ───────────────────────────────
        final int edits = WitheringEngine.decayBox(level, box, WitheringEngine.Options.command(3),
                DecayRules.Sources.NONE, 400, random);
        // The 5×5 slab has 25 columns; the 16 on the edge form the ring that must stay stone,
        // leaving 25 − 16 = 9 inner columns to pale.
        check(problems, edits == 9, "stage 3 made " + edits + " edits, expected the inner 9");

        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                final boolean inner = x >= 1 && x <= 3 && z >= 1 && z <= 3;
                final BlockState s = level.getBlockState(origin.offset(x, 1, z));
                if (inner) {
                    check(problems, s.is(ModBlocks.PALE_STONE.get()),
                            "inner " + x + ",1," + z + " is " + s + ", not pale stone");
                } else {
                    check(problems, s.is(Blocks.STONE),
                            "the ring block " + x + ",1," + z + " changed to " + s);
                }
            }
        }

        // ── 4. A mistake is reversible ──────────────────────────────────────────────
        chunks.forEach(chunk -> WitheringEngine.revertChunk(level, chunk, false));
        // Only the inner nine were edited, so only they are checked after the revert.
        for (int x = 1; x <= 3; x++) {
            for (int z = 1; z <= 3; z++) {
                final BlockState s = level.getBlockState(origin.offset(x, 1, z));
                check(problems, s.is(Blocks.STONE),
                        x + ",1," + z + " was not restored to stone by the revert: " + s);
            }
        }

        // ── teardown — drop the decay data and clear the slab ───────────────────────
        for (LevelChunk chunk : chunks) {
            // Clearing the decay attachment keeps this test's records out of later tests that
            // reuse these chunks.
            chunk.getData(ModAttachments.DECAY).clear();
            // Marks the chunk dirty so the cleared attachment is also written on save.
            chunk.setUnsaved(true);
        }
        clear(level, origin);

        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            // Every problem is logged above, but the failure message shows at most five.
            helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size())))
                    + (problems.size() > 5 ? " | ..." : ""));
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    /** Twelve blocks above the test origin, and never below y=70. */
    private static BlockPos origin(GameTestHelper helper) {
        BlockPos base = helper.absolutePos(BlockPos.ZERO);
        // Raised to at least y=70. For example, a base at y=40 gives 70, and a base at y=64 gives
        // 76.
        return new BlockPos(base.getX(), Math.max(base.getY() + 12, 70), base.getZ());
    }

    /** Five by five, four tall. Layer 0 is the support; y=1 is the decayed zone. */
    private static void slab(ServerLevel level, BlockPos origin) {
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(origin.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(origin.offset(x, 1, z), Blocks.STONE.defaultBlockState(), 3);
                // The two air layers leave the y=1 layer open to the sky inside the 0..3 box.
                level.setBlock(origin.offset(x, 2, z), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(origin.offset(x, 3, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    private static void clear(ServerLevel level, BlockPos origin) {
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                for (int y = 0; y <= 3; y++) {
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * A 5×5 footprint can straddle a chunk border on each axis, so this yields one to four chunks.
     */
    private static List<LevelChunk> chunks(ServerLevel level, BlockPos origin) {
        List<LevelChunk> out = new ArrayList<>();
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                LevelChunk chunk = level.getChunkAt(origin.offset(x, 1, z));
                // Duplicates are dropped so each chunk is reverted and cleared only once.
                if (!out.contains(chunk)) out.add(chunk);
            }
        }
        return out;
    }

    /**
     * Problems are collected rather than failed at once, so a failed check skips neither the later
     * checks nor the teardown.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }
}
