package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Predicts the player's next action from measured habits and current movement.
 *
 * <p>The latest prediction is offered to the prompter; once it is whispered, the player acting
 * it out within {@link #WINDOW_TICKS} is recorded in the ledger as done "as written" and
 * reported to the registered listeners.
 */
public final class NextActionPredictor {

	/** Evaluation cadence, ticks. */
	public static final int PERIOD = 10;
	/** A whispered word acted out within this window counts as done as written. */
	public static final long WINDOW_TICKS = 120L;
	/** An offered prediction is no longer current after this. */
	private static final long OFFER_TICKS = 60L;
	/** Lang key prefix for the whisper line ({@link Word#lineKey}). */
	public static final String LINE_KEY_PREFIX = "miralia.ledger.prompter.";

	private NextActionPredictor() {}

	/** The twelve prompter words, each bound to its own voiced sound and lang key. */
	public enum Word {
		LEFT(ModSounds.PROMPTER_LEFT),
		RIGHT(ModSounds.PROMPTER_RIGHT),
		UP(ModSounds.PROMPTER_UP),
		DOWN(ModSounds.PROMPTER_DOWN),
		CHEST(ModSounds.PROMPTER_CHEST),
		BED(ModSounds.PROMPTER_BED),
		DOOR(ModSounds.PROMPTER_DOOR),
		EAT(ModSounds.PROMPTER_EAT),
		JUMP(ModSounds.PROMPTER_JUMP),
		STOP(ModSounds.PROMPTER_STOP),
		HOME(ModSounds.PROMPTER_HOME),
		AGAIN(ModSounds.PROMPTER_AGAIN);

		private final Supplier<SoundEvent> sound;

		Word(Supplier<SoundEvent> sound) {
			this.sound = sound;
		}

		public SoundEvent sound() {
			return sound.get();
		}

		public String id() {
			return this.name().toLowerCase(Locale.ROOT);
		}

		public String lineKey() {
			return LINE_KEY_PREFIX + this.id();
		}
	}

	/** A predicted word, the tick it was made, and the block it points at, if any. */
	public record Prediction(Word word, long tick, Optional<BlockPos> target) {}

	private static final class State {
		@Nullable
		Prediction offered;
		@Nullable
		Prediction whispered;
		long whisperedAt;

		// AGAIN detectors
		@Nullable
		BlockPos lastContainer;
		long lastContainerClosed = Long.MIN_VALUE;
		@Nullable
		ResourceLocation breakType;
		int breakStreak;

		// approaches to the most-opened container, and how many of them ended in opening it
		boolean nearContainer;
		boolean openedThisApproach;
		int approaches;
		int approachOpens;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Copy-on-write, so a listener may register while fulfil is iterating.
	 */
	private static final List<BiConsumer<ServerPlayer, Word>> FULFILLED =
			new CopyOnWriteArrayList<>();

	public static void bootstrap() {
		ServerScheduler.perPlayer(PERIOD, "ledger.next_action", NextActionPredictor::evaluate);
	}

	/** Registers a listener called when the player acts out a whispered word in time. */
	public static void onFulfilled(BiConsumer<ServerPlayer, Word> listener) {
		FULFILLED.add(listener);
	}

	/** The latest offered prediction, if it is still fresh. */
	public static Optional<Prediction> current(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state != null && state.offered != null
				&& player.server.getTickCount() - state.offered.tick <= OFFER_TICKS) {
			return Optional.of(state.offered);
		}
		return Optional.empty();
	}

	/** Called by the prompter when it speaks — arms "as written" for {@link #WINDOW_TICKS}. */
	public static void whispered(ServerPlayer player, Word word) {
		State state = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		// The target carries over only when the prompter speaks the word that was offered. A STOP
		// whispered without a matching offer has no target and can never be fulfilled by
		// stillness.
		Optional<BlockPos> target = state.offered != null && state.offered.word == word
				? state.offered.target : Optional.empty();
		state.whispered = new Prediction(word, player.server.getTickCount(), target);
		state.whisperedAt = player.server.getTickCount();
		// Cleared so the same prediction is not offered again.
		state.offered = null;
	}

	/** Whether a whispered word is still waiting to be acted out. */
	public static boolean pending(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		return state != null && state.whispered != null
				&& player.server.getTickCount() - state.whisperedAt <= WINDOW_TICKS;
	}

	// ---- fulfilment signals ----

	/** An action reported by another recorder; reopening a recently closed container also counts as AGAIN. */
	public static void onAction(ServerPlayer player, Word word, @Nullable BlockPos pos) {
		State state = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		if (word == Word.CHEST && pos != null) {
			long now = player.server.getTickCount();
			if (pos.equals(state.lastContainer)
					&& now - state.lastContainerClosed <= 400L) {
				fulfil(player, state, Word.AGAIN);
			}
			// Updated after the AGAIN check, so that check compares against the previous open, not
			// this one.
			state.lastContainer = pos.immutable();
			// Counts at most one open per approach; trackApproach resets the flag on the next
			// approach.
			if (state.nearContainer && !state.openedThisApproach) {
				state.openedThisApproach = true;
				state.approachOpens++;
			}
		}
		fulfil(player, state, word);
	}

	/** A container screen closed. */
	public static void onContainerClosed(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state != null && state.lastContainer != null) {
			state.lastContainerClosed = player.server.getTickCount();
		}
	}

	/** A block the player broke; ten in a row of one type counts as AGAIN. */
	public static void onBreak(ServerPlayer player, ResourceLocation block) {
		State state = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		if (block.equals(state.breakType)) {
			state.breakStreak++;
		} else {
			state.breakType = block;
			state.breakStreak = 1;
		}
		// Equality fires once per streak; breaks eleven, twelve and on do not fire again.
		if (state.breakStreak == 10) {
			fulfil(player, state, Word.AGAIN);
		}
	}

	/** The player left a cell through an exit (fulfils a whispered turn). */
	static void onCellExit(ServerPlayer player, int entry, int exit) {
		State state = STATES.get(player.getUUID());
		// Cell exits matter only while a whisper is pending.
		if (state == null || state.whispered == null) {
			return;
		}
		Word turn = relative(entry, exit);
		if (turn != null) {
			fulfil(player, state, turn);
		}
	}

	private static void fulfil(ServerPlayer player, State state, Word word) {
		Prediction whispered = state.whispered;
		// Only the whispered word counts; any other action leaves the pending whisper in place.
		if (whispered == null || whispered.word != word) {
			return;
		}
		long now = player.server.getTickCount();
		// The whisper is consumed before the window check, so a late match still clears it and a
		// word can fulfil at most once.
		state.whispered = null;
		if (now - state.whisperedAt > WINDOW_TICKS) {
			return;
		}
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		ledger.bumpTally("as_written");
		String place = PlaceNamer.here(player).text();
		ledger.addPrediction(new Ledger.Prediction(
				DayClock.dayIndex(), DayClock.hourOfDay(), place, word.lineKey(), true));
		MiraLia.LOGGER.debug("[SFO] {} did as written: {}",
				player.getGameProfile().getName(), word.id());
		for (BiConsumer<ServerPlayer, Word> listener : FULFILLED) {
			// A failing listener neither stops the others nor undoes the ledger entry, which is
			// written first.
			try {
				listener.accept(player, word);
			} catch (RuntimeException e) {
				MiraLia.LOGGER.error("[SFO] as-written listener failed", e);
			}
		}
	}

	// ---- the prediction itself (priority order; first match wins) ----

	private static void evaluate(ServerPlayer player) {
		if (DescentManager.phase(player.server).id() < 3
				|| player.isSpectator() || player.isSleeping()) {
			return;
		}
		State state = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		long now = player.server.getTickCount();
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
		boolean sameDim = hearth.isPresent()
				&& hearth.get().dimension() == player.level().dimension();
		boolean inHearth = sameDim && DirectorHooks.isInHearthArea(
				hearth.get(), true, player.blockPosition());

		// settle the pending whisper first: HOME / STOP fulfil by arrival/stillness
		if (state.whispered != null) {
			if (now - state.whisperedAt > WINDOW_TICKS) {
				state.whispered = null;
			} else if (state.whispered.word == Word.HOME && inHearth) {
				fulfil(player, state, Word.HOME);
			} else if (state.whispered.word == Word.STOP
					&& state.whispered.target.isPresent()
					&& GhostTrackRecorder.motion(player).horizontalDistanceSqr() < 0.04
					&& state.whispered.target.get().distSqr(player.blockPosition()) <= 2.0) {
				fulfil(player, state, Word.STOP);
			}
		}

		// Runs even while a whisper is pending, so approach counts stay continuous.
		trackApproach(player, ledger, state);
		if (state.whispered != null) {
			// No new offer is made while a whisper waits; an older offer simply ages out after
			// OFFER_TICKS.
			return; // a whispered word is still waiting
		}

		Prediction next = predict(player, ledger, state, hearth, sameDim, inHearth, now);
		if (next != null) {
			state.offered = next;
		}
	}

	@Nullable
	private static Prediction predict(ServerPlayer player, Ledger ledger, State state,
			Optional<GlobalPos> hearth, boolean sameDim, boolean inHearth, long now) {
		Vec3 motion = GhostTrackRecorder.motion(player);
		Vec3 flat = new Vec3(motion.x, 0.0D, motion.z);
		// Horizontal speed of at least 0.5 (squared 0.25).
		boolean walking = flat.lengthSqr() >= 0.25D;
		int hour = DayClock.hourOfDay();

		// 1. AGAIN — repeating an action just performed, standing where it was performed
		if (state.lastContainer != null
				&& now - state.lastContainerClosed <= 400L
				&& state.lastContainer.distSqr(player.blockPosition()) <= 25.0
				&& player.containerMenu == player.inventoryMenu) {
			return new Prediction(Word.AGAIN, now, Optional.of(state.lastContainer));
		}
		// A streak of nine means the next break of the same type would be the tenth, so AGAIN is
		// predicted while aiming at that block type.
		if (state.breakStreak == 9 && state.breakType != null) {
			// Reach of 5 blocks, ignoring fluids.
			HitResult hit = player.pick(5.0D, 0.0F, false);
			if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK
					&& state.breakType.equals(BuiltInRegistries.BLOCK.getKey(
					player.level().getBlockState(bhr.getBlockPos()).getBlock()))) {
				return new Prediction(Word.AGAIN, now, Optional.of(bhr.getBlockPos()));
			}
		}

		// 2. habitual turns four blocks ahead, else in the current cell
		int heading = GhostTrackRecorder.heading(player);
		if (walking && heading >= 0) {
			// Looks 4 blocks ahead along the heading. If no turn is habitual there, it falls back
			// to the current cell and its entry side.
			BlockPos ahead = player.blockPosition().offset(step(heading, 4));
			Word turn = turnWord(ledger, player, ahead, heading);
			if (turn == null) {
				int entry = GhostTrackRecorder.currentEntry(player);
				if (entry >= 0) {
					turn = turnWord(ledger, player, player.blockPosition(), entry);
				}
			}
			if (turn != null) {
				return new Prediction(turn, now, Optional.empty());
			}
		}

		// 3. a spot ahead where the player habitually jumps
		if (walking && heading >= 0) {
			BlockPos ahead = player.blockPosition().offset(step(heading, 3));
			long cell = Ledger.cell4Key(ahead);
			for (Ledger.CellCount jump : ledger.habits().jumpCells()) {
				if (jump.count() >= 3 && jump.cell() == cell
						&& jump.dimension() == player.level().dimension()) {
					return new Prediction(Word.JUMP, now, Optional.of(ahead));
				}
			}
		}

		// 4. walking towards a place the player often lingers
		if (walking) {
			for (Ledger.Mark mark : ledger.routine().topMarks(8)) {
				if (mark.seconds() < 60 || mark.pos().dimension() != player.level().dimension()) {
					continue;
				}
				Vec3 to = Vec3.atBottomCenterOf(mark.pos().pos()).subtract(player.position());
				double d = to.horizontalDistance();
				// A cosine above 0.85 means heading within about 32 degrees of the mark.
				if (d > 1.5D && d < 5.0D && towards(flat, to) > 0.85D) {
					return new Prediction(Word.STOP, now, Optional.of(mark.pos().pos()));
				}
			}
		}

		// 5. the most-opened container nearby, when approaches usually end in opening it
		Optional<Ledger.ContainerRecord> container = ledger.habits().mostOpenedContainer();
		if (container.isPresent() && container.get().opens() >= 5
				&& container.get().pos().dimension() == player.level().dimension()
				&& container.get().pos().pos().distSqr(player.blockPosition()) <= 36.0
				&& !state.openedThisApproach) {
			// Needs at least 70% of approaches to end in an open, e.g. 7 of 10 passes and 6 of 10
			// fails. Under three approaches, a container opened 20 or more times is enough.
			boolean habitual = state.approaches >= 3
					? state.approachOpens >= 0.7 * state.approaches
					: container.get().opens() >= 20;
			if (habitual) {
				return new Prediction(Word.CHEST, now,
						Optional.of(container.get().pos().pos()));
			}
		}

		// 6. eat at the usual food level (and food is at hand)
		float eatAt = ledger.habits().eatFoodLevelEma();
		// A negative average means no eating habit has been measured. The average is rounded, e.g.
		// 6.4 eats at 6 or below.
		if (eatAt >= 0 && player.getFoodData().getFoodLevel() <= Math.round(eatAt) && hasFood(player)) {
			return new Prediction(Word.EAT, now, Optional.empty());
		}

		// the rest are measured around the hearth
		if (hearth.isPresent() && sameDim) {
			BlockPos anchor = hearth.get().pos();

			// 7. bed around the usual sleep hour, at the hearth
			int bedtime = ledger.habits().usualSleepHour();
			if (inHearth && bedtime >= 0 && ledger.habits().nightsSlept() >= 3
					&& hourGap(hour, bedtime) <= 1) {
				return new Prediction(Word.BED, now, Optional.of(anchor));
			}

			// 8. walking towards the front door
			Optional<GlobalPos> door = ledger.home().frontDoor();
			if (walking && door.isPresent() && door.get().dimension() == player.level().dimension()) {
				Vec3 to = Vec3.atCenterOf(door.get().pos()).subtract(player.position());
				double d = to.horizontalDistance();
				if (d > 2.0D && d < 10.0D && towards(flat, to) > 0.85D) {
					return new Prediction(Word.DOOR, now, Optional.of(door.get().pos()));
				}
			}

			// 9. heading home around the usual homecoming hour
			int[] homecoming = ledger.habits().homecomingHours();
			int usual = ledger.habits().usualHomecomingHour();
			// usual is checked before it is used as an index into homecoming.
			if (walking && !inHearth && usual >= 0 && homecoming[usual] >= 3
					&& hourGap(hour, usual) <= 1) {
				Vec3 to = Vec3.atCenterOf(anchor).subtract(player.position());
				double d = to.horizontalDistance();
				if (d > 16.0D && d < 96.0D && towards(flat, to) > 0.85D) {
					return new Prediction(Word.HOME, now, Optional.of(anchor));
				}
			}
		}
		return null;
	}

	@Nullable
	private static Word turnWord(Ledger ledger, ServerPlayer player, BlockPos cell, int entry) {
		Optional<Ledger.TurnCell> turn =
				ledger.routine().turnCell(player.level().dimension(), cell, entry);
		if (turn.isEmpty() || turn.get().visits() < 4) {
			return null;
		}
		int[] exits = turn.get().exits();
		int visits = turn.get().visits();
		for (int exit = 0; exit < 6; exit++) {
			if (exits[exit] >= visits * 0.75D) {
				// Needs at least 75% of visits, e.g. 6 of 8. The first exit in index order wins,
				// and an exit straight on or back returns null.
				return relative(entry, exit); // an exit taken on at least three visits in four
			}
		}
		return null;
	}

	/** Relative turn from entry to exit (0-3 horizontal, 4 up, 5 down); null for straight on or back. */
	@Nullable
	public static Word relative(int entry, int exit) {
		if (exit == Ledger.TurnCell.UP) {
			return Word.UP;
		}
		if (exit == Ledger.TurnCell.DOWN) {
			return Word.DOWN;
		}
		// UP and DOWN are checked first and ignore the entry; any other exit needs a horizontal
		// entry.
		if (entry < 0 || entry > 3) {
			return null;
		}
		// One step clockwise from the entry is RIGHT and three steps is LEFT, e.g. entry 0 gives
		// RIGHT for exit 1 and LEFT for exit 3. Exits 0 and 2 return null.
		if (exit == (entry + 1) % 4) {
			return Word.RIGHT;
		}
		if (exit == (entry + 3) % 4) {
			return Word.LEFT;
		}
		return null;
	}

	/**
	 * 0 is -Z, 1 is +X, 2 is +Z, 3 is -X, 4 is up; any other value is down.
	 */
	private static BlockPos step(int direction, int blocks) {
		return switch (direction) {
			case Ledger.TurnCell.NORTH -> new BlockPos(0, 0, -blocks);
			case Ledger.TurnCell.EAST -> new BlockPos(blocks, 0, 0);
			case Ledger.TurnCell.SOUTH -> new BlockPos(0, 0, blocks);
			case Ledger.TurnCell.WEST -> new BlockPos(-blocks, 0, 0);
			case Ledger.TurnCell.UP -> new BlockPos(0, blocks, 0);
			default -> new BlockPos(0, -blocks, 0);
		};
	}

	/** Cosine between horizontal motion and a horizontal direction. */
	private static double towards(Vec3 motion, Vec3 to) {
		double m = motion.length();
		double t = to.horizontalDistance();
		// Near-zero vectors give 0, which never passes the 0.85 thresholds.
		if (m < 1.0E-4D || t < 1.0E-4D) {
			return 0.0D;
		}
		return (motion.x * to.x + motion.z * to.z) / (m * t);
	}

	/** Circular distance between two hours of day. */
	private static int hourGap(int a, int b) {
		int gap = Math.abs(a - b);
		// Wraps around midnight, e.g. hours 23 and 1 give min(22, 2) = 2.
		return Math.min(gap, 24 - gap);
	}

	private static boolean hasFood(ServerPlayer player) {
		if (player.getMainHandItem().has(DataComponents.FOOD)
				|| player.getOffhandItem().has(DataComponents.FOOD)) {
			return true;
		}
		// Only the main hand, the offhand and the nine hotbar slots are checked.
		for (int i = 0; i < 9; i++) {
			if (player.getInventory().getItem(i).has(DataComponents.FOOD)) {
				return true;
			}
		}
		return false;
	}

	private static void trackApproach(ServerPlayer player, Ledger ledger, State state) {
		Optional<Ledger.ContainerRecord> container = ledger.habits().mostOpenedContainer();
		boolean near = container.isPresent()
				&& container.get().pos().dimension() == player.level().dimension()
				&& container.get().pos().pos().distSqr(player.blockPosition()) <= 36.0;
		// An approach is counted only on entering the 6-block radius (squared 36), not on every
		// tick spent inside it.
		if (near && !state.nearContainer) {
			state.approaches++;
			state.openedThisApproach = false;
		}
		state.nearContainer = near;
	}

	/**
	 * Drops this player's prediction state; it is rebuilt on demand by computeIfAbsent.
	 */
	public static void forget(UUID uuid) {
		STATES.remove(uuid);
	}

	public static void clearAll() {
		STATES.clear();
	}
}
