/*
 * Game tests for the Understudy feature. They run pure checks of the name-typo and
 * rehearsal-planning arithmetic, then in-world checks of spawning and visibility, the replay and
 * route goals, saving absence profiles, and the command tree. Most tests gather failure messages
 * through check and report them together through finish, so one run shows every broken rule
 * instead of stopping at the first. Throwables are caught and turned into problems. Tests that
 * need a player get one from mockPlayer and clear it away with removePlayer (and any Understudy
 * with despawn) in a finally block, so later tests in the shared batch start from a clean server.
 * performRouteGoal uses the helper's sequence API instead, because it has to wait for real ticks.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.understudy.AbsenceProfiles;
import com.miralia.somethingfeelsoffremasteredmod.understudy.NameTypos;
import com.miralia.somethingfeelsoffremasteredmod.understudy.PerformRouteGoal;
import com.miralia.somethingfeelsoffremasteredmod.understudy.RehearsalPlanner;
import com.miralia.somethingfeelsoffremasteredmod.understudy.ReplayTrackGoal;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * End-to-end tests for the Understudy.
 *
 * <p>Every test runs in the {@code empty} template; positions are relative to it.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class UnderstudyGameTests {

	/**
	 * Template name shared by every test; because the class is marked
	 * PrefixGameTestTemplate(false), the name is used as is, without the class name in front.
	 */
	private static final String EMPTY = "empty";

	/** The typo must be exactly one substitution and stable across calls. */
	@GameTest(template = EMPTY)
	public static void nameTypos(final GameTestHelper helper) {
		// Collected messages; an empty list at the end is what makes finish report success.
		final List<String> problems = new ArrayList<>();
		// The inputs cover mixed case, an underscore, a single character, only digits and a run of
		// one repeated letter, so substitution is tested where there are few or no distinct
		// characters to swap.
		for (final String real : new String[]{"Notch", "jeb_", "Dinnerbone", "xxx", "q", "0000", "Steve", "Alex", "MMMM"}) {
			final String typo = NameTypos.typo(real);
			check(problems, NameTypos.isTypoOf(typo, real), real + " -> " + typo + " is not exactly one character off");
			// Calling typo a second time on the same input and comparing the two results is what
			// shows it is deterministic.
			check(problems, typo.equals(NameTypos.typo(real)), real + ": the typo is not deterministic");
		}
		check(problems, NameTypos.typo("Notch").equals("N0tch"), "the strongest look-alike (o for 0) comes first: " + NameTypos.typo("Notch"));
		check(problems, NameTypos.typo("").isEmpty(), "an empty name stays empty");
		// An identical string has zero differences, so it must not count as one substitution.
		check(problems, !NameTypos.isTypoOf("abc", "abc"), "a name is not its own typo");
		finish(helper, problems);
	}

	/** The planner's arithmetic: wrapping hour distance, segment cutting. */
	@GameTest(template = EMPTY)
	public static void rehearsalPlanner(final GameTestHelper helper) {
		final List<String> problems = new ArrayList<>();
		// Going forward from 23 to 1 passes midnight and is 2 hours, not the 22 a plain
		// subtraction would give.
		check(problems, RehearsalPlanner.hourDistance(23, 1) == 2, "hour distance wraps around midnight");
		// 6 and 18 are 12 hours apart either way round, the largest distance the wrapping allows.
		check(problems, RehearsalPlanner.hourDistance(6, 18) == 12, "hour distance is at most 12");

		final Level level = helper.getLevel();
		final List<Ledger.TrackPoint> run = new ArrayList<>();
		// 120 points along x, one per tick, all with yaw -90.
		for (int i = 0; i < 120; i++) {
			// The first argument is the loop index, so the points lie one block apart from x 0 to
			// 119.
			run.add(new Ledger.TrackPoint(i, 0.0F, 0.0F, -90.0F, 0.0F, (byte) 8));
		}
		final ResourceLocation tool = ResourceLocation.withDefaultNamespace("stick");
		// Both tracks share hour 18 and the same points. Only the first number differs (4 versus
		// 5), and planTrack below is asked for 5, so only the first counts as an earlier day.
		final Ledger.GhostTrack yesterday = new Ledger.GhostTrack(4L, 18, level.dimension(), tool, 0.0, 64.0, 0.0, run);
		final Ledger.GhostTrack today = new Ledger.GhostTrack(5L, 18, level.dimension(), tool, 0.0, 64.0, 0.0, run);
		final Vec3 viewer = new Vec3(0.0, 64.0, 0.0);

		// Ask for the part of the run 40..80 blocks from the viewer.
		final Optional<RehearsalPlanner.TrackPlan> plan = RehearsalPlanner.planTrack(
				List.of(yesterday), level.dimension(), viewer, 5L, 18, false, 40.0, 80.0);
		// With the viewer at x 0 and the points at whole-block steps, the 40..80 band holds x 40
		// through 80 inclusive, which gives the 41 points checked next.
		check(problems, plan.isPresent(), "no plan for a track that crosses 40..80 blocks");
		plan.ifPresent(p -> {
			// One point per block from 40 to 80.
			check(problems, p.points().size() == 41, "segment length " + p.points().size() + " (expected 41 points)");
			check(problems, Math.abs(p.start().x - 40.0) < 1e-6, "segment starts at x " + p.start().x);
			check(problems, p.heldItem().equals(tool), "the held item follows the track");
			// from(3) must move the start forward along the segment, not back toward the viewer.
			check(problems, p.from(3).start().x > p.start().x, "a later spawn point is further along");
		});

		// Only tracks from an earlier day are rehearsed unless forced ...
		check(problems, RehearsalPlanner.planTrack(List.of(today), level.dimension(),
				viewer, 5L, 18, false, 40.0, 80.0).isEmpty(), "today's track must not be rehearsed (an earlier day only)");
		// The same call with the forced flag true must ignore the earlier-day rule.
		check(problems, RehearsalPlanner.planTrack(List.of(today), level.dimension(),
				viewer, 5L, 18, true, 40.0, 80.0).isPresent(), "forced rehearsals may use today's track");
		// ... and a track nowhere near the viewer is no use at all.
		check(problems, RehearsalPlanner.planTrack(List.of(yesterday), level.dimension(),
				viewer.add(500.0, 0.0, 0.0), 5L, 18, false, 40.0, 80.0).isEmpty(), "a track far away gives no plan");

		// Distances from the viewer at (0, 64, 0): the first mark is 50 blocks away and inside the
		// band; the second is 10 and too close; the third is sqrt(60² + 10²) ≈ 60.8 and inside.
		// That leaves the two marks expected below.
		final List<Ledger.Mark> marks = List.of(
				new Ledger.Mark(GlobalPos.of(level.dimension(), new BlockPos(50, 64, 0)), 300, 0.0F, 3L),
				new Ledger.Mark(GlobalPos.of(level.dimension(), new BlockPos(10, 64, 0)), 200, 0.0F, 3L),
				new Ledger.Mark(GlobalPos.of(level.dimension(), new BlockPos(60, 64, 10)), 100, 0.0F, 3L));
		final List<Ledger.Mark> walk = RehearsalPlanner.planMarks(marks, level.dimension(), viewer, 40.0, 80.0, 5);
		check(problems, walk.size() == 2, "mark walk uses the two marks 40..80 away, found " + walk.size());
		finish(helper, problems);
	}

	/** Spawn, privacy, naming, saving, and a clean despawn. */
	@GameTest(template = EMPTY, batch = "sfo_understudy", timeoutTicks = 200)
	public static void privateUnderstudy(final GameTestHelper helper) {
		// Two players are needed: the target, and another player who must not see a private
		// Understudy.
		final ServerPlayer alex = mockPlayer(helper, "sfo-us-target");
		final ServerPlayer eve = mockPlayer(helper, "sfo-us-other");
		final List<String> problems = new ArrayList<>();
		try {
			final Vec3 center = helper.absoluteVec(new Vec3(0.5, 1.0, 0.5));
			// Despawning first clears anything a previous test in the batch left for the same
			// name-derived UUID.
			UnderstudyManager.despawn(alex); // a leftover from an earlier test
			final boolean spawned = UnderstudyManager.standStill(alex, center, 0.0F, 200, false, "");
			check(problems, spawned, "standStill did not spawn an Understudy");

			final Optional<UnderstudyEntity> maybe = UnderstudyManager.active(alex);
			check(problems, maybe.isPresent(), "no active Understudy after a spawn");
			maybe.ifPresent(it -> {
				check(problems, it.broadcastToPlayer(alex), "its target does not receive it");
				check(problems, !it.broadcastToPlayer(eve), "another player receives a private Understudy");
				check(problems, !it.shouldBeSaved(), "an Understudy must never be saved");
				check(problems, it.isInvulnerableTo(helper.getLevel().damageSources().playerAttack(eve)),
						"an Understudy can be hurt");
				check(problems, !it.canBeCollidedWith() && !it.isPushable() && !it.canBeHitByProjectile(),
						"an Understudy is touchable");
				// Either name is accepted here, since only a STAND_IN is required to carry the
				// typo.
				check(problems, it.getName().getString().equals(alex.getGameProfile().getName())
								|| NameTypos.isTypoOf(it.getName().getString(), alex.getGameProfile().getName()),
						"its name is not its target's: " + it.getName().getString());
				if (it.stage() == UnderstudyStage.STAND_IN) {
					// A STAND_IN wears a name one character off its target's.
					check(problems, NameTypos.isTypoOf(it.getName().getString(), alex.getGameProfile().getName()),
							"a STAND_IN's name has no typo");
				}
				// A borrowed face is hidden from the player it copies and
				// shown to its viewers.
				it.setTargetSees(false);
				// Adding the other player as a viewer while setTargetSees is false reverses who
				// receives the entity.
				it.addViewer(eve.getUUID());
				check(problems, !it.broadcastToPlayer(alex), "a borrowed face is shown to the friend it copies");
				check(problems, it.broadcastToPlayer(eve), "a borrowed face is not shown to its viewer");
				// Making it public must override both the viewer list and setTargetSees, so both
				// players receive it.
				it.setPublic(true);
				check(problems, it.broadcastToPlayer(alex) && it.broadcastToPlayer(eve), "a public Understudy is hidden");
			});

			// despawn returns true only when it found and removed an Understudy.
			check(problems, UnderstudyManager.despawn(alex), "despawn found nothing");
			// When nothing was ever spawned, the orElse(true) lets this check pass; that failure
			// is already recorded above.
			check(problems, maybe.map(Entity::isRemoved).orElse(true), "the entity survived despawn");
			check(problems, UnderstudyManager.active(alex).isEmpty(), "still active after despawn");

			// The fallback swing gaps must still be positive.
			final int[] gaps = UnderstudyManager.lastSwingGaps(alex);
			// After despawn, the gaps must still be a two-element array of positive values.
			check(problems, gaps.length == 2 && gaps[0] > 0 && gaps[1] > 0, "swing gaps fallback");
		} catch (final Throwable t) {
			// Throwable is caught so that both assertion errors and runtime exceptions become
			// problems and finish still runs.
			problems.add("threw " + t);
			MiraLia.LOGGER.error("[SFO gametest] privateUnderstudy failed", t);
		} finally {
			// A second despawn in finally clears the Understudy even when the body threw partway.
			UnderstudyManager.despawn(alex);
			removePlayer(alex);
			removePlayer(eve);
		}
		finish(helper, problems);
	}

	/** The replay goal: a pause in the run, and a wall in the way. */
	@GameTest(template = EMPTY, batch = "sfo_understudy", timeoutTicks = 100)
	public static void replayGoal(final GameTestHelper helper) {
		final List<String> problems = new ArrayList<>();
		final ServerLevel level = helper.getLevel();
		try {
			// The entity is created but never added to the level; the test drives each goal by
			// hand with start, tick and stop.
			final UnderstudyEntity entity = ModEntities.UNDERSTUDY.get().create(level);
			check(problems, entity != null, "no Understudy entity");
			if (entity != null) {
				// 0.3 blocks per frame, standing still for frames 5..9.
				final List<Vec3> frames = new ArrayList<>();
				final List<float[]> turns = new ArrayList<>();
				// Trace: x goes 0.8, 1.1, 1.4, 1.7, 2.0 for frames 0..4. It stays 2.0 for frames
				// 5..9, then rises to 3.5 at frame 14, so the track has a single stretch standing
				// still.
				double x = 0.5;
				for (int i = 0; i < 15; i++) {
					if (i < 5 || i >= 10) x += 0.3;
					frames.add(helper.absoluteVec(new Vec3(x, 2.0, 2.5)));
					turns.add(new float[]{-90.0F, 0.0F});
				}
				final List<Vec3> pauses = new ArrayList<>();
				// A one-element array lets the anonymous listener set a flag, since a captured
				// local cannot be reassigned.
				final boolean[] finished = new boolean[1];
				final ReplayTrackGoal goal = new ReplayTrackGoal(entity, frames, turns, true, new ReplayTrackGoal.Listener() {
					@Override
					public void onPauseLeft(final Vec3 at) {
						pauses.add(at);
					}

					@Override
					public void onFinished(final Vec3 end) {
						finished[0] = true;
					}
				});
				goal.start();
				// The 400-tick cap ends the loop even if the goal never reports finished.
				for (int t = 0; t < 400 && !goal.finished(); t++) {
					goal.tick();
				}
				goal.stop();
				check(problems, finished[0], "the replay never finished");
				check(problems, pauses.size() == 1, "expected exactly one pause, got " + pauses.size());
				if (!pauses.isEmpty()) {
					// The pause position must lie within 0.01 of frame 5, the relative point x 2.0
					// where the track stops moving.
					check(problems, pauses.get(0).distanceTo(frames.get(5)) < 0.01,
							"the pause is not where it stood");
				}

				// A stone block across a straight run: the replay must stand
				// at it and then get past without walking through it.
				helper.setBlock(new BlockPos(2, 3, 2), Blocks.STONE);
				final List<Vec3> straight = new ArrayList<>();
				final List<float[]> straightTurns = new ArrayList<>();
				for (int i = 0; i < 13; i++) {
					// Points run from relative x 0.5 to 4.1 in 0.3 steps, straight through the
					// stone placed at x 2..3.
					straight.add(helper.absoluteVec(new Vec3(0.5 + 0.3 * i, 2.0, 2.5)));
					straightTurns.add(new float[]{-90.0F, 0.0F});
				}
				// This replay passes false and no listener, so nothing is notified about pauses or
				// the end.
				final ReplayTrackGoal walled = new ReplayTrackGoal(entity, straight, straightTurns, false, null);
				walled.start();
				// The forbidden band is the stone's x span 2..3 widened by 0.15 on each side;
				// being anywhere in it counts as walking through.
				final double wallMin = helper.absoluteVec(new Vec3(1.85, 0.0, 0.0)).x;
				final double wallMax = helper.absoluteVec(new Vec3(3.15, 0.0, 0.0)).x;
				int stillTicks = 0;
				int longestStill = 0;
				double lastX = entity.getX();
				boolean inside = false;
				for (int t = 0; t < 400 && !walled.finished(); t++) {
					walled.tick();
					final double ex = entity.getX();
					inside |= ex > wallMin && ex < wallMax;
					// Counts consecutive ticks with an unchanged x and resets to 0 on any
					// movement.
					stillTicks = Math.abs(ex - lastX) < 1e-6 ? stillTicks + 1 : 0;
					longestStill = Math.max(longestStill, stillTicks);
					lastX = ex;
				}
				walled.stop();
				check(problems, walled.finished(), "the walled replay never finished");
				// The last track point is at relative x 4.1, so ending beyond wallMax means it got
				// around or over the stone.
				check(problems, entity.getX() > wallMax, "it never got past the wall (x " + entity.getX() + ")");
				check(problems, !inside, "it walked through a wall");
				// At least 45 unmoving ticks in a row must show a real stop at the wall, not a
				// brief stall.
				check(problems, longestStill >= 45,
						"it did not stand at the wall (longest stop " + longestStill + " ticks)");
				// After stop, the entity's noPhysics flag must be off.
				check(problems, !entity.noPhysics, "noPhysics left on after the replay");
			}
		} catch (final Throwable t) {
			problems.add("threw " + t);
			MiraLia.LOGGER.error("[SFO gametest] replayGoal failed", t);
		}
		finish(helper, problems);
	}

	/** Stops are reached in order. */
	@GameTest(template = EMPTY, batch = "sfo_understudy", timeoutTicks = 100)
	public static void performRouteGoal(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		final UnderstudyEntity entity = ModEntities.UNDERSTUDY.get().create(level);
		if (entity == null) {
			helper.fail("no Understudy entity");
			return;
		}
		final Vec3 start = helper.absoluteVec(new Vec3(1.5, 2.0, 3.5));
		// Starts half a block from the first stop, facing yaw 180.
		entity.moveTo(start.x, start.y, start.z, 180.0F, 0.0F);
		// Unlike replayGoal, the entity is added to the level, so the route goal runs through the
		// entity's own ticking.
		level.addFreshEntity(entity);

		final List<PerformRouteGoal.Stop> stops = List.of(
				PerformRouteGoal.Stop.at(helper.absoluteVec(new Vec3(1.5, 2.0, 2.0)), 4),
				PerformRouteGoal.Stop.at(helper.absoluteVec(new Vec3(3.0, 2.0, 1.5)), 4));
		final List<Integer> reached = new ArrayList<>();
		final boolean[] done = new boolean[1];
		// reached::add records each stop index in the order it is reached; the second callback
		// marks the route done.
		final PerformRouteGoal goal = new PerformRouteGoal(entity, stops, 1.0, reached::add, () -> done[0] = true, null);
		entity.addBehaviourGoal(1, goal);

		// Five seconds for two short hops; the entity is discarded afterwards either way.
		helper.runAfterDelay(100, entity::discard);
		// thenWaitUntil re-runs its check each tick until the check stops throwing. If the test
		// times out first, the last thrown message, with the stop index, arrivals and position,
		// becomes the failure.
		helper.startSequence()
				.thenWaitUntil(() -> {
					if (!done[0]) {
						throw new GameTestAssertException("the route did not finish in 5 s: at stop "
								+ goal.index() + " of " + stops.size() + ", arrived at " + reached
								+ ", entity at " + helper.relativeVec(entity.position()));
					}
				})
				.thenExecute(() -> {
					entity.discard();
					// Exactly [0, 1] is required, so a skipped stop, a repeated stop or a wrong
					// order all fail.
					if (!reached.equals(List.of(0, 1))) {
						throw new GameTestAssertException("stops reached out of order or skipped: " + reached);
					}
				})
				.thenSucceed();
	}

	/** The absence profile follows the player and survives a save. */
	@GameTest(template = EMPTY, batch = "sfo_understudy", timeoutTicks = 200)
	public static void absenceProfiles(final GameTestHelper helper) {
		final ServerPlayer alex = mockPlayer(helper, "sfo-us-absent");
		final List<String> problems = new ArrayList<>();
		try {
			final MinecraftServer server = helper.getLevel().getServer();
			final ServerLevel level = helper.getLevel();
			final AbsenceProfiles absence = AbsenceProfiles.get(server);

			// update must create a profile for a player who had none.
			absence.update(alex);
			final Optional<AbsenceProfiles.Profile> profile = absence.profile(alex.getUUID());
			check(problems, profile.isPresent(), "no profile after update");

			// Saving into a fresh tag and loading it into a separate instance tests the round trip
			// without touching the live one.
			final CompoundTag tag = absence.save(new CompoundTag(), level.registryAccess());
			final AbsenceProfiles restored = AbsenceProfiles.load(tag, level.registryAccess());
			check(problems, restored.profile(alex.getUUID())
					.map(it -> it.name().equals(alex.getGameProfile().getName())).orElse(false),
					"the profile did not survive a save and load");

			// Only the live instance is asked to forget; the restored copy is not used again.
			absence.forget(alex.getUUID());
			check(problems, absence.profile(alex.getUUID()).isEmpty(), "forget did not forget");
		} catch (final Throwable t) {
			problems.add("threw " + t);
			MiraLia.LOGGER.error("[SFO gametest] absenceProfiles failed", t);
		} finally {
			removePlayer(alex);
		}
		finish(helper, problems);
	}

	/** The command tree, dispatched as an op-4 player. */
	@GameTest(template = EMPTY, batch = "sfo_understudy", timeoutTicks = 200)
	public static void commands(final GameTestHelper helper) {
		final MinecraftServer server = helper.getLevel().getServer();
		final ServerPlayer alex = mockPlayer(helper, "sfo-us-commands");
		final CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
		// Permission level 4 clears any operator requirement in the tree, and suppressed output
		// keeps command feedback from going to the mock player.
		final CommandSourceStack op = alex.createCommandSourceStack().withPermission(4).withSuppressedOutput();

		// With and without a named player where a command takes one.
		final String[] lines = {
				"sfo understudy spawn stand_in",
				"sfo understudy spawn reader sfo-us-commands",
				"sfo understudy spawn perfect",
				"sfo understudy despawn",
				"sfo understudy rehearse",
				"sfo understudy rehearse sfo-us-commands",
				"sfo understudy despawn sfo-us-commands"
		};
		final List<String> problems = new ArrayList<>();
		try {
			for (final String line : lines) {
				try {
					// Lines are dispatched without a leading slash; each has its own try, so one
					// failing line does not skip the rest.
					dispatcher.execute(line, op);
				} catch (final CommandSyntaxException e) {
					// A syntax exception means the tree rejected the line; other throwables below
					// are failures while running it.
					problems.add("/" + line + ": does not parse (" + e.getMessage() + ")");
				} catch (final Throwable t) {
					problems.add("/" + line + ": threw " + t);
					MiraLia.LOGGER.error("[SFO gametest] /{} failed", line, t);
				}
			}
		} finally {
			// Spawn commands may leave an Understudy, so it is despawned before the player leaves.
			UnderstudyManager.despawn(alex);
			removePlayer(alex);
		}
		finish(helper, problems);
	}

	/** A mock player joined through a mock connection and placed in the test room. */
	private static ServerPlayer mockPlayer(final GameTestHelper helper, final String name) {
		// The UUID comes from nameUUIDFromBytes, so the same name gives the same UUID in every
		// run.
		final MinecraftServer server = helper.getLevel().getServer();
		// The profile's UUID is derived from the name; every mock player is
		// removed again at the end of its test.
		final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name),
				false);
		// The subclass reports neither spectator nor creative, whatever game mode the server
		// assigns.
		final ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
				cookie.clientInformation()) {
			// Always a survival-mode player.
			@Override
			public boolean isSpectator() {
				return false;
			}

			@Override
			public boolean isCreative() {
				return false;
			}
		};

		// A serverbound connection bound to an EmbeddedChannel carries packets in memory without a
		// network socket.
		final Connection connection = new Connection(PacketFlow.SERVERBOUND);
		new EmbeddedChannel(connection); // binds the connection to an in-memory channel
		// NeoForge configures the mock connection for its networking before placeNewPlayer sends
		// anything over it.
		NetworkRegistry.configureMockConnection(connection);

		// Joining through the player list makes the server track the player, as removePlayer and
		// lookups by UUID expect.
		server.getPlayerList().placeNewPlayer(connection, player, cookie);

		// The player is moved to relative (2.5, 1, 2.5) so that it stands inside the test
		// structure.
		final Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
		player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0.0F, 0.0F);
		return player;
	}

	/**
	 * Removes the player only while still listed, so calling it twice is harmless. A
	 * RuntimeException is logged instead of thrown, so cleanup in a finally block cannot hide the
	 * test's own result.
	 */
	private static void removePlayer(final ServerPlayer player) {
		try {
			if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
				player.server.getPlayerList().remove(player);
			}
		} catch (final RuntimeException e) {
			MiraLia.LOGGER.warn("[SFO gametest] could not remove {}", player.getGameProfile().getName(), e);
		}
	}

	/**
	 * Records the message only when the condition fails; it never throws, so later checks still
	 * run.
	 */
	private static void check(final List<String> problems, final boolean ok, final String message) {
		if (!ok) {
			problems.add(message);
		}
	}

	/**
	 * Succeeds on an empty list. Otherwise it logs every problem, but the failure message shows
	 * the total and at most the first five. For example, 7 problems give "7 problem(s): " followed
	 * by five messages joined with " | ".
	 */
	private static void finish(final GameTestHelper helper, final List<String> problems) {
		if (problems.isEmpty()) {
			helper.succeed();
			return;
		}
		problems.forEach(it -> MiraLia.LOGGER.error("[SFO gametest] {}", it));
		helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
	}
}
