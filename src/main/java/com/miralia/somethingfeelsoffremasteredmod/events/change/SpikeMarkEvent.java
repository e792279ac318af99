package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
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
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.events.sight.PetStareEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * spike_mark: places a spike mark at a stared-at corner or near one of the player's
 * routine marks. From phase 4 on, the placed mark also records a stand where an
 * understudy may later appear while the player is at a distance and not looking.
 */
public final class SpikeMarkEvent extends HorrorEvent {
	public static final String ID = "spike_mark";

	private static final int TOP_MARKS = 24;

	// Distance band in which a stand may be delivered.
	private static final double STAND_MIN = 16;
	private static final double STAND_MAX = 64;
	private static final long STAND_EXPIRY_DAYS = 3;
	private static final long CORNER_EXPIRY_DAYS = 7;
	// Radius around a placement that must be free of players.
	private static final double NOBODY_WITHIN = 4;

	@Override public String id() { return ID; }
	@Override public EventFamily family() { return EventFamily.CHANGE; }
	@Override public EventKind kind() { return EventKind.REAL; }
	@Override public EventTier tier() { return EventTier.MINOR; }
	@Override public int minPhase() { return 3; }
	@Override public int cooldownSeconds() { return 0; }
	@Override public float tensionDelta() { return 4f; }

	@Override
	public boolean personal(EventContext ctx) {
		return true;
	}

	@Override
	public boolean canRun(EventContext ctx) {
		// Unless forced, the event runs at most once per day, and never before confirmation.
		if (!ctx.confirmationDone() || !(ctx.forced() || !ctx.usedToday(ID))) return false;
		if (corner(ctx).isPresent()) return true;
		return ctx.ledger().routine().marks().stream()
				.anyMatch(m -> m.pos().dimension().equals(ctx.level().dimension()));
	}

	@Override
	public boolean run(EventContext ctx) {
		ServerLevel level = ctx.level();
		var data = ChangeData.get(ctx.server());
		var state = data.of(ctx.server(), ctx.player().getUUID());

		// A corner the pet stared at takes priority.
		var owed = corner(ctx);
		if (owed.isPresent()) {
			var corner = owed.get();
			BlockPos pos = corner.pos().pos();
			// A corner not used within a week is dropped.
			if (DayClock.dayIndex() > corner.day() + CORNER_EXPIRY_DAYS) PetStareEvent.consumeCorner(ctx.player());
			else if (level.isLoaded(pos)) {
				BlockPos on = settle(level, pos);
				// No spot within the settle range means the corner can never be used, so it is
				// consumed. A failed placement instead keeps it for a later run.
				if (on == null) PetStareEvent.consumeCorner(ctx.player());
				else if (placeMark(ctx, on, ctx.player().getDirection().getOpposite())) {
					PetStareEvent.consumeCorner(ctx.player());
					countAway(ctx, state, on);
					data.setDirty();
					return true;
				}
			}
			// unloaded or could not place: keep the corner and fall back to the routine marks
		}

		List<Ledger.Mark> marks = new ArrayList<>(ctx.ledger().routine().topMarks(TOP_MARKS));
		marks.removeIf(m -> !m.pos().dimension().equals(level.dimension()));
		if (marks.isEmpty()) return false;

		// Home is only a valid target once home tampering has started and a spike has been placed away from it.
		boolean homeOk = ctx.homeTamperingStarted() && state.spikesAway > 0;
		boolean preferHome = homeOk && ctx.random().nextBoolean();

		// From phase 4: place near one of the top marks and record a stand there.
		if (ctx.phaseId() >= 4) {
			for (int attempt = 0; attempt < 24; attempt++) {
				// Only the first eight top marks, or all of them if there are fewer, are drawn
				// from.
				Ledger.Mark near = marks.get(ctx.random().nextInt(Math.min(marks.size(), 8)));
				BlockPos base = near.pos().pos();
				// nextInt(13) - 6 gives an offset from -6 to 6 on each horizontal axis, so
				// candidates fall in a 13 by 13 square around the mark before settle() moves them
				// up or down.
				BlockPos pos = base.offset(ctx.random().nextInt(13) - 6, 0, ctx.random().nextInt(13) - 6);
				pos = settle(level, pos);
				// Never on top of an existing mark, and not at home unless allowed.
				if (pos == null || standsOnMark(ctx.ledger(), level, pos)
						|| (!homeOk && ChangeKit.inHearth(ctx, pos))) continue;
				float yaw = ctx.random().nextFloat() * 360f;
				// The stand keeps the raw random yaw. The block only gets the horizontal direction
				// derived from it.
				if (!placeMark(ctx, pos, Direction.fromYRot(yaw))) continue;
				state.stands.addLast(new ChangeData.Stand(
						GlobalPos.of(level.dimension(), pos), yaw, nextNight()));
				while (state.stands.size() > ChangeData.MAX_STANDS) state.stands.pollFirst();
				countAway(ctx, state, pos);
				data.setDirty();
				return true;
			}
			// From phase 4 on, a run never falls back to placing directly on routine marks.
			// Running out of attempts ends the run.
			return false;
		}

		// Try marks in order, with the preferred side (home or away) first.
		List<Ledger.Mark> ordered = new ArrayList<>();
		for (var m : marks) {
			boolean home = ChangeKit.inHearth(ctx, m.pos().pos());
			if (home && !homeOk) continue;
			// Preferred marks are inserted at the front one by one, so they are tried in reverse
			// ledger order. The other marks keep their order behind them.
			if (preferHome == home) ordered.add(0, m); else ordered.add(m);
		}
		for (var mark : ordered) {
			BlockPos pos = mark.pos().pos();
			// This path places exactly on the mark position with the mark's own yaw, without
			// settle().
			if (!placeMark(ctx, pos, Direction.fromYRot(mark.yaw()))) continue;
			countAway(ctx, state, pos);
			data.setDirty();
			return true;
		}
		return false;
	}

