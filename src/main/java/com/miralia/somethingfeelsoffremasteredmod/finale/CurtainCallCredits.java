package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The finale credits: builds the player's credits lines and encodes/decodes
 * them as strings of a {@link Kind} name followed by its arguments.
 */
public final class CurtainCallCredits {

	private CurtainCallCredits() {}

	/** Separator between a line's kind and its arguments. */
	public static final String SEP = "\u001F";

	/** Control argument; arguments starting with '!' never decode to a line. */
	public static final String CONTROL_RESUME = "!resume";

	/** Translation key prefix for credits lines. */
	public static final String KEY_PREFIX = "miralia.finale.credits.";

	/** Maximum number of pet lines in the credits. */
	public static final int MAX_PETS = 12;

	/**
	 * Constant names are both the encoded form and the translation key suffix. Renaming one
	 * changes its key, and lines already encoded under the old name then decode to empty.
	 */
	public enum Kind {
		/** A living pet. One arg: name. */
		PET,
		/** A pet that is no longer alive. One arg: name. */
		PET_MEMORY,
		/** The home biome. One arg: biome id. */
		HOME,
		/** The most built building. One arg: building id. */
		HOUSE,
		/** What caused most of your deaths. One arg: the cause. */
		KILLER,
		/** One arg: the player's name. */
		SELF,
		/** One arg: the player's name. */
		UNDERSTUDY_ON,
		/** Off-book ending. Zero args. */
		UNDERSTUDY_OFF,
		/** One arg: the player's name. */
		PROMPT_BOOK,
		/** Zero args. */
		THANKS,
		/** One arg: the active-tick total. */
		PLAYTIME,
		/** One arg: the nights-slept-here tally. */
		NIGHTS,
		/** One arg: how often the player looked behind. */
		LOOKED_BEHIND,
		/** One arg: the ran tally. */
		RAN,
		/** Dedicated servers only. Zero args. */
		SERVER_END;

