package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Records journeys as they happen. A journey is a stretch of continuous sampled
 * on-foot movement in one dimension — it ends on dimension change, riding, flying,
 * a teleport-size hop, ~10 s of standing still, 360 points, or a footprint beyond
 * 900 blocks. A journey becomes a {@link Ledger.GhostTrack} only if it was at least
 * 20 samples (~10 s) deep and actually went somewhere (footprint ≥ 12 blocks) — so
 * afk-spinning records nothing.
 *
 * <p>Also, on the same 2 Hz tick:</p>
 * <ul>
 *   <li><b>Look-behind</b> — a ≥150° yaw reversal between samples while moving at most
 *       3 blocks per sample, at most once per 10 seconds.</li>
 *   <li><b>Cell-exit turns</b> — leaving a 4×4 block cell counts an entry→exit turn
 *       in the routine model and notifies the {@link NextActionPredictor}.</li>
 *   <li><b>Entry direction, motion and heading</b> — exposed for other readers.</li>
 * </ul>
 */
public final class GhostTrackRecorder {
	private GhostTrackRecorder() {}

	public static final int PERIOD = 10; // ticks → 2 Hz

	private static final double MOVE_SQR = 0.5 * 0.5; // blocks² per sample counts as moving
	private static final double TELEPORT_SQR = 12 * 12; // larger hops also gap the route
	private static final int MAX_PAUSE_SAMPLES = 20; // ~10 s standing still → journey ends
	private static final int MIN_POINTS = 20; // ~10 s at 2 Hz
	private static final double MIN_EXTENT_SQR = 12 * 12; // must actually go somewhere
	private static final double MAX_EXTENT_SQR = 900 * 900; // split journeys that stray too far
	private static final float LOOK_BEHIND_DEGREES = 150f;
	/**
	 * 20 samples at 10 ticks each is 200 ticks.
	 */
	private static final long LOOK_BEHIND_COOLDOWN = 20 * PERIOD; // ≤1 per 10 s

	/** A journey in progress; positions are stored RELATIVE to its origin. */
	private static final class Journey {
		final ResourceKey<Level> dimension;
		final double ox, oy, oz;
		final long startDay;
		final int startHour;
		final ResourceLocation heldItem;
		final List<Ledger.TrackPoint> points = new ArrayList<>();
		int pauseSamples;
		double extentSqr;

		Journey(ServerPlayer player) {
			this.dimension = player.level().dimension();
			this.ox = player.getX();
			this.oy = player.getY();
			this.oz = player.getZ();
			this.startDay = DayClock.dayIndex();
			this.startHour = DayClock.hourOfDay();
			this.heldItem = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem());
		}

