/*
 * Turns what the ledger knows about a player into translatable chat lines, one per fact and voice.
 * `fact` switches over every `Fact`, reading tallies, habits, firsts, works, signs and pets from
 * the player's ledger attachment. It returns empty whenever the data is missing or below that
 * fact's threshold. `facts` walks all facts in declaration order, and its bounded overload trims
 * that list at random. The `block`, `item`, `entity`, `timeOfDay` and `quote` helpers turn raw
 * ids, hours and text into arguments for the lines.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Phrases what the ledger knows about a player as translatable lines. Every
 * fact can be read in any of the {@link Voice}s; a fact the ledger does not
 * know yet yields nothing.
 */
public final class LedgerText {
    /**
     * A full key is PREFIX + fact id + "." + voice id, e.g.
     * "miralia.ledger.text.door_left_open.second".
     */
    public static final String PREFIX = "miralia.ledger.text.";
    /**
     * `timeOfDay` appends one of eight words to this prefix: dawn, morning, noon, afternoon, dusk,
     * night, midnight or late.
     */
    public static final String TIME_PREFIX = "miralia.ledger.time.";

    /**
     * `quote` keeps at most 47 characters and adds an ellipsis, so a quote is never longer than 48
     * characters.
     */
    private static final int MAX_QUOTE = 48;

    private LedgerText() {}

    /** The voices a fact can be read in. */
    public enum Voice {
        /**
         * These ids form the last segment of every text key, so renaming one orphans its existing
         * translations.
         */
        FIRST_PERSON_PAST("first"),
        SECOND_PERSON("second"),
        THIRD_PERSON("third"),
        UNDERSTUDY_FUTURE("future");

        private final String id;

