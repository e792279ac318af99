package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Rolling buffer of each player's most recent movement samples. The flags byte is
 * {@link GhostTrackRecorder#flagsOf}: bit0 swinging, bit1 sneaking, bit2 sprinting,
 * bit3 grounded.
 */
public final class DeathTrackBuffer {
	private DeathTrackBuffer() {}

	/**
	 * At 2 ticks per sample, 30 slots hold about 60 ticks (3 s) of history.
	 */
	public static final int PERIOD = 2; // ticks
	private static final int SIZE = 30;

	/** Points positioned relative to {@link #originX}/Y/Z (keeps the record small). */
	public record Snapshot(double originX, double originY, double originZ, List<Ledger.TrackPoint> points) {}

	/** Struct-of-arrays ring — no per-point allocation. */
	private static final class Ring {
		final double[] x = new double[SIZE];
		final double[] y = new double[SIZE];
		final double[] z = new double[SIZE];
		final float[] yaw = new float[SIZE];
		final float[] pitch = new float[SIZE];
		final byte[] flags = new byte[SIZE];
		int head;
		int size;
	}

	private static final Map<UUID, Ring> RINGS = new HashMap<>();

	public static void bootstrap() {
		ServerScheduler.perPlayer(PERIOD, "ledger.death_track", DeathTrackBuffer::sample);
	}

	private static void sample(ServerPlayer player) {
		// Spectators and dead players are skipped, so after death the ring still holds the last
		// living moments.
		if (player.isSpectator() || !player.isAlive()) return;
		Ring ring = RINGS.computeIfAbsent(player.getUUID(), k -> new Ring());
		int i = ring.head;
		ring.x[i] = player.getX();
		ring.y[i] = player.getY();
		ring.z[i] = player.getZ();
		ring.yaw[i] = player.getYRot();
		ring.pitch[i] = player.getXRot();
		ring.flags[i] = GhostTrackRecorder.flagsOf(player);
		// head is the next slot to write; once the ring is full, that slot is also the oldest
		// sample.
		ring.head = (i + 1) % SIZE;
		ring.size = Math.min(ring.size + 1, SIZE);
	}

	/**
	 * Freeze the buffered samples, relative to the oldest one; an empty snapshot at the
	 * player's current position if nothing was recorded.
	 */
	public static Snapshot snapshot(ServerPlayer player) {
		Ring ring = RINGS.get(player.getUUID());
		Vec3 here = player.position();
		if (ring == null || ring.size == 0) {
			return new Snapshot(here.x, here.y, here.z, List.of());
		}
		// Until full, the oldest sample is slot 0; after that it is head. E.g. after 35 samples
		// head is 5, so the order is 5..29 then 0..4.
		int start = ring.size < SIZE ? 0 : ring.head;
		// Every point is stored relative to the oldest sample, so the first point is always
		// (0,0,0).
		double ox = ring.x[start];
		double oy = ring.y[start];
		double oz = ring.z[start];
		List<Ledger.TrackPoint> points = new ArrayList<>(ring.size);
		for (int n = 0; n < ring.size; n++) {
			int i = (start + n) % SIZE;
			points.add(new Ledger.TrackPoint(
					(float) (ring.x[i] - ox),
					(float) (ring.y[i] - oy),
					(float) (ring.z[i] - oz),
					ring.yaw[i], ring.pitch[i], ring.flags[i]));
		}
		return new Snapshot(ox, oy, oz, points);
	}

	public static void clear(UUID uuid) {
		RINGS.remove(uuid);
	}

	public static void clearAll() {
		RINGS.clear();
	}
}
