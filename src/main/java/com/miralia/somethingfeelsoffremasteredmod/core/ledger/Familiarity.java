package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;

/**
 * Periodically derives each player's familiarity from the richness of their ledger
 * and the regularity of their routine, and raises the director's value to it.
 */
public final class Familiarity {
	private Familiarity() {}

	public static final int PERIOD = 20 * 300; // 5 minutes

	/**
	 * The ledger axes that feed familiarity. Each is capped so no single axis dominates.
	 */
	public record Richness(float time, float hearth, float pets, float signs, float chat, float deaths, float palette,
			float tracks, float marks, float predictions) {
		public float total() {
			return time + hearth + pets + signs + chat + deaths + palette + tracks + marks + predictions;
		}
	}

	public static void bootstrap() {
		ServerScheduler.perPlayer(PERIOD, "ledger.familiarity", Familiarity::recompute);
	}

	/** Pure, no clock involved. */
	public static Richness richness(Ledger ledger) {
		// 72000 ticks make one hour, so 2.5 active hours give 2.5.
		float time = cap(ledger.activeTicks() / (20f * 3600f), 25f); // 1/h, maxes at 25
		boolean hearthKnown = ledger.beds().stream().anyMatch(b -> b.sleeps() >= 3); // slept here 3+ times
		float hearth = hearthKnown ? 10f : 0f;
		float pets = cap(ledger.beloved().size() * 5f, 15f); // 5 each, maxes at 15
		float signs = cap(ledger.signs().size(), 10f); // 1 each, maxes at 10
		float chat = cap(ledger.chat().size() * 0.5f, 10f); // 0.5 each, maxes at 10
		float deaths = cap(ledger.habits().deaths() * 2f, 10f); // 2 each, maxes at 10
		float palette = cap(ledger.placedTypes().size() * 0.5f, 10f); // 0.5 each, maxes at 10
		float tracks = cap(ledger.tracks().size() * 2f, 10f); // 2 each, maxes at 10
		float marks = cap(ledger.marks().size(), 10f); // 1 each, maxes at 10
		// The caps sum to 125, so the 100 limit in compute can bind even before scaling.
		float predictions = cap(ledger.tally("as_written") * 3f, 15f); // 3 each, maxes at 15
		return new Richness(time, hearth, pets, signs, chat, deaths, palette, tracks, marks, predictions);
	}

	/** Base richness, scaled by routine regularity (0..1) into 0.75x..1.25x, capped at 100. */
	public static float compute(Ledger ledger, double regularity) {
		// Out-of-range regularity is clamped, so the multiplier stays within 0.75..1.25.
		double r = Math.max(0.0, Math.min(1.0, regularity));
		// Example: a total of 40 gives 30 at regularity 0, 40 at 0.5 and 50 at 1.
		return (float) Math.min(100.0, richness(ledger).total() * (0.75 + 0.5 * r));
	}

	public static void recompute(ServerPlayer player) {
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
		double regularity = RoutineModel.refresh(player);
		// Read before raising, so the log line can compare old and new values.
		float before = director.familiarity();
		float after = director.raiseFamiliarity(compute(ledger, regularity));
		// Runs on every recompute, whether or not the value changed.
		DescentManager.applyFamiliarityFloor(player);
		// Logs only when the value crosses a band of ten. E.g. 19 to 21 logs, but 21 to 28 does
		// not.
		if ((int) after / 10 != (int) before / 10) {
			MiraLia.LOGGER.debug("[SFO] {} familiarity {} -> {} (regularity {})",
					player.getGameProfile().getName(), (int) before, (int) after,
					String.format("%.2f", regularity));
		}
	}

	private static float cap(float value, float cap) {
		return Math.max(0f, Math.min(cap, value));
	}
}