		void add(ServerPlayer player) {
			double dx = player.getX() - ox;
			double dy = player.getY() - oy;
			double dz = player.getZ() - oz;
			// Only horizontal distance counts toward the footprint. Climbing straight up never
			// reaches the 12-block minimum.
			extentSqr = Math.max(extentSqr, dx * dx + dz * dz);
			points.add(new Ledger.TrackPoint((float) dx, (float) dy, (float) dz, player.getYRot(), player.getXRot(),
					flagsOf(player)));
		}
	}

	private static final class State {
		Vec3 lastPos;
		Vec3 lastMotion = Vec3.ZERO; // displacement at the last sample
		ResourceKey<Level> lastDim;
		float lastYaw;
		long lastMovedTick;
		/**
		 * Starting one cooldown in the past lets the first reversal count even at tick 0.
		 */
		long lastLookBehind = -LOOK_BEHIND_COOLDOWN;
		Journey journey;
		// the active 4×4 cell and the direction we entered it, so the exit turn can be counted
		long cell = Long.MIN_VALUE;
		int entry = -1;
		// direction of the last real movement, kept across cell boundaries
		int lastDirection = -1;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();

	public static void bootstrap() {
		ServerScheduler.perPlayer(PERIOD, "ledger.ghost_tracks", GhostTrackRecorder::sample);
	}

	/** The movement byte shared with the death track ring: bit0 swinging, bit1 sneaking, bit2 sprinting, bit3 grounded. */
	public static byte flagsOf(ServerPlayer player) {
		byte flags = 0;
		if (player.swinging) flags |= Ledger.TrackPoint.SWING;
		if (player.isCrouching()) flags |= Ledger.TrackPoint.SNEAK;
		if (player.isSprinting()) flags |= Ledger.TrackPoint.SPRINT;
		if (player.onGround()) flags |= Ledger.TrackPoint.ON_GROUND;
		return flags;
	}

	/** Tick of the last sample that moved (horizontally or vertically). */
	public static long lastMovedTick(ServerPlayer player) {
		State s = STATES.get(player.getUUID());
		// With no state yet, the player reads as having just moved.
		return s == null ? player.server.getTickCount() : s.lastMovedTick;
	}

	/** Direction (0=N 1=E 2=S 3=W 4=up 5=down) the player entered their current 4×4 cell with, or −1. */
	public static int currentEntry(ServerPlayer player) {
		State s = STATES.get(player.getUUID());
		// The entry is reported only while the player is still in the cell it belongs to.
		return s == null || s.cell != Ledger.cell4Key(player.blockPosition()) ? -1 : s.entry;
	}

	/** Displacement at the last 2 Hz sample (zero right after a teleport-size hop). */
	public static Vec3 motion(ServerPlayer player) {
		State s = STATES.get(player.getUUID());
		return s == null ? Vec3.ZERO : s.lastMotion;
	}

	/** Direction of the last real movement (see {@link #direction}), −1 if none or after standing still. */
	public static int heading(ServerPlayer player) {
		State s = STATES.get(player.getUUID());
		return s == null ? -1 : s.lastDirection;
	}

	private static void sample(ServerPlayer player) {
		State s = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		long now = player.server.getTickCount();
		Vec3 pos = player.position();
		ResourceKey<Level> dim = player.level().dimension();

		// On the first sample or after a dimension change, only the baseline is reset. No deltas,
		// turns or look-behind are computed from positions in another dimension.
		if (s.lastPos == null || s.lastDim != dim) {
			endJourney(player, s); // fresh origin — never compare across a dimension change
			s.lastPos = pos;
			s.lastDim = dim;
			s.lastYaw = player.getYRot();
			s.lastMovedTick = now;
			s.cell = Long.MIN_VALUE; // fresh cell — never count a cross-dimension entry
			return;
		}

		double dx = pos.x - s.lastPos.x;
		double dy = pos.y - s.lastPos.y;
		double dz = pos.z - s.lastPos.z;
		double horizontalSqr = dx * dx + dz * dz;
		boolean onFoot = !player.isPassenger() && !player.isFallFlying() && !player.getAbilities().flying
				&& !player.isSpectator() && !player.isSleeping();
		// Uses 3D distance. A fall or lift of more than 12 blocks in one sample also counts as a
		// hop.
		boolean teleported = horizontalSqr + dy * dy > TELEPORT_SQR;
		boolean moving = horizontalSqr >= MOVE_SQR;

		if (moving || Math.abs(dy) >= 0.5) s.lastMovedTick = now;

		// Runs whether or not the player is on foot or teleported.
		lookBehind(player, s, horizontalSqr, now);
		if (onFoot && !teleported) {
			turns(player, s, dx, dy, dz, horizontalSqr);
			journey(player, s, moving);
		} else {
			endJourney(player, s); // riding, elytra, flying and teleports never join a track
			// The cell is dropped so that turn counting restarts cleanly once the player is back
			// on foot.
			s.cell = Long.MIN_VALUE;
		}

		s.lastMotion = teleported ? Vec3.ZERO : new Vec3(dx, dy, dz);
		s.lastPos = pos;
		s.lastYaw = player.getYRot();
	}

	/** A ≥150° yaw reversal between samples while moving no more than 3 blocks per sample. */
	private static void lookBehind(ServerPlayer player, State s, double horizontalSqr, long now) {
		float turn = Math.abs(Mth.wrapDegrees(player.getYRot() - s.lastYaw));
		// 3 * 3 compares against squared horizontal distance, so the limit is 3 blocks per sample.
		if (turn < LOOK_BEHIND_DEGREES || horizontalSqr > 3 * 3 || now - s.lastLookBehind < LOOK_BEHIND_COOLDOWN) return;
		s.lastLookBehind = now;
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		ledger.habits().countLookBehind();
		ledger.bumpTally("looked_behind");
	}

	/** Cell exits count entry→exit turns. */
	private static void turns(ServerPlayer player, State s, double dx, double dy, double dz, double horizontalSqr) {
		int dir = direction(dx, dy, dz, horizontalSqr);
		if (dir >= 0) s.lastDirection = dir;
		else if (horizontalSqr < 0.01) s.lastDirection = -1; // genuinely still — the heading is forgotten
		BlockPos here = player.blockPosition();
		long cell = Ledger.cell4Key(here);
		if (cell == s.cell) return;
		// A turn needs both a known entry and a known exit direction. A cell entered while too
		// slow to call a direction never yields a turn.
		if (s.cell != Long.MIN_VALUE && s.entry >= 0 && dir >= 0) {
			Ledger ledger = player.getData(ModAttachments.LEDGER);
			ledger.routine().countTurn(player.level().dimension(), Ledger.cell4Centre(s.cell), s.entry, dir);
			NextActionPredictor.onCellExit(player, s.entry, dir);
		}
		s.cell = cell;
		// The entry may be -1, which suppresses counting when this cell is left.
		s.entry = dir;
	}

	/** Compass direction of a step: 0=N 1=E 2=S 3=W 4=up 5=down, −1 if too small to call. */
	public static int direction(double dx, double dy, double dz, double horizontalSqr) {
		if (horizontalSqr < 0.04 && Math.abs(dy) < 0.4) return -1;
		// Vertical wins only when it beats the horizontal distance. E.g. dy 1 against 1 block
		// across reads as horizontal.
		if (Math.abs(dy) > Math.sqrt(horizontalSqr) && Math.abs(dy) >= 0.4) return dy > 0 ? Ledger.TurnCell.UP : Ledger.TurnCell.DOWN; // stairs read as flat
		// When |dx| and |dz| are equal, the step falls through to north or south.
		if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Ledger.TurnCell.EAST : Ledger.TurnCell.WEST; // +x = east, +z = south
		return dz > 0 ? Ledger.TurnCell.SOUTH : Ledger.TurnCell.NORTH;
	}

	private static void journey(ServerPlayer player, State s, boolean moving) {
		Journey journey = s.journey;
		if (journey == null) {
			// A journey starts only on a moving sample. Its origin is that position, so its first
			// point is (0,0,0).
			if (moving) {
				journey = new Journey(player);
				s.journey = journey;
				journey.add(player);
			}
			return;
		}
		journey.add(player);
		if (moving) {
			journey.pauseSamples = 0;
		} else if (++journey.pauseSamples > MAX_PAUSE_SAMPLES) {
			endJourney(player, s);
			return;
		}
		// 20 * 18 is 360 points, about 3 minutes at 2 Hz. The cap is tied to MAX_PAUSE_SAMPLES, so
		// changing that constant changes this limit too.
		if (journey.points.size() >= MAX_PAUSE_SAMPLES * 18 || journey.extentSqr > MAX_EXTENT_SQR) {
			endJourney(player, s);
		}
	}

	private static void endJourney(ServerPlayer player, State s) {
		Journey journey = s.journey;
		// Cleared before the checks, so a rejected journey never stays active.
		s.journey = null;
		if (journey == null) return;
		List<Ledger.TrackPoint> points = journey.points;
		// Example: with 21 still samples, 19 are dropped and 2 (1 s) remain. With 2 or fewer still
		// samples, nothing is trimmed.
		int keep = points.size() - Math.max(0, journey.pauseSamples - 2); // trim the standing-still tail, keep 1 s of it
		if (keep < MIN_POINTS || journey.extentSqr < MIN_EXTENT_SQR) return;

		Ledger.GhostTrack track = new Ledger.GhostTrack(journey.startDay, journey.startHour, journey.dimension,
				journey.heldItem, journey.ox, journey.oy, journey.oz, new ArrayList<>(points.subList(0, keep)));
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		// At six tracks, drop the oldest one that shares a similar hour of day (±2h),
		// or the oldest overall if none does.
		List<Ledger.GhostTrack> tracks = ledger.routine().tracks();
		if (tracks.size() >= Ledger.MAX_TRACKS) {
			Ledger.GhostTrack evict = tracks.get(0);
			for (Ledger.GhostTrack t : tracks) {
				int gap = Math.abs(t.startHour() - track.startHour());
				// Hours wrap around midnight. Hours 23 and 1 are 2 apart, since min(22, 2) is 2.
				if (Math.min(gap, 24 - gap) <= 2) {
					evict = t;
					break;
				}
			}
			tracks.remove(evict);
		}
		ledger.routine().addTrack(track);
		MiraLia.LOGGER.debug("[SFO] {} ghost track recorded ({} points, hour {})",
				player.getGameProfile().getName(), keep, track.startHour());
	}

	/** Player left — a journey in progress still counts. */
	public static void finish(ServerPlayer player) {
		// The state is removed first. endJourney still works on the detached object, so the
		// journey is recorded once.
		State s = STATES.remove(player.getUUID());
		if (s != null) endJourney(player, s);
	}

	public static void clearAll() {
		STATES.clear();
	}
}