	/** A pending stared-at corner from an earlier day in the current dimension. */
	private static Optional<PetStareEvent.Corner> corner(EventContext ctx) {
		return PetStareEvent.pendingCorner(ctx.player()).filter(c ->
				DayClock.dayIndex() > c.day() && c.pos().dimension().equals(ctx.level().dimension()));
	}

	/** Counts spikes placed outside the player's home. */
	private static void countAway(EventContext ctx, ChangeData.PlayerChange state, BlockPos pos) {
		if (!ChangeKit.inHearth(ctx, pos)) state.spikesAway++;
	}

	/**
	 * Finds a loaded air block, from two above down to three below, where a spike mark
	 * can survive and the block above is air too. Returns null if there is none.
	 */
	static BlockPos settle(ServerLevel level, BlockPos at) {
		// The highest of the six heights from +2 to -3 that qualifies wins.
		for (int dy = 2; dy >= -3; dy--) {
			BlockPos pos = at.above(dy);
			if (level.isLoaded(pos) && level.getBlockState(pos).isAir()
					&& ModBlocks.SPIKE_MARK.get().defaultBlockState().canSurvive(level, pos)
					&& level.getBlockState(pos.above()).isAir()) return pos;
		}
		return null;
	}

	private static boolean standsOnMark(Ledger ledger, ServerLevel level, BlockPos pos) {
		for (var m : ledger.routine().marks()) {
			if (m.pos().dimension().equals(level.dimension())
					&& m.pos().pos().distManhattan(pos) <= 1) return true;
		}
		return false;
	}

	/** Places one spike with the default nobody-near radius. */
	public static boolean placeMark(EventContext ctx, BlockPos pos, Direction facing) {
		return placeMark(ctx, pos, facing, NOBODY_WITHIN);
	}