		public String key() {
			// Locale.ROOT keeps the lowercasing independent of the system locale, e.g. PET_MEMORY
			// gives the key ending "credits.pet_memory".
			return KEY_PREFIX + name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	/** One credits line: a kind plus the string arguments it carries. */
	public record Line(Kind kind, List<String> values) {
		/** The argument at {@code i}, or "" when fewer were carried. */
		public String value(int i) {
			// Zero-arg kinds, and lines cut short by the 256 cap, still render with "" in place of
			// missing arguments.
			return i < values.size() ? values.get(i) : "";
		}

		/** Encodes kind + arguments joined by {@link #SEP}, capped at 256 characters. */
		public String encode() {
			StringBuilder out = new StringBuilder(kind.name());
			// SEP inside a value becomes a space, so the value cannot split into extra arguments
			// on decode.
			for (String v : values) out.append(SEP).append(v.replace(SEP, " "));
			String s = out.toString();
			// The cut can land mid-value or drop trailing arguments. Those lines then decode with
			// fewer values.
			return s.length() > 256
					? s.substring(0, 256) : s;
		}
	}

	/** Convenience builder keeping call sites on one line. */
	public static Line line(Kind kind, String... values) {
		return new Line(kind, List.of(values));
	}

	/**
	 * Rebuilds a line from an encoded argument; control arguments and unknown
	 * kinds decode to empty.
	 */
	public static Optional<Line> decode(String arg) {
		// A leading '!' is reserved for control arguments such as CONTROL_RESUME.
		if (arg == null || arg.isEmpty() || arg.startsWith("!")) return Optional.empty();
		// Limit -1 keeps trailing empty strings, so a kind followed by SEP and an empty value
		// still decodes to one "" argument.
		String[] parts = arg.split(SEP, -1);
		try {
			// valueOf is case-sensitive. Any name not exactly a constant throws, and the line
			// decodes to empty.
			Kind kind = Kind.valueOf(parts[0]);
			return Optional.of(new Line(kind,
					List.of(java.util.Arrays.copyOfRange(parts, 1, parts.length))));
		} catch (IllegalArgumentException unknown) {
			return Optional.empty();
		}
	}

	/**
	 * Builds the credits in order: pets, home, house, killer, self, the
	 * understudy line, the prompt book, thanks, then the statistics. At most 63
	 * encoded lines are returned.
	 */
	public static List<String> build(ServerPlayer player, FinaleSavedData.TrialResult result, boolean dedicated) {
		Ledger ledger = player.getData(ModAttachments.LEDGER);
		String name = player.getGameProfile().getName();
		List<Line> lines = new java.util.ArrayList<>();
		int pets = 0;
		for (Ledger.Pet pet : ledger.beloved()) {
			// Blank names are skipped and do not count toward MAX_PETS. The loop keeps going past
			// the cap but adds nothing more.
			if (pet.name().isBlank() || pets >= MAX_PETS) continue;
			lines.add(line(pet.alive() ? Kind.PET : Kind.PET_MEMORY, pet.name()));
			pets++;
		}
		// Home: the biome at the hearth, or the recorded spawn biome when there is none.
		java.util.Optional<net.minecraft.core.GlobalPos> hearth = DirectorHooks.hearth(player);
		// If the hearth's dimension has no loaded level, or its biome has no key, this falls back
		// to the recorded spawn biome.
		hearth.flatMap(home -> {
					net.minecraft.server.level.ServerLevel level =
							player.server.getLevel(home.dimension());
					return level == null ? java.util.Optional.empty()
							: level.getBiome(home.pos()).unwrapKey()
									.map(net.minecraft.resources.ResourceKey::location);
				})
				.or(() -> ledger.firsts().spawnBiome())
				.ifPresent(biome -> lines.add(line(Kind.HOME, biome.toString())));
		java.util.List<ResourceLocation> top = ledger.works().topBuilding(1);
		if (!top.isEmpty()) lines.add(line(Kind.HOUSE, top.get(0).toString()));
		ledger.habits().mostCommonDeathCause()
				.filter(cause -> !cause.isBlank())
				.ifPresent(cause -> lines.add(line(Kind.KILLER, cause)));
		lines.add(line(Kind.SELF, name));
		// Off-book runs get the argument-less line; everyone else is named.
		lines.add(result == FinaleSavedData.TrialResult.OFF_BOOK
				? line(Kind.UNDERSTUDY_OFF)
				: line(Kind.UNDERSTUDY_ON, name));
		lines.add(line(Kind.PROMPT_BOOK, name));
		lines.add(line(Kind.THANKS));
		lines.add(line(Kind.PLAYTIME, Long.toString(ledger.activeTicks())));
		lines.add(line(Kind.NIGHTS, Integer.toString(ledger.tally("nights_slept_here"))));
		// The credits show the larger of the ledger tally and the habit count.
		lines.add(line(Kind.LOOKED_BEHIND, Integer.toString(
				Math.max(ledger.tally("looked_behind"),
						ledger.habits().lookBehindCount()))));
		lines.add(line(Kind.RAN, Integer.toString(ledger.tally("ran"))));
		if (dedicated) lines.add(line(Kind.SERVER_END));
		List<String> out = new java.util.ArrayList<>();
		for (Line l : lines) {
			// With at most 12 pets the list holds at most 24 lines, so this cap of 63 only matters
			// if more lines are added.
			if (out.size() >= 63) break;
			out.add(l.encode());
		}
		return out;
	}

	/** Active ticks to whole {@code [hours, minutes]}. */
	public static long[] hoursMinutes(long activeTicks) {
		// 1200 ticks make a minute (20 per second). For example, 75000 ticks is 62 minutes, giving
		// [1, 2]. Negative input counts as 0.
		long minutes = Math.max(0L, activeTicks) / 1200L;
		return new long[] {minutes / 60L, minutes % 60L};
	}
}
