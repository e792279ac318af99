package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthDoor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The player's own ghost light turns against them, in steps:
 *
 * <ol>
 *   <li><b>dying</b> ({@link #opener}): the lit light nearest the player's
 *       hearth anchor is chosen. {@link #watch} puts it out once the player
 *       is near or two days have passed, while it is unobserved; the player
 *       hears it die when in range, otherwise later when close by.</li>
 *   <li><b>dark</b>: on a later day the light moves next to the hearth door,
 *       relit and facing the door.</li>
 *   <li><b>at your door</b>: on a later day it moves onto one of the
 *       player's routine spots inside the hearth, facing the anchor, and
 *       leaves a mark there.</li>
 *   <li><b>on your mark</b>: the chain is done.</li>
 * </ol>
 */
public final class GhostLightBetrayalEvent extends HorrorEvent {

	public static final String ID = "ghost_light_betrayal";

	/**
	 * Steps only move forward, and run logs "step " + (current + 1) as the next step. Their order
	 * is relied on, so keep the values consecutive.
	 */
	public static final int STEP_NONE    = 0;
	public static final int STEP_DYING   = 1;
	public static final int STEP_DARK    = 2;
	public static final int STEP_AT_DOOR = 3;
	public static final int STEP_ON_MARK = 4;

	/** Search radius around the hearth anchor for the player's own light. */
	public static final double OWN_RADIUS = 24.0;
	private static final double HEAR_RADIUS = 32.0;
	/** Distance within which the player counts as near the light. */
	private static final double APPROACH  = 24.0;
	/** Days after which a dying light goes out even when the player is away. */
	private static final long DYING_DAYS   = 2L;
	/** Ticks between attempts. */
	private static final int RETRY_TICKS   = 200;

	/** Per-player tick of the next allowed attempt. */
	private static final Map<UUID, Long> NEXT_TRY = new HashMap<>();

	@Override public String id() { return ID; }
	@Override public EventFamily family() { return EventFamily.CHANGE; }
	@Override public EventKind kind() { return EventKind.REAL; }
	@Override public EventTier tier() { return EventTier.SPECIAL; }
	@Override public int minPhase() { return 4; }
	/**
	 * Pacing comes from canRun instead: at most one step per day, and RETRY_TICKS between
	 * attempts.
	 */
	@Override public int cooldownSeconds() { return 0; } // a chain across days
	@Override public float tensionDelta() { return 10f; }

	@Override
	public boolean personal(EventContext ctx) { return true; }

	// ---- Opener (scripted) ----

	/**
	 * Starts the betrayal: when no chain is running and the player has a
	 * ghost light of their own at the hearth, that light is marked as dying
	 * and watched right away.
	 */
	static void opener(ServerPlayer player, DescentPhase phase, boolean late) {
		ChangeData data = ChangeData.get(player.server);
		ChangeData.PlayerChange pc = data.of(player.server, player.getUUID());
		// A chain is started only from STEP_NONE. The shown code resets to NONE only when the
		// light block is gone.
		if (pc.betrayalStep != STEP_NONE) return;

		Optional<GlobalPos> light = ownLight(player);
		if (light.isEmpty()) return;

		pc.betrayalStep = STEP_DYING;
		pc.betrayalLight = light.get();
		// The dying clock starts here. A light marked on day 5 is overdue from day 7.
		pc.betrayalDay = DayClock.dayIndex();
		data.setDirty();
		watch(player);
	}

	/**
	 * The ghost light nearest the player's hearth anchor within
	 * {@link #OWN_RADIUS}. Absent when the hearth can't be resolved or
	 * no light is found.
	 */
	static Optional<GlobalPos> ownLight(ServerPlayer player) {
		Optional<HearthAnchor> anchor = HearthManager.resolve(player);
		if (anchor.isEmpty()) return Optional.empty();
		ServerLevel level = player.server.getLevel(anchor.get().dimension());
		if (level == null) return Optional.empty();
		return GhostLightIndex.get(level)
				.nearest(anchor.get().blockPos(), OWN_RADIUS)
				.map(pos -> GlobalPos.of(level.dimension(), pos));
	}

	// ---- The wall clock ----

	/**
	 * Drives the dying step: a dying light that is already out advances to
	 * dark; a lit one is put out when the player is near or it is overdue,
	 * while unobserved and within the tampering budget. A death the player
	 * didn't hear is played once they come close. Does nothing while halted.
	 */
	static void watch(ServerPlayer player) {
		ChangeData data = ChangeData.get(player.server);
		ChangeData.PlayerChange pc = data.of(player.server, player.getUUID());
		if (pc.betrayalLight == null || StageManager.isHalted(player)) return;

		// The late death is played only while still in DARK. Moving to the door clears
		// betrayalUnheard.
		if (pc.betrayalStep == STEP_DARK && pc.betrayalUnheard) {
			hearLate(player, pc, data);
			return;
		}
		if (pc.betrayalStep != STEP_DYING) return;
		ServerLevel level = player.server.getLevel(pc.betrayalLight.dimension());
		BlockPos pos = pc.betrayalLight.pos();
		if (level == null || !level.isLoaded(pos)) return;
		BlockState light = level.getBlockState(pos);
		// The light was broken or replaced, so the chain is dropped and opener may pick a light
		// again.
		if (!(light.getBlock() instanceof GhostLightBlock)) {
			pc.betrayalStep = STEP_NONE;
			pc.betrayalLight = null;
			data.setDirty();
			return;
		}
		// A light the player put out still advances even with tampering disabled, because this
		// comes before the config check.
		if (!light.getValue(GhostLightBlock.LIT)) {
			// Already out: go straight to dark, without a sound.
			advance(pc, STEP_DARK);
			data.setDirty();
			return;
		}
		// Nothing below runs without tampering enabled. The light stays lit and the chain waits in
		// DYING.
		if (!ServerConfig.tamperingEnabled()) return; // tampering disabled: no edits

		// Goes out when the player is near or after a couple of days,
		// but only while nobody is looking at it.
		boolean near = player.level() == level
				&& player.distanceToSqr(Vec3.atCenterOf(pos)) <= OWN_RADIUS * OWN_RADIUS;
		boolean overdue = DayClock.dayIndex() - pc.betrayalDay >= DYING_DAYS;
		// The budget is taken only after the sightline check passes, so a watched light costs
		// nothing.
		if ((near || overdue) && Sightlines.isUnobserved(level, pos)
				&& BlockEditBudget.take(BlockEditBudget.Channel.TAMPERING)) {
			GhostLightBlock.setLit(level, pos, false);
			boolean heard = player.level() == level
					&& player.distanceToSqr(Vec3.atCenterOf(pos)) <= HEAR_RADIUS * HEAR_RADIUS;
			if (heard) die(player, pos);
			TamperLog.get(player.server).log(player.getUUID(), TamperLog.Kind.OTHER,
					level.dimension(), pos, "ghost_light_dark");
			advance(pc, STEP_DARK);
			// An unheard death is replayed by hearLate once the player comes within OWN_RADIUS
			// unseen.
			pc.betrayalUnheard = !heard;
			data.setDirty();
		}
	}

	/** Plays an unheard death once the player is near the light without looking at it. */
	private static void hearLate(ServerPlayer player, ChangeData.PlayerChange pc, ChangeData data) {
		BlockPos pos = pc.betrayalLight.pos();
		if (!player.level().dimension().equals(pc.betrayalLight.dimension())) return;
		if (player.distanceToSqr(Vec3.atCenterOf(pos)) > OWN_RADIUS * OWN_RADIUS) return;
		if (ChangeKit.playerSees(player, pos)) return;
		die(player, pos);
		pc.betrayalUnheard = false;
		data.setDirty();
	}

	private static void die(ServerPlayer player, BlockPos pos) {
		// The source is reset in finally, so later cues are never tagged with this event, even if
		// queueing throws.
		CueSender.setSource(ID);
		try {
			CueSender.queue(player, Cue.sound(ModSounds.GHOST_LIGHT_DIE,
					Vec3.atCenterOf(pos), 0.8f));
		} finally {
			CueSender.setSource(null);
		}
	}

	private static void advance(ChangeData.PlayerChange pc, int step) {
		pc.betrayalStep = step;
		// Restamping the day makes canRun wait for a later day before the next step.
		pc.betrayalDay = DayClock.dayIndex();
	}

	// ---- Gates ----

	@Override
	public boolean canRun(EventContext ctx) {
		ChangeData.PlayerChange pc = ChangeData.player(ctx.server(), ctx.player().getUUID());
		// Forced with no chain running: this can start one whenever the player owns a light, and
		// run then calls opener.
		if (ctx.forced() && pc.betrayalStep == STEP_NONE) {
			return ownLight(ctx.player()).isPresent();
		}
		// && binds tighter than ||. Only DARK or AT_DOOR with a known light passes.
		if (pc.betrayalStep != STEP_DARK && pc.betrayalStep != STEP_AT_DOOR
				|| pc.betrayalLight == null) return false;
		if (!ctx.forced()) {
			// Not in phase 5, and never on the same day as the previous step.
			if (ctx.phaseId() == 5 || ctx.dayIndex() <= pc.betrayalDay) return false;
			if (ChangeKit.waiting(NEXT_TRY, ctx.player().getUUID(),
					ctx.server().getTickCount(), RETRY_TICKS)) return false;
		}
		return pc.betrayalLight.dimension().equals(ctx.level().dimension())
				&& ctx.level().isLoaded(pc.betrayalLight.pos());
	}

	@Override
	public boolean run(EventContext ctx) {
		// Stamped before any outcome, so even a failed attempt waits 200 ticks before the next
		// try.
		NEXT_TRY.put(ctx.player().getUUID(), ctx.server().getTickCount() + (long) RETRY_TICKS);
		ChangeData data = ChangeData.get(ctx.server());
		ChangeData.PlayerChange pc = data.of(ctx.server(), ctx.player().getUUID());

		if (pc.betrayalStep == STEP_NONE) {
			opener(ctx.player(), DescentManager.phase(ctx.server()), false);
			// This is true only when opener found a light and started the chain.
			return pc.betrayalStep != STEP_NONE;
		}

		ServerLevel level = ctx.level();
		BlockPos from = pc.betrayalLight.pos();
		BlockState light = level.getBlockState(from);
		if (!(light.getBlock() instanceof GhostLightBlock)) {
			pc.betrayalStep = STEP_NONE; // the light is gone
			pc.betrayalLight = null;
			data.setDirty();
			return false;
		}

		// No hearth here, nothing to lure toward.
		@Nullable HearthAnchor anchor = ChangeKit.hearthHere(ctx).orElse(null);
		if (anchor == null) return false;

		// Past canRun the step is DARK or AT_DOOR, so this branch handles AT_DOOR.
		if (pc.betrayalStep != STEP_DARK) {
			// Step 3→4: your usual spot, facing the hearth anchor.
			BlockPos to = yourSpot(ctx, level, anchor, from);
			if (to == null) return false;
			BlockState moved = facing(light.setValue(GhostLightBlock.LIT, true), to, anchor.blockPos());
			var marked = markedProperty(moved);
			if (marked.isPresent()) {
				moved = moved.setValue(marked.get(), true);
			}
			// The mark is placed or logged only after a successful move. A failed move leaves the
			// chain at AT_DOOR.
			if (!move(ctx, level, from, to, moved, data, pc)) return false;
			if (marked.isEmpty()) {
				// No "marked" property: place a spike mark in front of it, toward the anchor.
				Direction toAnchor = Direction.getNearest(
						anchor.blockPos().getX() - to.getX(), 0, anchor.blockPos().getZ() - to.getZ());
				BlockPos front = to.relative(toAnchor);
				// The spike mark goes in only if the cell in front is air. The step advances
				// either way.
				if (level.getBlockState(front).isAir()) {
					SpikeMarkEvent.placeMark(level, front, toAnchor, ctx.player());
				}
			} else {
				ctx.logReal(TamperLog.Kind.SPIKE_MARK, to, "ghost_light");
			}
			advance(pc, STEP_ON_MARK);
			pc.betrayalUnheard = false;
			data.setDirty();
			return true;
		}

		// Step 2→3: your door. A free cell just outside the hearth door,
		// relit and facing the door.
		BlockPos to = outsideTheDoor(ctx, level, anchor, from);
		if (to == null) return false;
		BlockPos lookAt = HearthDoor.of(ctx.player())
				.filter(d -> d.dimension().equals(level.dimension()))
				.map(d -> d.pos())
				.orElse(anchor.blockPos());
		BlockState lit = facing(light.setValue(GhostLightBlock.LIT, true), to, lookAt);
		if (!move(ctx, level, from, to, lit, data, pc)) return false;

		advance(pc, STEP_AT_DOOR);
		pc.betrayalUnheard = false;
		data.setDirty();
		return true;
	}

	/** Turns the state toward the target, when it has a {@code facing}
	 *  property that allows that horizontal direction. */
	private static BlockState facing(BlockState state, BlockPos at, BlockPos target) {
		// The property is looked up by name, so any block with a "facing" direction property is
		// turned.
		net.minecraft.world.level.block.state.properties.Property<?> prop =
				state.getBlock().getStateDefinition().getProperty("facing");
		if (prop instanceof net.minecraft.world.level.block.state.properties.DirectionProperty dir) {
			Direction toward = Direction.getNearest(
					target.getX() - at.getX(), 0, target.getZ() - at.getZ());
			// Only horizontal directions the property allows are set. Otherwise the state keeps
			// its own facing.
			if (!toward.getAxis().isVertical() && dir.getPossibleValues().contains(toward)) {
				return state.setValue(dir, toward);
			}
		}
		return state;
	}

	/** The block's boolean {@code marked} property, if it has one. */
	private static Optional<net.minecraft.world.level.block.state.properties.BooleanProperty> markedProperty(BlockState state) {
		net.minecraft.world.level.block.state.properties.Property<?> prop =
				state.getBlock().getStateDefinition().getProperty("marked");
		return prop instanceof net.minecraft.world.level.block.state.properties.BooleanProperty bool
				? Optional.of(bool) : Optional.empty();
	}

	/** Moves the light with two budgeted edits: placed at the new cell, air
	 *  where it stood. Nothing moves unless both edits are allowed. */
	private static boolean move(EventContext ctx, ServerLevel level, BlockPos from, BlockPos to,
			BlockState state, ChangeData data, ChangeData.PlayerChange pc) {
		// Both cells and two budget units are checked first, so the light is never removed without
		// being placed.
		if (!ctx.mayEditReal(from) || !ctx.mayEditReal(to) || BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) < 2) {
			return false;
		}
		// If placing at the new cell fails, the old light is left untouched.
		if (!BlockEditBudget.placeAmbient(level, to, state, BlockEditBudget.Channel.TAMPERING)) return false;
		BlockEditBudget.placeAmbient(level, from, Blocks.AIR.defaultBlockState(), BlockEditBudget.Channel.TAMPERING);
		ctx.tryRealEdit();

		// The tracked position follows the light, so later steps and watch look at the new cell.
		pc.betrayalLight = GlobalPos.of(level.dimension(), to);
		pc.addRevert(new ChangeData.Revert(ChangeData.RevertKind.MOVE, level.dimension(),
				from, to, Block.getId(state), 0, 0, ctx.dayIndex()));
		data.setDirty();
		ctx.logReal(TamperLog.Kind.GHOST_LIGHT_MOVED, to,
				"step " + (pc.betrayalStep + 1));
		return true;
	}

	// ---- Placement ----

	/** A fitting cell just outside the player's hearth door, else a
	 *  fitting standable cell near the hearth anchor. */
	private static @Nullable BlockPos outsideTheDoor(EventContext ctx, ServerLevel level,
			HearthAnchor anchor, BlockPos from) {
		Optional<GlobalPos> door = HearthDoor.of(ctx.player())
				.filter(d -> d.dimension().equals(level.dimension()));
		if (door.isPresent() && level.isLoaded(door.get().pos())) {
			BlockPos d = door.get().pos();
			Direction out = HearthDoor.outward(level.getBlockState(d), d, anchor.blockPos());
			// Candidates are tried 2, 3, then 1 blocks out. Each is tried straight out, then
			// clockwise, then counter-clockwise, at door level and then one below. The first fit
			// wins.
			for (int dist : new int[] {2, 3, 1}) {
				for (int side : new int[] {0, 1, -1}) {
					BlockPos p = d.relative(out, dist).relative(out.getClockWise(), side);
					for (int dy = 0; dy >= -1; dy--) {
						BlockPos c = p.above(dy);
						if (fits(level, c) && !c.equals(from)) return c;
					}
				}
			}
		}
		return ChangeKit.standableNear(level, anchor.blockPos(), 3, 3, ctx.random(), from)
				.filter(p -> fits(level, p)).orElse(null);
	}

	/** Your usual spot: the first of the player's top routine marks inside
	 *  the hearth where it fits, else a fitting cell near the anchor. */
	private static @Nullable BlockPos yourSpot(EventContext ctx, ServerLevel level,
			HearthAnchor anchor, BlockPos from) {
		Ledger ledger = ctx.player().getData(ModAttachments.LEDGER);
		// Routine marks are tried in the ledger's order, capped at 32. Each must be in this
		// dimension, inside the anchor and fitting, and must not be the light's current cell.
		for (var mark : ledger.routine().topMarks(32)) {
			BlockPos p = mark.pos().pos();
			if (mark.pos().dimension().equals(level.dimension())
					&& anchor.contains(level.dimension(), p)
					&& fits(level, p) && !p.equals(from)) return p;
		}
		return ChangeKit.standableNear(level, anchor.blockPos(), 2, 3, ctx.random(), from)
				.filter(p -> fits(level, p)).orElse(null);
	}

	/** A loaded air cell on top of a sturdy floor. */
	private static boolean fits(ServerLevel level, BlockPos pos) {
		// Air with a sturdy upward face beneath, so the light stands on solid floor.
		return level.isLoaded(pos) && level.getBlockState(pos).isAir()
				&& level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
	}
}