	static boolean placeMark(EventContext ctx, BlockPos pos, Direction facing, double nobodyWithin) {
		ServerLevel level = ctx.level();
		if (!ctx.confirmationDone()) return false;
		if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) return false;
		// A forced run skips the nobody-near check. The later checks still apply.
		if (!ctx.forced() && !ChangeKit.nobodyNear(level, pos, nobodyWithin)) return false;
		if (!ChangeKit.mayEdit(ctx, pos, false)) return false;
		BlockState spike = ModBlocks.SPIKE_MARK.get().defaultBlockState().setValue(SpikeMarkBlock.FACING, facing);
		if (!spike.canSurvive(level, pos)) return false;
		if (!PropTracker.placeAmbient(level, pos, spike, ctx.player().getUUID(), BlockEditBudget.Channel.TAMPERING)) return false;
		// The placement has already happened, so the result of tryRealEdit() does not change the
		// return value.
		ctx.tryRealEdit();
		ctx.logReal(TamperLog.Kind.SPIKE_MARK, pos, facing.getName());
		return true;
	}

	/**
	 * Places one spike for the given owner without an event context. Requires tampering
	 * to be enabled, confirmation done, no protecting ghost light, nobody near and the
	 * spot unobserved.
	 */
	public static boolean placeMark(ServerLevel level, BlockPos pos, Direction facing,
									ServerPlayer owner) {
		// This variant has no forced bypass. It also checks ghost lights and sightlines, which the
		// context variant does not do itself.
		if (!ServerConfig.tamperingEnabled() || !owner.getData(ModAttachments.LEDGER)
				.hasFlag("CONFIRMATION_DONE")) return false;
		if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()
				|| ghostLightProtects(level, pos)
				|| !ChangeKit.nobodyNear(level, pos, NOBODY_WITHIN)
				|| !Sightlines.isUnobserved(level, pos)) return false;
		BlockState spike = ModBlocks.SPIKE_MARK.get()
				.defaultBlockState().setValue(SpikeMarkBlock.FACING, facing);
		if (!spike.canSurvive(level, pos)
				|| !PropTracker.placeAmbient(level, pos, spike, owner.getUUID(),
				BlockEditBudget.Channel.TAMPERING)) return false;
		TamperLog.get(level.getServer()).log(owner.getUUID(), TamperLog.Kind.SPIKE_MARK,
				level.dimension(), pos, facing.getName());
		return true;
	}

	/**
	 * From SOMETHING_FEELS_OFF through REHEARSAL, a ghost light within 12 blocks
	 * keeps spikes away.
	 */
	static boolean ghostLightProtects(ServerLevel level, BlockPos pos) {
		int id = DescentManager.phase(level.getServer()).id();
		// Both phase bounds are inclusive by id.
		return id >= DescentPhase.SOMETHING_FEELS_OFF.id()
				&& id <= DescentPhase.REHEARSAL.id()
				&& GhostLightIndex.get(level).anyWithin(pos, EventContext.GHOST_LIGHT_RADIUS);
	}

	/** The day index of the coming night: tomorrow if it is already night (time of day 13000 or later). */
	static long nextNight() {
		// At time of day 14000 on day 5 this gives 6. At 12999 it gives 5.
		return DayClock.timeOfDay() >= DayClock.NIGHT_START ? DayClock.dayIndex() + 1 : DayClock.dayIndex();
	}

	/**
	 * Drops stands older than the expiry and, at night, lets an understudy stand at a
	 * still-present spike when the player is in range and not looking at it.
	 */
	static void watchStands(ServerPlayer player) {
		var data = ChangeData.get(player.server);
		var state = data.of(player.server, player.getUUID());
		if (state.stands.isEmpty()) return;
		long today = DayClock.dayIndex();
		Iterator<ChangeData.Stand> it = state.stands.iterator();
		while (it.hasNext()) {
			ChangeData.Stand stand = it.next();
			// A stand dated day 10 survives through day 13 and is dropped on day 14. A stand dated
			// tomorrow gives -1 here and is kept.
			if (today - stand.day() > STAND_EXPIRY_DAYS) {
				it.remove();
				data.setDirty();
				continue;
			}
			// today >= stand.day() keeps a stand recorded at night from being delivered that same
			// night, because nextNight() dated it to tomorrow.
			if (today >= stand.day() && DayClock.isNight()
					&& player.level().dimension().equals(stand.pos().dimension())
					&& !StageManager.isHalted(player)
					&& DescentManager.phase(player.server) != DescentPhase.INTERMISSION) {
				BlockPos pos = stand.pos().pos();
				double d = Math.sqrt(player.distanceToSqr(Vec3.atBottomCenterOf(pos)));
				// The distance band is inclusive at both ends, measured to the bottom centre of
				// the spike block.
				if (d >= STAND_MIN && d <= STAND_MAX && !ChangeKit.playerSees(player, pos)
						&& player.serverLevel().getBlockState(pos).is(ModBlocks.SPIKE_MARK.get())) {
					float face = ChangeKit.yawTo(Vec3.atBottomCenterOf(pos), player.position());
					// The stand is removed only when the understudy actually stands. Otherwise it
					// is tried again on a later call.
					if (ChangeHooks.understudyStands(player, stand.pos(), face, 400)) {
						it.remove();
						data.setDirty();
					}
				}
			}
		}
	}

	public static List<ChangeData.Stand> pendingStands(ServerPlayer player) {
		// Callers get a copy, so they cannot change the stored stands.
		return List.copyOf(ChangeData.player(player.server, player.getUUID()).stands);
	}
}