        Voice(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /** The shared catalogue of things the ledger actually knows. */
    public enum Fact {
        /**
         * A fact's key segment is its constant name in lower case, so renaming a constant changes
         * its keys. Declaration order is also the order in which `facts` lists them.
         */
        SPAWN, FIRST_BLOCK, FIRST_NIGHT,
        NAMED_PET, PET_DIED,
        SLEPT_HERE, BEDTIME,
        COMES_HOME, GOES_AT_DUSK, GOES_HOME_AT_DUSK, FIRST_CONTAINER,
        FAVOURITE_BLOCK, FAVOURITE_TOOL,
        DIED, DIED_TO, KILLS,
        WROTE, SAID, QUIET, RAN, LOOKED_FOR_IT, LOOKED_BEHIND, DOOR_LEFT_OPEN;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * For example, `GOES_HOME_AT_DUSK` read in `UNDERSTUDY_FUTURE` gives
     * "miralia.ledger.text.goes_home_at_dusk.future".
     */
    public static String key(Fact fact, Voice voice) {
        return PREFIX + fact.id() + "." + voice.id();
    }

    /** The translated line for a fact in a voice, with its arguments. */
    public static Component line(Fact fact, Voice voice, Object... args) {
        // The arguments fill the translation's placeholders in order, so each language entry must
        // expect exactly what `fact` passes for that fact.
        return Component.translatable(key(fact, voice), args);
    }

    /** One known fact in the requested voice, or empty when the ledger does not know it. */
    public static Optional<Component> fact(ServerPlayer player, Fact fact, Voice voice) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Ledger.Habits habits = ledger.habits();
        return switch (fact) {
            case SPAWN -> ledger.firsts().spawnBiome()
                .map(biome -> line(fact, voice,
                    Component.translatable("biome." + biome.getNamespace() + "." + biome.getPath())));
            case FIRST_BLOCK -> ledger.firsts().firstPlaced()
                .map(placed -> line(fact, voice, block(placed.block())));
            case FIRST_NIGHT -> ledger.firsts().firstNightSurvived()
                .map(night -> line(fact, voice));
            case NAMED_PET -> newestPet(ledger, true)
                .map(pet -> line(fact, voice, entity(pet.type()), pet.name()));
            case PET_DIED -> newestPet(ledger, false)
                .map(pet -> line(fact, voice, pet.name()));
            // A single night slept here is not reported; the line needs at least two.
            case SLEPT_HERE -> {
                int nights = ledger.tally("nights_slept_here");
                yield nights >= 2 ? Optional.of(line(fact, voice, nights)) : Optional.empty();
            }
            // At least three slept nights are required, and a negative usual hour is rejected
            // before it reaches `timeOfDay`.
            case BEDTIME -> habits.nightsSlept() >= 3 && habits.usualSleepHour() >= 0
                ? Optional.of(line(fact, voice, timeOfDay(habits.usualSleepHour())))
                : Optional.empty();
            case COMES_HOME -> {
                // Only an hour that has come up more than once counts as a pattern.
                int hour = habits.usualHomecomingHour();
                // The `hour >= 0` check must come first, because the hour is then used as an index
                // into `homecomingHours`.
                yield hour >= 0 && habits.homecomingHours()[hour] >= 2
                    ? Optional.of(line(fact, voice, timeOfDay(hour))) : Optional.empty();
            }
            // Both dusk facts read the same predicted place, and `PlaceNamer` decides whether it
            // is HOME. Each fact keeps only its own case, so at most one of the two yields a line
            // for a given ledger.
            case GOES_AT_DUSK, GOES_HOME_AT_DUSK -> Predictions.duskPlace(ledger)
                .flatMap(where -> {
                    PlaceNamer.Place place = PlaceNamer.name(player, where);
                    boolean home = place.kind() == PlaceNamer.Kind.HOME;
                    if (home != (fact == Fact.GOES_HOME_AT_DUSK)) {
                        return Optional.empty();
                    }
                    // HOME gets its own line; any other place is passed in by name.
                    return Optional.of(home ? line(fact, voice)
                                            : line(fact, voice, place.component()));
                });
            // The usual first container counts only after it has been opened at least three times.
            case FIRST_CONTAINER -> habits.usualFirstContainer()
                .filter(place -> place.opens() >= 3)
                .map(place -> line(fact, voice, PlaceNamer.name(player, place.pos()).component()));
            // Only the single top building block is considered, and only when the palette counts
            // at least 32 of it.
            case FAVOURITE_BLOCK -> ledger.works().topBuilding(1).stream().findFirst()
                .filter(block -> ledger.palette().getOrDefault(block, 0) >= 32)
                .map(block -> line(fact, voice, block(block)));
            case FAVOURITE_TOOL -> habits.favoriteTool()
                .map(tool -> line(fact, voice, item(tool)));
            // Exactly one death uses the argument-free ".one" key. Three deaths, for example, use
            // the plain key with 3, and zero deaths yield nothing.
            case DIED -> habits.deaths() == 1
                ? Optional.of(Component.translatable(key(fact, voice) + ".one"))
                : habits.deaths() > 1
                    ? Optional.of(line(fact, voice, habits.deaths()))
                    : Optional.empty();
            // The stored cause is parsed into an id, and a malformed string becomes empty. Only
            // registered entity types pass, so a cause that is not an entity produces no line.
            case DIED_TO -> habits.mostCommonDeathCause().map(ResourceLocation::tryParse)
                .filter(BuiltInRegistries.ENTITY_TYPE::containsKey)
                .map(id -> line(fact, voice, entity(id)));
            case KILLS -> habits.kills() >= 10
                ? Optional.of(line(fact, voice, habits.kills())) : Optional.empty();
            // Only the newest sign, the last in the list, is quoted, and only when its first line
            // has text. The explicit type on `empty()` keeps both branches typed as
            // `Optional<Component>`.
            case WROTE -> ledger.signs().isEmpty() ? Optional.<Component>empty()
                : Optional.of(ledger.signs().get(ledger.signs().size() - 1).firstLine())
                    .filter(line -> !line.isBlank())
                    .map(line -> line(fact, voice, quote(line)));
            case SAID -> ledger.words().lastChat()
                .map(chat -> line(fact, voice, quote(chat.text())));
            // Silence is claimed only when neither chat nor signs were ever recorded.
            case QUIET -> ledger.chat().isEmpty() && ledger.signs().isEmpty()
                ? Optional.of(line(fact, voice)) : Optional.empty();
            case RAN -> {
                int runs = ledger.tally("ran");
                yield runs >= 2 ? Optional.of(line(fact, voice, runs)) : Optional.empty();
            }
            case LOOKED_FOR_IT -> {
                int searching = ledger.tally("looked_for_it");
                yield searching >= 2 ? Optional.of(line(fact, voice, searching)) : Optional.empty();
            }
            case LOOKED_BEHIND -> {
                int glances = ledger.tally("looked_behind");
                yield glances >= 3 ? Optional.of(line(fact, voice, glances)) : Optional.empty();
            }
            // This tally is bumped by `LedgerSampler.doorsLeftOpen` each time a watched door is
            // still open after the player walks away. It needs two such doors before the fact is
            // reported.
            case DOOR_LEFT_OPEN -> {
                int doors = ledger.tally("door_left_open");
                yield doors >= 2 ? Optional.of(line(fact, voice, doors)) : Optional.empty();
            }
        };
    }

    /** Every fact the ledger knows, each in the same requested voice. */
    public static List<Component> facts(ServerPlayer player, Voice voice) {
        // `fact` is called once per fact, and empty results are skipped, so the list is in enum
        // order and holds only known facts.
        List<Component> out = new ArrayList<>();
        for (Fact fact : Fact.values()) {
            fact(player, fact, voice).ifPresent(out::add);
        }
        return out;
    }

    /**
     * At most {@code max} facts; random ones are dropped until the rest fit.
     */
    public static List<Component> facts(ServerPlayer player, Voice voice, int max, RandomSource random) {
        // Removal is by random index, so the survivors keep their enum order. For example, seven
        // known facts with `max` 3 take four removals, and a `max` of 0 leaves the list empty.
        List<Component> all = facts(player, voice);
        while (all.size() > max) {
            all.remove(random.nextInt(all.size()));
        }
        return all;
    }

    /** Broad time-of-day word for an hour of the day, in the ledger's voice. */
    public static Component timeOfDay(int hour) {
        // `floorMod` wraps any integer into 0–23, so -1 becomes 23 (midnight) and 25 becomes 1
        // (late).
        int h = Math.floorMod(hour, 24);
        String part;
        if (h == 5 || h == 6) {
            part = "dawn";
        } else if (h >= 7 && h <= 10) {
            part = "morning";
        } else if (h >= 11 && h <= 13) {
            part = "noon";
        } else if (h >= 14 && h <= 16) {
            part = "afternoon";
        } else if (h == 17 || h == 18) {
            part = "dusk";
        } else if (h >= 19 && h <= 22) {
            part = "night";
        } else if (h == 23 || h == 0) {
            part = "midnight";
        } else {
            // The hours 1 through 4 fall through to "late".
            part = "late";
        }
        return Component.translatable(TIME_PREFIX + part);
    }

    /** The player's hearth, named as a place (empty when there is none). */
    public static Optional<Component> home(ServerPlayer player) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        // There is no fallback name, so a player with no hearth gets an empty result.
        return hearth.map(pos -> PlaceNamer.name(player, pos).component());
    }

