/*
 * Game tests for the Returning Passage. They check corridor probing, loop-length and trip rules
 * against an in-memory stone grid. They then build real stone tunnels high above the test
 * structure and drive a mock survival player through loops, teleporting it along the corridor and
 * ticking the loop by hand. Each test gathers failed checks as messages in a list instead of
 * stopping at the first, and finish turns that list into one pass or fail. Tests that touch the
 * world force-load their chunks, and a finally block or cleanup task tears down the loop, the
 * player, the blocks and only the chunks they forced. The dug-tunnel test runs its checks 60 ticks
 * after setup, so the detector reads digging that the Ledger recorded.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentsData;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageDetector;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageManager;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassagePass;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageScarLog;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.ReturningPassage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * NeoForge game tests for The Returning Passage: structure detection, geometry, the
 * trip rules, and the loop end to end.
 *
 * {@link #passageGeometry} covers the pure rules (probe, loop-length choice, trip gaps and
 * chances, pass schedule, phase/habit gates) without a player, against synthetic
 * {@link FakeGetter} caves. The other tests build real tunnels and drive a mock player
 * through the loop by teleporting it along the corridor axis and notifying chunk tracking.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class PassageGameTests {

    /** The structure template the tests run in. */
    public static final String EMPTY = "empty";

    /**
     * The solid fill for built tunnels, and what FakeGetter returns for any cell that was never
     * set.
     */
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    /**
     * Marks carved corridor cells, and is what every cleanup writes back.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /** Update clients, known shape. */
    private static final int FLAGS = 18;

    /**
     * The dug tunnels: a 34 straight tunnel at Z0, a turned one at Z10 (16 straight then 6
     * south), and an undug 1x2 cave at Z5 (34 long). Stone fills everything from X0 on and
     * below the floor; the area before X0 is open.
     */
    private static final int DUG_STRAIGHT = 34;

    /**
     * Run length of the turned tunnel before it bends south. The corner cell sits at x 15, so the
     * detector is expected to report a 15-block corridor.
     */
    private static final int DUG_TURN_RUN = 16;
    /**
     * Blocks dug south from the corner, covering z 11 to 16.
     */
    private static final int DUG_TURN_BRANCH = 6;
    /**
     * Z of the turned tunnel. With the straight tunnel at z 0 and the cave at z 5, solid stone
     * stays between all three.
     */
    private static final int DUG_TURN_Z = 10;
    /**
     * Z of the cave cut with setBlock. It has the same 1×2 shape as the dug tunnels, but none of
     * its cells are recorded as dug.
     */
    private static final int DUG_CAVE_Z = 5;
    /**
     * West edge of the filled area. From y 0 up, x -4 to -1 stay open air, so the approach point
     * at x -2 stands outside the stone.
     */
    private static final int DUG_X_MIN = -4;
    /**
     * East edge, two past the straight tunnel's last dug cell at x 33, so x 34 to 36 stay stone
     * and cap its far end.
     */
    private static final int DUG_X_MAX = DUG_STRAIGHT + 2;
    /**
     * North edge, three blocks of stone beyond the straight tunnel at z 0.
     */
    private static final int DUG_Z_MIN = -3;
    /**
     * South edge: 10 + 6 + 3 = 19, three past the end of the branch at z 16.
     */
    private static final int DUG_Z_MAX = DUG_TURN_Z + DUG_TURN_BRANCH + 3;

    // =========================================================================
    //  Pure rules — no player, synthetic corridors
    // =========================================================================

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void passageGeometry(GameTestHelper helper) {
        // Failures collect here, so one run reports every broken rule and not only the first.
        List<String> problems = new ArrayList<>();
        // Cases 1 and 2 share this grid. Every later case carves its own grid, so carved cells
        // never leak between cases.
        FakeGetter grid = new FakeGetter();

        // --- 1. A plain 1×2 east tunnel of 40 ------------------------------------------------
        grid.carve(BlockPos.ZERO, Direction.EAST, 40, 0, 0, 2);
        // Lateral 0..0 and height 2 carve a 1×2 tunnel from x 0 to 39. The predicate reports every
        // cell as player-dug.
        Optional<PassageDetector.Corridor> c =
                PassageDetector.probe(grid, BlockPos.ZERO, Direction.EAST, pos -> true, PassageDetector.PROBE_LENGTH);
        check(problems, c.isPresent(), "probe: a 1x2 tunnel of 40 was not found");
        c.ifPresent(corridor -> {
            check(problems, corridor.length() == 40, "probe: length " + corridor.length() + " != 40");
            // Slice 5 is a sample from the middle of the run. It must span only lateral 0 and be
            // two cells tall.
            check(problems, corridor.lo()[5] == 0 && corridor.hi()[5] == 0
                    && corridor.height()[5] == 2, "probe: slice profile wrong");
            // The predicate accepts every cell, so the fraction must be exactly 1.
            check(problems, corridor.dugFraction() == 1f, "probe: dug fraction " + corridor.dugFraction());
            // 40 blocks cap the loop length at 16.
            check(problems, corridor.maxLoopLength() == 16,
                    "probe: max L " + corridor.maxLoopLength() + " != 16");
            // along()/across(): a point on the axis reads its own coordinate; south is +.
            check(problems, Math.abs(corridor.along(5.5, 0.5) - 5.5) < 1e-6, "probe: along wrong");
            // On the east axis, lateral offsets grow toward the clockwise side, which is south.
            // The point z 1.5 lies one block south of the axis centre at z 0.5, so across reads
            // 1.0.
            check(problems, Math.abs(corridor.across(0.5, 1.5) - 1.0) < 1e-6,
                    "probe: across wrong (south is +)");
        });

        // --- 2. dug fraction: no cell dug by a player ----------------------------------------
        Optional<PassageDetector.Corridor> undug =
                PassageDetector.probe(grid, BlockPos.ZERO, Direction.EAST, pos -> false, PassageDetector.PROBE_LENGTH);
        // Same grid, but the predicate rejects every cell. orElse(1f) makes a failed probe fail
        // this check too: only a present corridor with fraction 0 passes.
        check(problems, undug.map(PassageDetector.Corridor::dugFraction).orElse(1f) == 0f,
                "probe: undug fraction not 0");

        // --- 3. a west tunnel, 3 wide and 3 tall ---------------------------------------------
        FakeGetter west = new FakeGetter();
        // For the west axis the clockwise side is north. Lateral -1..1 therefore spans z 1 to -1
        // around the axis, and height 3 makes a 3×3 tunnel 36 long.
        west.carve(BlockPos.ZERO, Direction.WEST, 36, -1, 1, 3);
        Optional<PassageDetector.Corridor> w =
                PassageDetector.probe(west, BlockPos.ZERO, Direction.WEST, pos -> true, PassageDetector.PROBE_LENGTH);
        check(problems, w.map(PassageDetector.Corridor::length).orElse(0) == 36,
                "probe: 3x3 west tunnel length wrong");
        w.ifPresent(corridor -> {
            // 36 blocks leave room for the cap: A 2 + 2 × 16 = 34, which is at most 36.
            check(problems, corridor.maxLoopLength() == 16,
                    "probe: 36 long must allow L 16, got " + corridor.maxLoopLength());
            // The axis step and the unit vector are consistent.
            BlockPos seventh = BlockPos.ZERO.relative(Direction.WEST, 7);
            // Block x -7 has its centre at -6.5. On this axis along counts from the origin block's
            // east face at x 1, so 1 - (-6.5) = 7.5. This mirrors the east axis, where x 5.5 reads
            // 5.5 from the face at x 0.
            check(problems, Math.abs(corridor.along(seventh.getX() + 0.5, 0.5) - 7.5) < 1e-6,
                    "probe: along wrong on the west axis");
            check(problems, corridor.lo()[3] == -1 && corridor.hi()[3] == 1
                    && corridor.height()[3] == 3, "probe: 3x3 profile wrong");
        });

        // --- 4. rejections -----------------------------------------------------------------------
        FakeGetter wide = new FakeGetter();          // 4 blocks wide: a chamber, not a corridor
        // Lateral -2..1 is four cells wide. The probe must return empty rather than a corridor.
        wide.carve(BlockPos.ZERO, Direction.EAST, 40, -2, 1, 2);
        check(problems, PassageDetector.probe(wide, BlockPos.ZERO, Direction.EAST,
                        pos -> true, PassageDetector.PROBE_LENGTH)
                .isEmpty(), "probe: a 4-wide cave counted as a tunnel");

        FakeGetter tall = new FakeGetter();          // 4 tall: a shaft
        tall.carve(BlockPos.ZERO, Direction.EAST, 40, 0, 0, 4);
        check(problems, PassageDetector.probe(tall, BlockPos.ZERO, Direction.EAST,
                        pos -> true, PassageDetector.PROBE_LENGTH)
                .isEmpty(), "probe: a 4-tall shaft counted as a tunnel");

        // --- 5. the boundaries: 12 blocks is the smallest loop; 11 is too short ------------------
        FakeGetter twelve = new FakeGetter();        // 12 blocks: L 5 at A 2
        // North axis, so lateral offsets point east. Only the length matters in the boundary
        // cases.
        twelve.carve(BlockPos.ZERO, Direction.NORTH, 12, 0, 0, 2);
        Optional<PassageDetector.Corridor> t12 =
                PassageDetector.probe(twelve, BlockPos.ZERO, Direction.NORTH,
                        pos -> true, PassageDetector.PROBE_LENGTH);
        // The expected values in this test fit A + 2L ≤ length with A at least 2. 12 gives (12 -
        // 2) / 2 = 5. The 40- and 36-block tunnels would allow 19 and 17 but are capped at 16. 11
        // would give only 4.5, below the smallest loop, so the result is 0.
        check(problems, t12.map(PassageDetector.Corridor::maxLoopLength).orElse(-1) == 5,
                "probe: a 12-block tunnel must allow L 5, got "
                        + t12.map(PassageDetector.Corridor::maxLoopLength).orElse(-1));
        // chooseSegment's result is read as [L, A]. A 12-block tunnel leaves exactly one fit, so
        // seed 1 must give L 5 at A 2.
        check(problems, t12.map(c12 -> PassageDetector.chooseSegment(
                twelve, c12, RandomSource.create(1L), true))
                .map(seg -> seg[0] == 5 && seg[1] == 2).orElse(false),
                "seam: a 12-block tunnel must loop L 5 at A 2");

        FakeGetter tooShort = new FakeGetter();      // 11 blocks: one short of a loop
        tooShort.carve(BlockPos.ZERO, Direction.NORTH, 11, 0, 0, 2);
        Optional<PassageDetector.Corridor> s =
                PassageDetector.probe(tooShort, BlockPos.ZERO, Direction.NORTH,
                        pos -> true, PassageDetector.PROBE_LENGTH);
        // orElse(-1) tells a missing corridor apart from one reported as too short. The test
        // expects a present corridor whose max L is 0.
        check(problems, s.map(PassageDetector.Corridor::maxLoopLength).orElse(-1) == 0,
                "probe: 11 blocks must be too short to loop");

        // A plain 34-block tunnel gets a full-length loop (L ≥ 12, B inside the tunnel).
        FakeGetter soak = new FakeGetter();
        // 34 blocks match DUG_STRAIGHT, so this case covers in the grid the same length the
        // dug-tunnel test digs for real.
        soak.carve(BlockPos.ZERO, Direction.EAST, 34, 0, 0, 2);
        Optional<PassageDetector.Corridor> t34 =
                PassageDetector.probe(soak, BlockPos.ZERO, Direction.EAST, pos -> true, PassageDetector.PROBE_LENGTH);
        // seg[1] + 2 * seg[0] is A + 2L, the far end of the copied stretch B..B+L, and it must
        // stay within the 34 blocks. Seed 2 fixes the random choice.
        check(problems, t34.map(c34 -> PassageDetector.chooseSegment(
                soak, c34, RandomSource.create(2L), true))
                        .map(seg -> seg[0] >= 12 && seg[1] + 2 * seg[0] <= 34).orElse(false),
                "seam: a plain 34-block tunnel must get a full-length loop");

        // --- 6. a player-dug room and the corridor leaving it ------------------------------------
        FakeGetter room = new FakeGetter();
        // Clockwise of east is south, so lateral -2..2 spans z -2 to 2. That makes a room 2 long,
        // 5 wide and 3 high at x -2 and -1, right in front of the tunnel mouth at x 0.
        room.carve(new BlockPos(-2, 0, 0), Direction.EAST, 2, -2, 2, 3);   // 2×5×3 chamber
        room.carve(BlockPos.ZERO, Direction.EAST, 12, 0, 0, 2);           // 12-block tunnel
        // The trailing true allows an approach. From x -2 the expected start 2 is the mouth's
        // slice. Length 14 counts the two room slices plus the 12 tunnel blocks, and (14 - 2) / 2
        // gives L 6.
        Optional<PassageDetector.Corridor> ap = PassageDetector.probe(room,
                new BlockPos(-2, 0, 0), Direction.EAST, pos -> true, PassageDetector.PROBE_LENGTH, true);
        check(problems, ap.map(PassageDetector.Corridor::start).orElse(-1) == 2
                        && ap.map(PassageDetector.Corridor::length).orElse(-1) == 14
                        && ap.map(PassageDetector.Corridor::maxLoopLength).orElse(-1) == 6,
                "probe: approach from the room wrong ("
                        + ap.map(c2 -> c2.start() + "/" + c2.length() + "/" + c2.maxLoopLength())
                        .orElse("none") + ")");
        // Without the approach, starting a corridor at a room cell must fail — a room is not a
        // 1×2 run on its own.
        check(problems, PassageDetector.probe(room, new BlockPos(-2, 0, 0), Direction.EAST,
                        pos -> true, PassageDetector.PROBE_LENGTH).isEmpty(),
                "probe: without an approach a room cell must not start a corridor");
        // The mouth must be adjacent to the room.
        FakeGetter hall = new FakeGetter();
        hall.carve(new BlockPos(-6, 0, 0), Direction.EAST, 6, -2, 2, 3);   // 6-block gallery
        hall.carve(BlockPos.ZERO, Direction.EAST, 12, 0, 0, 2);
        check(problems, PassageDetector.probe(hall, new BlockPos(-6, 0, 0), Direction.EAST,
                        pos -> true, PassageDetector.PROBE_LENGTH, true).isEmpty(),
                "probe: a mouth 6 blocks away is not an approach");

        // --- 7. a corner: the straight run must stop where the tunnel turns ----------------------
        FakeGetter turn = new FakeGetter();
        // The east run covers x 0 to 15, and the south branch starts at (15, 0, 1). Cell (15, 0,
        // 0) is the corner, open on its south side.
        turn.carve(BlockPos.ZERO, Direction.EAST, 16, 0, 0, 2);
        turn.carve(new BlockPos(15, 0, 1), Direction.SOUTH, 8, 0, 0, 2);
        Optional<PassageDetector.Corridor> tc = PassageDetector.probe(turn, BlockPos.ZERO,
                Direction.EAST, pos -> true, PassageDetector.PROBE_LENGTH, true);
        // A length of 15 means the corridor covers x 0 to 14 and stops short of the corner slice
        // at x 15.
        check(problems, tc.map(PassageDetector.Corridor::length).orElse(-1) == 15,
                "probe: the turned tunnel must end before its corner, got "
                        + tc.map(PassageDetector.Corridor::length).orElse(-1));
        // The straight part before the turn must still yield a segment.
        check(problems, tc.map(c3 -> PassageDetector.chooseSegment(
                        turn, c3, RandomSource.create(3L), true))
                        .isPresent(),
                "seam: the tunnel with a turn must still loop");

        // --- 8. trip rules ------------------------------------------------------------------------
        check(problems, PassageDetector.newTrip(Long.MIN_VALUE, 100L)
                && !PassageDetector.newTrip(100L, 300L) && PassageDetector.newTrip(100L, 701L),
                "trip gaps wrong");
        // Both calls use the same inputs except the final argument, 8 versus 75, so any difference
        // in chance comes from that value alone.
        float shortTrip = PassageDetector.tripChance(0.015, DescentPhase.REHEARSAL, 1f, 1.0, 8);
        float longTrip = PassageDetector.tripChance(0.015, DescentPhase.REHEARSAL, 1f, 1.0, 75);
        // The long trip must land on 0.15 within 1e-4. The short one only has to fall between 0.30
        // and 0.45.
        check(problems, shortTrip > 0.30f && shortTrip < 0.45f && Math.abs(longTrip - 0.15f) < 1e-4,
                "trip chance: SHORT " + shortTrip + ", ORIGINAL " + longTrip);
        // Phase 0 never loops a corridor under the player.
        check(problems, PassageDetector.tripChance(0.015, DescentPhase.SOMETHING_FEELS_OFF,
                2f, 1.0, 8) == 0f, "trip chance must be 0 in phase 0");
        // The growth cases below are multiples of these bases. One taken loop gives 1.5 × 21,600 =
        // 32,400, two give 2 × 21,600, and nine on the 75 base give 3 × 54,000 = 162,000.
        check(problems, PassageDetector.cooldownTicks(8) == 21_600
                && PassageDetector.cooldownTicks(75) == 54_000,
                "cooldown scaling wrong");
        // Growing silence: taken loops lengthen the gap.
        check(problems, PassageDetector.cooldownTicks(8, 1) == Math.round(32_400.0)
                        && PassageDetector.cooldownTicks(8, 2) == PassageDetector.cooldownTicks(8) * 2
                        && PassageDetector.cooldownTicks(75, 9) == 162_000,
                "cooldown growth: " + PassageDetector.cooldownTicks(8, 1) + ", "
                        + PassageDetector.cooldownTicks(8, 2) + ", "
                        + PassageDetector.cooldownTicks(75, 9));
        // Rarity: taken loops discount the chance.
        float secondTrip = PassageDetector.tripChance(0.015, DescentPhase.REHEARSAL, 1f, 1.0, 8, 1);
        // One taken loop must scale the first chance by exactly 0.70. rarity(10) is pinned
        // separately at 0.25.
        check(problems, Math.abs(secondTrip - shortTrip * 0.70f) < 1e-4
                        && Math.abs(PassageDetector.rarity(10) - 0.25) < 1e-9,
                "trip chance after a loop: " + secondTrip + " (first " + shortTrip + "), "
                        + "rarity(10) " + PassageDetector.rarity(10));

        // --- 9. a step in the floor ends the corridor ---------------------------------------------
        FakeGetter step = new FakeGetter();
        // The floor runs at y 0 from x 0 to 19. The second carve raises it one block for x 20 to
        // 39, so only the first 20 slices may count.
        step.carve(BlockPos.ZERO, Direction.EAST, 20, 0, 0, 2);
        step.carve(new BlockPos(20, 1, 0), Direction.EAST, 20, 0, 0, 2);   // stairs up
        Optional<PassageDetector.Corridor> st =
                PassageDetector.probe(step, BlockPos.ZERO, Direction.EAST, pos -> true, PassageDetector.PROBE_LENGTH);
        check(problems, st.map(PassageDetector.Corridor::length).orElse(0) == 20,
                "probe: a step in the floor must end the corridor");

        // --- 10. non-blocking blocks: torches and rails belong in a corridor ---------------------
        FakeGetter torches = new FakeGetter();
        torches.carve(BlockPos.ZERO, Direction.EAST, 40, 0, 0, 2);
        // A wall torch at head height at x 8 and a floor rail at x 12 replace air cells inside the
        // carved tunnel. The probe must still measure all 40 blocks.
        torches.set(new BlockPos(8, 1, 0), Blocks.WALL_TORCH.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        torches.set(new BlockPos(12, 0, 0), Blocks.RAIL.defaultBlockState());
        check(problems, PassageDetector.probe(torches, BlockPos.ZERO, Direction.EAST,
                        pos -> true, PassageDetector.PROBE_LENGTH)
                        .map(PassageDetector.Corridor::length).orElse(0) == 40,
                "probe: torches and rails must not block a corridor");

        // --- 11. the pass schedule -----------------------------------------------------------------
        check(problems, PassagePass.forPass(1) == PassagePass.IDENTICAL
                && PassagePass.forPass(4) == PassagePass.ORE_RETURNS
                && PassagePass.forPass(7) == PassagePass.UNDERSTUDY
                && PassagePass.forPass(9) == PassagePass.ECHO, "pass schedule wrong");
        check(problems, !PassagePass.ORE_RETURNS.usesModContent()
                && PassagePass.SPIKE_AND_SCRATCH.usesModContent(), "passes 1 to 4 must be vanilla only");
        // Phase rules: short in phase 2, short before the Confirmation is met, else full.
        check(problems, !PassagePass.fullLoop(DescentPhase.OBSERVED, true, true),
                "phase 2 must be a short loop");
        check(problems, !PassagePass.fullLoop(DescentPhase.REHEARSAL, false, false),
                "phase 3 before the Confirmation must be a short loop");
        check(problems, PassagePass.fullLoop(DescentPhase.REHEARSAL, true, false),
                "phase 3 must be a full loop");
        // The pairs fit a short loop that stops at 4 passes while a full loop runs its whole
        // count. Short 7 gives 4, short 3 stays 3, and full 7 and 12 stay as they are.
        check(problems, PassagePass.passesToSurvive(7, false) == 4
                && PassagePass.passesToSurvive(7, true) == 7
                && PassagePass.passesToSurvive(3, false) == 3
                && PassagePass.passesToSurvive(12, true) == 12, "passes to survive wrong");
        // Phase curve: quiet in phase 0, the intermission and closing night; live in phase 2.
        check(problems, PassageDetector.phaseCurve(DescentPhase.SOMETHING_FEELS_OFF) == 0f
                && PassageDetector.phaseCurve(DescentPhase.INTERMISSION) == 0f
                && PassageDetector.phaseCurve(DescentPhase.CLOSING_NIGHT) == 0f
                && PassageDetector.phaseCurve(DescentPhase.OBSERVED) > 0f, "phase curve wrong");
        // --- 12. habit reads (Ledger-backed, no player) -------------------------------------------
        Ledger ledger = new Ledger();
        // habitKey reads the recorded passage escapes. With none recorded, it must return "none".
        check(problems, PassageManager.habitKey(ledger).equals("none"), "habit of a new ledger must be none");
        // Index 1 is the look-back escape, the same counter the loop test reads as
        // passageEscapes()[1].
        ledger.habits().countPassageEscape(1);
        check(problems, PassageManager.habitKey(ledger).equals("look"), "habit after a look-back must be look");
        check(problems, !PassageManager.lastTwoWere(ledger, 1), "one look is not two");
        ledger.habits().countPassageEscape(1);
        check(problems, PassageManager.lastTwoWere(ledger, 1), "two looks not learned");
        // Index 0 is a block break. The two most recent escapes are now a look and a break, so
        // lastTwoWere(ledger, 1) must no longer hold.
        ledger.habits().countPassageEscape(0);
        check(problems, !PassageManager.lastTwoWere(ledger, 1), "a break after two looks must reset the look lesson");

        finish(helper, problems);
    }

    // =========================================================================
    //  A full loop with a player
    // =========================================================================

    @GameTest(template = EMPTY, timeoutTicks = 600)
    public static void passageLoop(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        // 150 blocks above the test origin and two south, so the 6-high stone box is built well
        // away from the structure.
        BlockPos base = new BlockPos(origin.getX(), origin.getY() + 150, origin.getZ() + 2);

        // Force-load the tunnel's chunks — own corridor, high in the sky.
        List<int[]> forced = new ArrayList<>();
        // Block coordinates shifted right by 4 give chunk coordinates; this is floor division by
        // 16 and stays correct below zero. The range spans 16 blocks before base to 64 after,
        // which covers the 44-block tunnel plus its shell. For base x 100 it covers chunks 5 to
        // 10.
        for (int cx = (base.getX() - 16) >> 4; cx <= (base.getX() + 64) >> 4; cx++) {
            for (int cz = (base.getZ() - 16) >> 4; cz <= (base.getZ() + 16) >> 4; cz++) {
                // Loads the chunk before forcing it, so the setBlock calls below write into a
                // loaded chunk.
                level.getChunk(cx, cz);
                // Only chunks this call reports as newly forced are recorded. Cleanup then leaves
                // chunks that were already forced alone.
                if (level.setChunkForced(cx, cz, true)) forced.add(new int[]{cx, cz});
            }
        }

        // A 1×2 east tunnel in a stone block, the floor at base.y, with two wall torches.
        int tunnel = 44;
        // 44 blocks leave room for any L up to 16, since A 2 + 2 × 16 = 34, with slack for larger
        // A values.
        buildTunnel(level, base, tunnel);
        // Torches at slices 9 and 13 on opposite walls. These are what the seam copies onto
        // B..B+L. The seam and punch checks look for slice 9's copy at 9 + L.
        level.setBlock(base.offset(9, 1, 0), Blocks.WALL_TORCH.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), FLAGS);
        level.setBlock(base.offset(13, 1, 0), Blocks.WALL_TORCH.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), FLAGS);

        // The name fixes the UUID, so every run uses the same identity. Cleanup forgets this run's
        // scars by that UUID.
        ServerPlayer player = mockPlayer(helper, "sfo-passage");
        UUID uuid = player.getUUID();
        // The Ledger attachment holds the habit counters that later sections read before and after
        // each event.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Clears recent escapes so earlier habits, such as two recent breaks that make walls hold,
        // don't shape the first loops. If the list can't be modified, the exception is swallowed
        // and the test goes on with the list as it is.
        try {
            ledger.habits().recentPassageEscapes().clear();
        } catch (UnsupportedOperationException ignored) {
        }
        // Per-UUID scar counts, read before and after the survived loop.
        PassageScarLog scars = PassageScarLog.get(server);

        // Every loop section runs inside one try. An exception becomes a problem, and the finally
        // block still tears everything down.
        try {
            // --- Start: teleport in; startHere picks the segment --------------------------------
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            // Tells chunk tracking that the player moved, as a real tick would after movement.
            level.getChunkSource().move(player);
            // startHere chooses the corridor and segment from where the player stands. Yaw -90
            // faces east, down the tunnel.
            PassageManager.StartResult result = PassageManager.startHere(player);
            check(problems, result == PassageManager.StartResult.STARTED, "start: " + result);
            // Empty when no loop started for the player. A null here means none of the later
            // sections can run.
            ReturningPassage loop = PassageManager.active(player).orElse(null);
            // Reports what was collected and returns. The finally block still runs its cleanup
            // first.
            if (loop == null) {
                finish(helper, problems);
                return;
            }
            // L and A are in along units, the same units that walk and pointAlong take. B sits at
            // a + l.
            int l = loop.loopLength(), a = loop.aOffset();
            // The lower bound is the full-length minimum expected for a plain 34-block tunnel in
            // the geometry test; the upper bound is the cap.
            check(problems, l >= 12 && l <= 16, "L " + l + " outside 12..16");
            // A + 2L is the far end of the copied stretch, and it must stay inside the 44 air
            // blocks.
            check(problems, a >= 2 && a + 2 * l <= tunnel, "A at " + a + " breaks the A + 2L rule");
            check(problems, loop.corridor().axis() == Direction.EAST,
                    "axis " + loop.corridor().axis());

            // --- The seam: the torches of A..B are copied onto B..B+L ---------------------------
            check(problems, loop.illusionCount() >= 2 && IllusionManager.count(player) >= 2,
                    "seam: the torches of A..B were not copied onto B..B+L (" + loop.illusionCount() + ")");
            // The real torch at slice 9 should appear as an illusion L blocks further on, at 9 +
            // L.
            check(problems, IllusionManager.has(player, base.offset(9 + l, 1, 0)),
                    "seam: no copy of the first torch at B + offset");

            // --- Walk to A and cross it ---------------------------------------------------------
            walk(player, loop, a + 0.5);
            check(problems, loop.entered(), "not entered after crossing A");
            // After stepping half a block past A to enter the loop, the player stops 0.4 short of
            // B so it is still inside before the crossing.
            walk(player, loop, a + l - 0.4);     // approach B
            walk(player, loop, a + l + 0.3);     // wrap to A + 0.3, same facing
            // Crossing B by 0.3 should move the player back by exactly L, to A + 0.3 along the
            // axis, within 1e-3.
            double along = loop.corridor().along(player.getX(), player.getZ());
            check(problems, Math.abs(along - (a + 0.3)) < 1e-3,
                    "wrap: expected along " + (a + 0.3) + ", got " + along);
            check(problems, loop.passes() == 1 && PassageManager.isLooping(player),
                    "wrap: passes " + loop.passes());

            // Hysteresis: stepping back just over A must not count a second pass.
            walk(player, loop, a + 0.1);
            walk(player, loop, a - 0.1);
            check(problems, loop.passes() == 1, "hysteresis: stepping back over A right after a wrap counted a pass");

            // --- Escape: breaking a block inside the loop ends it --------------------------------
            int breaks = ledger.habits().passageEscapes()[0];
            // Posting the break event on the NeoForge bus runs the mod's handlers. It does not
            // remove the wall stone at slice 3, one block north of the tunnel.
            BlockEvent.BreakEvent breakEvent =
                    new BlockEvent.BreakEvent(level, base.offset(3, 0, -1), STONE, player);
            NeoForge.EVENT_BUS.post(breakEvent);
            check(problems, !PassageManager.isLooping(player), "break: the loop did not end");
            // Index 0 counts breaks, and exactly one more is expected.
            check(problems, ledger.habits().passageEscapes()[0] == breaks + 1, "break: escape not counted");
            // Only lingering illusions may remain, and flushing the linger clears them.
            check(problems, IllusionManager.count(player) <= PassageManager.lingering(player),
                    "break: " + IllusionManager.count(player) + " illusions left that are not lingering");
            // After the loop ends, illusions may linger until flushed. Flushing is needed before
            // the count can reach zero.
            PassageManager.flushLinger(player);
            check(problems, IllusionManager.count(player) == 0,
                    "break: " + IllusionManager.count(player) + " illusions left after the linger");

            // --- Survive: walk every pass to its end --------------------------------------------
            int scarCount = scars.count(uuid);
            // Baselines are read before the second loop, so each check below can expect exactly
            // one increment.
            int loops = ledger.tally("passage_loops");
            int survives = ledger.habits().passageEscapes()[2];
            // Back to the tunnel start, facing east again. The first loop already ended, so
            // startHere can begin a new one.
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            level.getChunkSource().move(player);
            check(problems, PassageManager.startHere(player) == PassageManager.StartResult.STARTED,
                    "survive: no start");
            // If the second start failed, the check above already recorded it, and the survive
            // checks are skipped.
            ReturningPassage second = PassageManager.active(player).orElse(null);
            if (second != null) {
                // maxPasses comes from the loop itself, so the walk adapts to a short or a full
                // loop.
                int sa = second.aOffset(), sl = second.loopLength(), max = second.maxPasses();
                walk(player, second, sa + 0.5);
                // Each round walks to the middle, then to just before B, then across B. The
                // isLooping guard stops walking once the loop ends, so the pass count can't
                // overshoot.
                for (int pass = 1; pass <= max && PassageManager.isLooping(player); pass++) {
                    walk(player, second, sa + sl / 2.0);
                    walk(player, second, sa + sl - 0.4);
                    walk(player, second, sa + sl + 0.3);
                }
                check(problems, !PassageManager.isLooping(player), "survive: still looping after " + max + " passes");
                check(problems, second.passes() == max, "survive: " + second.passes() + " passes, expected " + max);
                check(problems, scars.count(uuid) == scarCount + 1, "survive: no scar recorded");
                check(problems, ledger.tally("passage_loops") == loops + 1, "survive: loop tally");
                check(problems, ledger.habits().passageEscapes()[2] == survives + 1, "survive: escape not counted");
                check(problems, ledger.hasFlag("PASSAGE_SURVIVED"), "survive: no Prompt Book flag");
                PassageManager.flushLinger(player);
                check(problems, IllusionManager.count(player) == 0, "survive: illusions left");
            }

            // --- Held walls: two recent breaks teach the tunnel to cancel one --------------------
            ledger.habits().countPassageEscape(0);
            // Two breaks in a row at index 0 are what the next start must learn; the next loop is
            // expected to hold its walls.
            ledger.habits().countPassageEscape(0);
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            level.getChunkSource().move(player);
            // The result isn't checked here. A failed start shows up as a null loop in the check
            // below.
            PassageManager.startHere(player);
            ReturningPassage third = PassageManager.active(player).orElse(null);
            check(problems, third != null && third.wallsHold(), "walls: two breaks were not learned");
            if (third != null) {
                // Entering the loop first means the break arrives while the player is looping.
                walk(player, third, third.aOffset() + 0.5);
                // The same wall cell as the first break. With walls holding, the event must come
                // back cancelled and the loop must keep running.
                BlockEvent.BreakEvent held = new BlockEvent.BreakEvent(
                        level, base.offset(3, 0, -1), STONE, player);
                NeoForge.EVENT_BUS.post(held);
                check(problems, held.isCanceled(), "walls: the break was not cancelled");
                check(problems, PassageManager.isLooping(player), "walls: the loop ended on a held break");
                // The command end clears this loop so the next section starts clean, and end must
                // report success.
                check(problems, PassageManager.end(player, ReturningPassage.EndReason.COMMAND),
                        "walls: end failed");
            }

            // --- Full loop: the seven-pass road --------------------------------------------------
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            level.getChunkSource().move(player);
            // The extra true requests a full loop, which the next check expects to last at least 7
            // passes.
            check(problems, PassageManager.startHere(player, true) == PassageManager.StartResult.STARTED,
                    "full: no start");
            ReturningPassage full = PassageManager.active(player).orElse(null);
            if (full != null) {
                check(problems, full.fullLoop() && full.maxPasses() >= 7, "full: not a 7-pass loop");
                int fa = full.aOffset(), fl = full.loopLength();
                // Pass 2 takes a torch from the layout; changes in plain view wait as pending.
                walk(player, full, fa + 0.5);
                // debugPass applies pass 2's changes at once instead of walking a pass. The player
                // stands in the walked stretch, so some of those changes are expected to wait as
                // pending.
                PassageManager.debugPass(player, 2);
                check(problems, full.pendingCount() > 0, "full: pass 2 changed the walked stretch in plain view");
                boolean torchGone = false;
                // Scans the L slots from A at lateral 0, height 1. A slot that reads air in the
                // loop's layout while the real block at the matching world cell is still a wall
                // torch means the torch was taken in the illusion only.
                for (int k = 0; k < fl; k++) {
                    if (full.layoutAt(player, k, 0, 1).isAir()
                            && level.getBlockState(base.offset(fa + k, 1, 0)).is(Blocks.WALL_TORCH)) {
                        torchGone = true;
                    }
                }
                check(problems, torchGone, "full: pass 2 did not take a torch");
                // Later passes add marks: the spike mark (pass 5) and a sign (pass 6).
                for (int pass = 3; pass <= 7; pass++) PassageManager.debugPass(player, pass);
                boolean spike = false, sign = false;
                for (int k = 0; k < fl; k++) {
                    // Passes 3 to 7 are forced in order above. The spike mark is sought on the
                    // floor row, height 0, and the sign at height 1, both at lateral 0. The
                    // copy-ahead check that follows passes on slot 1 past B at head height or on
                    // any illusion at all.
                    spike |= full.layoutAt(player, k, 0, 0).is(ModBlocks.SPIKE_MARK.get());
                    sign |= full.signAt(k, 0, 1).isPresent();
                }
                check(problems, spike, "full: pass 5 left no spike mark");
                check(problems, sign, "full: pass 6 left no sign");
                // The copy ahead still shows something to the player.
                check(problems, full.shows(base.offset(fa + fl + 1, 1, 0))
                                || IllusionManager.count(player) > 0,
                        "full: the copy ahead shows nothing");
                // debugSettle applies the pending changes at once, so no cell should still lag
                // afterwards.
                full.debugSettle(player);
                check(problems, full.pendingCount() == 0, "full: cells still lagging after a settle");
                // No flushLinger before the next check: a command end must clear every illusion
                // itself.
                PassageManager.end(player, ReturningPassage.EndReason.COMMAND);
                check(problems, IllusionManager.count(player) == 0, "full: a command end left illusions");
            }

            // --- Looking back: facing back along the corridor for about five seconds ends the loop
            int looks = ledger.habits().passageEscapes()[1];
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            level.getChunkSource().move(player);
            PassageManager.startHere(player);
            ReturningPassage fourth = PassageManager.active(player).orElse(null);
            if (fourth != null) {
                // 1.5 past A puts the player well inside the loop before it turns around.
                walk(player, fourth, fourth.aOffset() + 1.5);
                player.setYRot(90f);      // yaw 90 faces west, back along the corridor
                // 102 ticks is just over 100 ticks, or five seconds at 20 ticks per second. The
                // loop stops early once looking back ends the passage.
                for (int t = 0; t < 102 && PassageManager.isLooping(player); t++) {
                    PassageManager.tickLoop(player);
                }
                check(problems, !PassageManager.isLooping(player), "look: looking back did not end the loop");
                check(problems, ledger.habits().passageEscapes()[1] == looks + 1, "look: escape not counted");
                PassageManager.flushLinger(player);
            } else {
                // A failed start is recorded directly here, since no later check in this section
                // would catch it.
                problems.add("look: no start");
            }

            // --- Punching a copied torch ends the loop as a break ----------------------------------
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            level.getChunkSource().move(player);
            PassageManager.startHere(player);
            ReturningPassage fifth = PassageManager.active(player).orElse(null);
            if (fifth != null) {
                walk(player, fifth, fifth.aOffset() + 0.5);
                // Slice 9's torch copied L ahead. The real cell there is tunnel air, so the player
                // punches a block that exists only as an illusion.
                BlockPos fake = base.offset(9 + fifth.loopLength(), 1, 0);   // B + offset: a torch
                check(problems, fifth.shows(fake), "punch: no copied torch at " + fake.toShortString());
                int breaksBefore = ledger.habits().passageEscapes()[0];
                // A START left click on the copy, posted through the bus. The loop should end and
                // count it at index 0, the same as a break.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(
                        player, fake, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
                check(problems, !PassageManager.isLooping(player), "punch: the loop did not end");
                check(problems, ledger.habits().passageEscapes()[0] == breaksBefore + 1,
                        "punch: not counted as a break");
                PassageManager.flushLinger(player);
            } else {
                problems.add("punch: no start");
            }
        } catch (RuntimeException e) {
            // Logs the stack trace and keeps the exception as a problem, so finish fails the test
            // instead of the throw escaping.
            MiraLia.LOGGER.error("[SFO gametest] passageLoop threw", e);
            problems.add("exception: " + e);
        } finally {
            // End the loop, forget the scar, remove the player, the tunnel and the forced chunks.
            PassageManager.end(player, ReturningPassage.EndReason.COMMAND);
            // Removes the scars this run added for the player's fixed UUID.
            scars.forget(uuid);
            removePlayer(player);
            // Air replaces the whole stone box, shell included.
            clearTunnel(level, base, tunnel);
            // Unforces only the chunks recorded as newly forced.
            for (int[] chunk : forced) level.setChunkForced(chunk[0], chunk[1], false);
        }
        finish(helper, problems);
    }

    // =========================================================================
    //  The Understudy across a dimension change
    // =========================================================================

    /**
     * Drives a full loop to pass 7, which spawns the Understudy, then moves the player to
     * the Nether: the loop must end and the Understudy must be removed from the loop's
     * dimension. Succeeds without checks when there is no Nether or the Understudy is
     * disabled in the config.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void passageUnderstudyDimensionChange(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // getLevel returns null when the server has no Nether dimension.
        ServerLevel nether = server.getLevel(Level.NETHER);
        // With nothing to check, the test passes at once, before any chunk is forced or block
        // placed.
        if (nether == null || !ServerConfig.understudyEnabled()) {
            helper.succeed();
            return;
        }
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        // 170 up, twenty above the passageLoop tunnel, with the same layout and the same chunk
        // arithmetic.
        BlockPos base = new BlockPos(origin.getX(), origin.getY() + 170, origin.getZ() + 2);
        List<int[]> forced = new ArrayList<>();
        for (int cx = (base.getX() - 16) >> 4; cx <= (base.getX() + 64) >> 4; cx++) {
            for (int cz = (base.getZ() - 16) >> 4; cz <= (base.getZ() + 16) >> 4; cz++) {
                level.getChunk(cx, cz);
                if (level.setChunkForced(cx, cz, true)) forced.add(new int[]{cx, cz});
            }
        }
        // Same 44-block tunnel and torch layout as passageLoop, so the passes have the same cells
        // to work on.
        int tunnel = 44;
        buildTunnel(level, base, tunnel);
        level.setBlock(base.offset(9, 1, 0), Blocks.WALL_TORCH.defaultBlockState().setValue(
                        BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), FLAGS);
        level.setBlock(base.offset(13, 1, 0), Blocks.WALL_TORCH.defaultBlockState().setValue(
                        BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), FLAGS);
        ServerPlayer player = mockPlayer(helper, "sfo-passage-dim");
        UUID uuid = player.getUUID();
        PassageScarLog scars = PassageScarLog.get(server);
        try {
            // The player must be at the stand-in stage for pass 7 to spawn the Understudy.
            PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
            director.setUnderstudyStage(UnderstudyStage.STAND_IN);
            player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            level.getChunkSource().move(player);
            // A full loop is requested because, per the passesToSurvive checks, a short one
            // survives in at most 4 passes and would never reach pass 7.
            check(problems, PassageManager.startHere(player, true) == PassageManager.StartResult.STARTED,
                    "no start");
            ReturningPassage loop = PassageManager.active(player).orElse(null);
            if (loop != null) {
                // Enter the loop, then force passes 2 to 7.
                walk(player, loop, loop.aOffset() + 0.5);
                // Forces each pass in order without walking it. Pass 7 is the one expected to
                // spawn the Understudy.
                for (int pass = 2; pass <= 7; pass++) {
                    PassageManager.debugPass(player, pass);
                }
                // understudyId may be null when nothing spawned. getEntity looks up the id only in
                // the loop's own level.
                UUID id = loop.understudyId();
                Entity understudy = id == null ? null : level.getEntity(id);
                check(problems, understudy instanceof UnderstudyEntity && understudy.isAlive()
                                && PassageManager.isLooping(player),
                        "pass 7 spawned no Understudy (or the loop ended)");
                // A cross-dimension teleport is the event under test; any Nether position would
                // do.
                player.teleportTo(nether, 0.5, 64, 0.5, 0f, 0f);
                check(problems, player.level() == nether, "the player did not reach the Nether");
                check(problems, !PassageManager.isLooping(player),
                        "the loop did not end on the dimension change");
                // Checked against the original level: the entity must be removed and no longer
                // found by its id there.
                if (understudy != null) {
                    check(problems, understudy.isRemoved() && level.getEntity(id) == null,
                            "the Understudy was left behind in the loop's dimension");
                    // Discards a surviving Understudy so it doesn't remain in the world after the
                    // test.
                    if (!understudy.isRemoved()) understudy.discard();
                }
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error(
                    "[SFO gametest] passageUnderstudyDimensionChange threw", e);
            problems.add("exception: " + e);
        } finally {
            // Runs even after an exception, so a loop left active doesn't outlive the test.
            PassageManager.end(player, ReturningPassage.EndReason.COMMAND);
            scars.forget(uuid);
            removePlayer(player);
            clearTunnel(level, base, tunnel);
            for (int[] chunk : forced) level.setChunkForced(chunk[0], chunk[1], false);
        }
        finish(helper, problems);
    }

    // =========================================================================
    //  Owed book lines: remember → write → forget
    // =========================================================================

    /**
     * A survived loop owes the Prompt Book a line, and owes it until the player's book has a
     * page. Covers the cap on owed lines, a write with no book that must not spend them,
     * and the wording of the first and later lines.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void passageOwedBookLines(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        MinecraftServer server = helper.getLevel().getServer();

        // --- The cap: only the oldest owed lines are kept ----------------------------------------
        Ledger bare = new Ledger();
        // Nine lines, more than MAX_BOOK_OWED, so the cap must drop some. The check expects the
        // oldest, "place 1", to stay first.
        for (int i = 1; i <= 9; i++) {
            PassageManager.oweBookLine(bare, new Ledger.Flag(4L, i, "place " + i, ""));
        }
        // Read in order, oldest first, as the check on index 0 assumes.
        List<Ledger.Flag> kept = PassageManager.owedLines(bare);
        check(problems, kept.size() == PassageManager.MAX_BOOK_OWED,
                "cap: " + kept.size() + " owed lines kept");
        check(problems, !kept.isEmpty() && kept.get(0).text().equals("place 1"),
                "cap: the oldest owed line was lost");

        // --- With no book, owed lines stay owed ---------------------------------------------------
        ServerPlayer player = mockPlayer(helper, "sfo-passage-owed");
        UUID uuid = player.getUUID();
        DocumentsData documents = PromptBookWriter.data(server);
        try {
            documents.forget(uuid);     // pristine: this player holds no book yet
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // Clears every owed slot, each found by owedKey for its index, so the count below
            // starts at zero.
            for (int i = 0; i < PassageManager.MAX_BOOK_OWED; i++) {
                ledger.clearFlag(PassageManager.owedKey(i));
            }
            // Two lines from two tunnels. Both must be kept, the second in its own slot rather
            // than over the first.
            PassageManager.oweBookLine(ledger, new Ledger.Flag(4L, 1L, "sfo-first-tunnel", ""));
            PassageManager.oweBookLine(ledger, new Ledger.Flag(4L, 2L, "sfo-second-tunnel", ""));
            check(problems, PassageManager.owedLines(ledger).size() == 2,
                    "the second loop overwrote the first owed line ("
                            + PassageManager.owedLines(ledger).size() + ")");
            PassageManager.writeOwedLines(server, player);
            check(problems, PassageManager.owedLines(ledger).size() == 2,
                    "owed lines were spent with no book");

            // --- A book holding a normal page accepts the debt ------------------------------
            DocumentsData.PlayerDocs docs = documents.of(uuid);
            // One normal page gives the player a book, which the next write is expected to use.
            docs.pages().add(new DocumentsData.Page(List.of(Component.literal("confirmation")),
                    0L, DocumentsData.PageKind.NORMAL));
            PassageManager.writeOwedLines(server, player);
            check(problems, PassageManager.owedLines(ledger).isEmpty(),
                    "owed lines left after the book exists");
            // The page records which tunnel each line named, oldest first.
            List<String> places = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            // Walks every page and entry. It keeps only translatable entries whose key starts with
            // the survived or again prefix and that carry an argument, and takes argument 0 as the
            // place name.
            for (DocumentsData.Page page : docs.pages()) {
                for (Component entry : page.entries()) {
                    if (entry.getContents() instanceof TranslatableContents t
                            && (t.getKey().startsWith(
                            "miralia.passage.book.survived.")
                            || t.getKey().startsWith(
                            "miralia.passage.book.again.")) && t.getArgs().length > 0) {
                        places.add(String.valueOf(t.getArgs()[0]));
                        keys.add(t.getKey());
                    }
                }
            }
            // Order matters: the first owed line must be written first.
            check(problems, places.equals(List.of("sfo-first-tunnel", "sfo-second-tunnel")),
                    "book lines written: " + places);
            // The voice: the first remembered survival gets the full line, later ones the short.
            check(problems, keys.size() == 2
                    && keys.get(0).startsWith("miralia.passage.book.survived.")
                    && keys.get(1).startsWith("miralia.passage.book.again."),
                    "book line voices: " + keys);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error(
                    "[SFO gametest] passageOwedBookLines threw", e);
            problems.add("exception: " + e);
        } finally {
            // Forgets the player's documents again, so no book is left behind.
            documents.forget(uuid);
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // =========================================================================
    //  Dug tunnels: survival digging feeding the real detector
    // =========================================================================

    /**
     * A mock player digs a straight tunnel and a turned one block by block with
     * {@code gameMode.destroyBlock}; a third tunnel is cut without the player. After a
     * delay the detector must accept both dug tunnels and reject the undug one, and the
     * loops must leave every real block as it was.
     */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void passageDugTunnels(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        // 190 up with z unshifted. The filled area spans x -4 to 36, z -3 to 19 and y -2 to 6
        // around this point.
        BlockPos base = new BlockPos(origin.getX(), origin.getY() + 190, origin.getZ());

        List<int[]> forced = new ArrayList<>();
        // Same chunk arithmetic as passageLoop, widened to the whole filled area plus 16 blocks on
        // each side.
        for (int cx = (base.getX() + DUG_X_MIN - 16) >> 4; cx <= (base.getX() + DUG_X_MAX + 16) >> 4; cx++) {
            for (int cz = (base.getZ() + DUG_Z_MIN - 16) >> 4; cz <= (base.getZ() + DUG_Z_MAX + 16) >> 4; cz++) {
                level.getChunk(cx, cz);
                if (level.setChunkForced(cx, cz, true)) forced.add(new int[]{cx, cz});
            }
        }
        // Created before the try, so both the cleanup and the delayed checks can capture it.
        ServerPlayer player = mockPlayer(helper, "sfo-passage-dug");
        List<String> problems = new ArrayList<>();
        // Built here but run at the end of the delayed task, so teardown follows the checks
        // whatever they do.
        Runnable cleanup = () -> {
            PassageManager.end(player, ReturningPassage.EndReason.COMMAND);
            PassageManager.flushLinger(player);
            PassageScarLog.get(level.getServer()).forget(player.getUUID());
            removePlayer(player);
            for (int x = DUG_X_MIN; x <= DUG_X_MAX; x++) {
                for (int z = DUG_Z_MIN; z <= DUG_Z_MAX; z++) {
                    // Uses the same x, z and y bounds as the fill, so every block that was set
                    // returns to air.
                    for (int y = -2; y <= 6; y++) {
                        level.setBlock(base.offset(x, y, z), AIR, FLAGS);
                    }
                }
            }
            for (int[] chunk : forced) level.setChunkForced(chunk[0], chunk[1], false);
        };
        try {
            // Fill the area: stone from X0 on and below the floor, open air before X0.
            for (int x = DUG_X_MIN; x <= DUG_X_MAX; x++) {
                for (int z = DUG_Z_MIN; z <= DUG_Z_MAX; z++) {
                    for (int y = -2; y <= 6; y++) {
                        // Stone from x 0 on at every height, and stone below the floor everywhere.
                        // From y 0 up, x -4 to -1 stays air, the open area the probes approach
                        // from.
                        boolean hill = x >= 0 || y < 0;
                        level.setBlock(base.offset(x, y, z), hill ? STONE : AIR, FLAGS);
                    }
                }
            }
            // Dig with the player: a straight east run and a run turned south. The Z5 cave
            // is set to air directly, so nothing in it counts as dug.
            player.teleportTo(level, base.getX() - 2.5, base.getY(), base.getZ() + 0.5, -90f, 0f);
            // Digs both cells of each slice from x 0 to 33 in order, front to back.
            for (int x = 0; x < DUG_STRAIGHT; x++) {
                dig(player, base.offset(x, 0, 0), problems);
                dig(player, base.offset(x, 1, 0), problems);
            }
            for (int x = 0; x < DUG_TURN_RUN; x++) {
                dig(player, base.offset(x, 0, DUG_TURN_Z), problems);
                dig(player, base.offset(x, 1, DUG_TURN_Z), problems);
            }
            // The branch leaves the last run slice, x 15, and goes south for z 11 to 16.
            for (int z = 1; z <= DUG_TURN_BRANCH; z++) {
                dig(player, base.offset(DUG_TURN_RUN - 1, 0, DUG_TURN_Z + z), problems);
                dig(player, base.offset(DUG_TURN_RUN - 1, 1, DUG_TURN_Z + z), problems);
            }
            for (int x = 0; x < DUG_STRAIGHT; x++) {
                level.setBlock(base.offset(x, 0, DUG_CAVE_Z), AIR, FLAGS);
                level.setBlock(base.offset(x, 1, DUG_CAVE_Z), AIR, FLAGS);
            }
        } catch (RuntimeException e) {
            // A setup failure is recorded. The delayed task then skips the checks but still cleans
            // up.
            MiraLia.LOGGER.error("[SFO gametest] passageDugTunnels setup threw", e);
            problems.add("setup exception: " + e);
        }
        // The checks run 60 ticks after setup instead of in the same tick. Cleanup and finish
        // happen inside the task.
        helper.runAfterDelay(60L, () -> {
            try {
                // Checks run only on a clean setup, so a failed dig can't cascade into misleading
                // detector failures.
                if (problems.isEmpty()) checkDugTunnels(level, base, player, problems);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO gametest] passageDugTunnels threw", e);
                problems.add("exception: " + e);
            } finally {
                cleanup.run();
            }
            finish(helper, problems);
        });
    }

    private static void dig(ServerPlayer player, BlockPos pos, List<String> problems) {
        // destroyBlock must report success and leave air. The mock player claims neither creative
        // nor spectator, so this takes the survival break path. A failure is recorded and the
        // remaining digs go on.
        if (!player.gameMode.destroyBlock(pos) || !player.serverLevel().getBlockState(pos).isAir()) {
            problems.add("dig: could not break " + pos.toShortString());
        }
    }

    /**
     * Checks the detector on the dug tunnels and walks two loops with the mock player: a
     * survived loop in the straight tunnel, and a loop in the turned tunnel ended by a
     * block break.
     */
    private static void checkDugTunnels(ServerLevel level, BlockPos base, ServerPlayer player,
                                        List<String> problems) {
        // Slice 5 at head height must be in the Ledger's dug log, which confirms digging went
        // through the path that records it.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        check(problems, ledger.works().wasDug(level.dimension(), base.offset(5, 1, 0)),
                "dig: the Ledger did not record the tunnel in dugLog");
        // Seed 7 fixes the segment choice. All three eligible calls share this one source, so
        // their order affects the draws.
        RandomSource random = RandomSource.create(7L);
        // Straight tunnel: axis west→east, approached from the open area before it.
        BlockPos before = base.offset(-2, 0, 0);
        // Checked at slice 3 of the straight tunnel, under the stone hill.
        check(problems, PassageDetector.underground(level, base.offset(3, 0, 0)),
                "the dug tunnel is not underground");
        // dugSet reads this level's player-dug cells from the Ledger. eligible probes east from x
        // -2 in the open area.
        Optional<PassageDetector.Candidate> straight = PassageDetector.eligible(level, before,
                Direction.EAST, PassageDetector.dugSet(ledger, level), random);
        check(problems, straight.isPresent(), "detector: the straight dug tunnel was rejected");
        straight.ifPresent(c -> {
            // start 2 is the two open slices at x -2 and -1 before the mouth. tunnelLength
            // excludes them, leaving the 34 dug blocks.
            check(problems, c.corridor().start() == 2 && c.corridor().tunnelLength() == DUG_STRAIGHT,
                    "detector: straight corridor " + c.corridor().start() + "/"
                            + c.corridor().tunnelLength());
            check(problems, c.corridor().dugFraction() >= 0.99f,
                    "detector: dug fraction " + c.corridor().dugFraction());
            check(problems, c.loopLength() >= 12, "detector: L " + c.loopLength());
            // Snapshot box from x -1 to 35, y -1 to 3, z -1 to 1: the tunnel with its walls, floor
            // and ceiling, plus one approach column. This loop is survived.
            loopAndRestore(level, player, c.corridor(), base.offset(DUG_X_MIN + 3, -1, -1),
                    base.offset(DUG_X_MAX - 1, 3, 1), true, "straight", problems);
        });
        // Turned tunnel: 16 straight then 6 south; the corridor ends before the corner.
        BlockPos beforeTurn = base.offset(-2, 0, DUG_TURN_Z);
        Optional<PassageDetector.Candidate> turned = PassageDetector.eligible(level, beforeTurn,
                Direction.EAST, PassageDetector.dugSet(ledger, level), random);
        check(problems, turned.isPresent(), "detector: the dug tunnel with a turn was rejected");
        turned.ifPresent(c -> {
            // 15 excludes the corner slice at x 15, as in the geometry test's turned grid.
            check(problems, c.corridor().start() == 2 && c.corridor().tunnelLength() == DUG_TURN_RUN - 1,
                    "detector: turned corridor " + c.corridor().start() + "/"
                            + c.corridor().tunnelLength());
            // The turned corridor is short, so L may fall below 12. 5 is the smallest accepted,
            // and A + 2L must still fit.
            check(problems, c.loopLength() >= 5 && c.aOffset() + 2 * c.loopLength()
                            <= c.corridor().length(),
                    "detector: turned segment L " + c.loopLength() + " A " + c.aOffset());
            // Snapshot from x -1 to 17, y -1 to 3, z 9 to 17, covering the run and the branch.
            // This loop is ended by a break rather than survived.
            loopAndRestore(level, player, c.corridor(), base.offset(DUG_X_MIN + 3, -1, DUG_TURN_Z - 1),
                    base.offset(DUG_TURN_RUN + 1, 3, DUG_TURN_Z + DUG_TURN_BRANCH + 1), false, "turn",
                    problems);
        });
        // The cave (Z5): nothing dug, so the detector must see no candidate.
        check(problems, PassageDetector.eligible(level, base.offset(-2, 0, DUG_CAVE_Z),
                                Direction.EAST, PassageDetector.dugSet(ledger, level), random)
                        .isEmpty(),
                "detector: an undug cave was accepted");
    }

    /** Walks a loop in the corridor and asserts it leaves every real block untouched. */
    private static void loopAndRestore(ServerLevel level, ServerPlayer player,
                                       PassageDetector.Corridor corridor,
                                       BlockPos from, BlockPos to, boolean survive, String name,
                                       List<String> problems) {
        // Positions are copied to immutable keys because betweenClosed reuses one mutable position
        // while iterating.
        Map<BlockPos, BlockState> snapshot = new HashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            snapshot.put(pos.immutable(), level.getBlockState(pos));
        }
        // The player starts at the corridor's base cell, facing down its axis.
        BlockPos feet = corridor.base();
        player.teleportTo(level, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5,
                corridor.axis().toYRot(), 0f);
        level.getChunkSource().move(player);
        // Starts a loop on the corridor the detector returned, so the loop runs in the tunnel
        // under test.
        check(problems, PassageManager.start(player, corridor, false), name + ": a natural loop did not start");
        ReturningPassage loop = PassageManager.active(player).orElse(null);
        if (loop == null) {
            return;
        }
        int a = loop.aOffset(), l = loop.loopLength();
        walk(player, loop, a + 0.5);
        check(problems, loop.entered(), name + ": not entered after crossing A");
        walk(player, loop, a + l - 0.4);     // B
        walk(player, loop, a + l + 0.3);     // one pass
        double along = loop.corridor().along(player.getX(), player.getZ());
        check(problems, loop.passes() == 1 && Math.abs(along - (a + 0.3)) < 1e-3,
                name + ": the wrap did not bring the player back by L (along " + along + ")");
        if (survive) {
            // Pass 1 is already done, so counting resumes at 2.
            for (int pass = 2; pass <= loop.maxPasses() && PassageManager.isLooping(player); pass++) {
                walk(player, loop, a + l / 2.0);
                walk(player, loop, a + l - 0.4);
                walk(player, loop, a + l + 0.3);
            }
            check(problems, !PassageManager.isLooping(player)
                            && loop.passes() == loop.maxPasses(),
                    name + ": not survived after " + loop.passes() + " of " + loop.maxPasses() + " passes");
        } else {
            // Breaking a block inside the loop ends it.
            BlockEvent.BreakEvent brk = new BlockEvent.BreakEvent(
                    level, corridor.at(a + 1, corridor.hi()[a + 1] + 1, 1), STONE, player);
            // The event targets slice A + 1, one lateral step past that slice's hi bound, at
            // height 1. Posting it runs handlers but removes nothing.
            NeoForge.EVENT_BUS.post(brk);
            check(problems, !PassageManager.isLooping(player), name + ": breaking a block did not end the loop");
        }
        PassageManager.flushLinger(player);
        check(problems, IllusionManager.count(player) == 0,
                name + ": " + IllusionManager.count(player) + " illusions left after the loop");
        // The loop changed no real block.
        int changed = 0;
        for (Map.Entry<BlockPos, BlockState> e : snapshot.entrySet()) {
            // Comparing by reference works because block states are shared canonical instances.
            // Any other state at a position counts as a change.
            if (level.getBlockState(e.getKey()) != e.getValue()) changed++;
        }
        check(problems, changed == 0, name + ": " + changed + " real blocks changed by the loop");
    }

    // =========================================================================
    //  Helpers
    // =========================================================================

    /** Teleports the mock player to an along-position and notifies chunk tracking, as a tick would. */
    private static void walk(ServerPlayer player, ReturningPassage loop, double along) {
        // Converts the along coordinate into a world position inside the loop's corridor.
        Vec3 p = PassageManager.pointAlong(loop, along);
        // Yaw and pitch are kept, so a set facing, such as the look-back, persists across walks.
        player.teleportTo(player.serverLevel(), p.x, p.y, p.z, player.getYRot(), player.getXRot());
        player.serverLevel().getChunkSource().move(player);
        // Lets the loop react to the new position as a server tick would. The pass, entry and wrap
        // checks depend on this call.
        PassageManager.tickLoop(player);
    }

    /** Stone block with a 1-wide 2-tall air tunnel east of {@code base} for {@code length} blocks. */
    private static void buildTunnel(ServerLevel level, BlockPos base, int length) {
        // The box reaches two blocks past each end and is 5 wide and 6 high, so the air run x 0 to
        // length - 1 is sealed on every side. For 44 that is 48 × 5 × 6 = 1,440 blocks set.
        for (int i = -2; i <= length + 1; i++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    BlockPos p = base.offset(i, dy, dz);
                    // Air only in the centre row, at the floor and one above, which makes a 1×2
                    // tunnel.
                    boolean inside = i >= 0 && i < length && dz == 0 && (dy == 0 || dy == 1);
                    level.setBlock(p, inside ? AIR : STONE, FLAGS);
                }
            }
        }
    }

    private static void clearTunnel(ServerLevel level, BlockPos base, int length) {
        // Same bounds as buildTunnel, so every block it set returns to air.
        for (int i = -2; i <= length + 1; i++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    level.setBlock(base.offset(i, dy, dz), AIR, FLAGS);
                }
            }
        }
    }

    /** A {@link BlockGetter} over a sparse map — every untouched cell is stone. */
    private static final class FakeGetter implements BlockGetter {
        /**
         * Holds only cells written by set or carve. Keys are immutable copies, so a mutable
         * position passed in can't change a key later.
         */
        private final Map<BlockPos, BlockState> blocks = new HashMap<>();

        void set(BlockPos pos, BlockState state) {
            blocks.put(pos.immutable(), state);
        }

        /** Carves air: {@code length} along the axis, lateral {@code lo..hi}, {@code height} up, from {@code from}. */
        void carve(BlockPos from, Direction axis, int length, int lo, int hi, int height) {
            // Lateral offsets go to the axis's clockwise side: south for east, north for west,
            // east for north.
            Direction side = axis.getClockWise();
            for (int i = 0; i < length; i++) {
                for (int lat = lo; lat <= hi; lat++) {
                    for (int dy = 0; dy < height; dy++) {
                        set(from.relative(axis, i).relative(side, lat).above(dy), AIR);
                    }
                }
            }
        }

        @Nullable
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Any cell never set reads as stone, so carved shapes are enclosed in rock without
            // storing it.
            return blocks.getOrDefault(pos, STONE);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluid follows the stored state, so carved air and default stone both report no
            // fluid.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            // With getMinBuildHeight at -64, this gives the build range -64 up to 320. The carved
            // cells at y 0 to 3 lie well inside it.
            return 384;
        }

        @Override
        public int getMinBuildHeight() {
            return -64;
        }
    }

    /** A mock server player joined through a mock connection. */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // nameUUIDFromBytes gives the same UUID for the same name on every run, so each test's
        // player keeps a stable identity.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass reports neither spectator nor creative, so the player acts as in
        // survival, which the dig test relies on.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return false;
            }
        };
        // A serverbound connection with no real network behind it.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Constructing the embedded channel with the connection registers it as the channel's
        // handler, giving it a live in-memory channel to write to.
        new EmbeddedChannel(connection);
        // Sets up NeoForge's network registry on the mock connection before the player joins.
        NetworkRegistry.configureMockConnection(connection);
        // Joins the player into the server's player list, as a login would.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        try {
            // Removes only a player that is still listed, so a second cleanup call does nothing.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            // Failures are logged rather than thrown, so the rest of the cleanup still runs.
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }

    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) {
            problems.add(message);
        }
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        // Every problem goes to the log, but the failure message shows at most the first five.
        // With 7 problems it reads "7 problem(s): ", then five messages joined by " | ", then " |
        // ...".
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] passage: {}", p));
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems.subList(0, Math.min(5, problems.size())))
                + (problems.size() > 5 ? " | ..." : ""));
    }
}