    public static Component block(ResourceLocation id) {
        // An id missing from the registry falls back to its path with underscores turned into
        // spaces, so "x:red_lamp" reads "red lamp".
        return BuiltInRegistries.BLOCK.getOptional(id)
            .<Component>map(block -> Component.translatable(block.getDescriptionId()))
            .orElse(Component.literal(id.getPath().replace('_', ' ')));
    }

    public static Component item(ResourceLocation id) {
        return BuiltInRegistries.ITEM.getOptional(id)
            .<Component>map(item -> Component.translatable(item.getDescriptionId()))
            .orElse(Component.literal(id.getPath().replace('_', ' ')));
    }

    public static Component entity(ResourceLocation id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
            .<Component>map(type -> type.getDescription())
            .orElse(Component.literal(id.getPath().replace('_', ' ')));
    }

    /** Text flattened to one line and clipped for quoting inside a line. */
    public static String quote(String text) {
        // A 60-character text becomes its first 47 characters, trimmed, followed by "…".
        String clipped = text.replace('\n', ' ').trim();
        return clipped.length() > MAX_QUOTE
            ? clipped.substring(0, MAX_QUOTE - 1).trim() + "…" : clipped;
    }

    private static Optional<Ledger.Pet> newestPet(Ledger ledger, boolean alive) {
        // Living pets are ranked by the day they were named and dead ones by their death day.
        // Because the comparison is `>=`, the later pet in `beloved` order wins a tie.
        Ledger.Pet best = null;
        for (Ledger.Pet pet : ledger.beloved()) {
            if (pet.alive() != alive) {
                continue;
            }
            if (best == null || (alive
                    ? pet.namedDay() >= best.namedDay() : pet.deathDay() >= best.deathDay())) {
                best = pet;
            }
        }
        return Optional.ofNullable(best);
    }

}
