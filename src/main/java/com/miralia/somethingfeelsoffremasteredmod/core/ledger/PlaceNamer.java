package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Names <em>places</em> for the journal.
 *
 * <p>A place has one canonical name, resolved in this order:
 *
 * <ol>
 *   <li>{@link Kind#HOME} – the region of the hearth the Director picked for
 *       this player.</li>
 *   <li>{@link Kind#MINE} / {@link Kind#FIELD} – the regions the dug-trail and
 *       the harvest-spot counters cluster in.</li>
 *   <li>{@link Kind#SIGN} – the cleaned first line of the latest sign recorded
 *       in the region.</li>
 *   <li>{@link Kind#BIOME} – the biome at the position.</li>
 *   <li>{@link Kind#SOMEWHERE} – the level is not available, or the biome has
 *       no key.</li>
 * </ol>
 *
 * <p>Predictions are matched against places by their text, so the same region
 * should always resolve to the same name.  The derived mine and field are
 * memoised per player and dimension and re-derived after a fixed number of
 * ticks.
 *
 * <p>The localised form ({@link Place#component()}) is for display; the text
 * form ({@link Place#text()}) is what the log stores and the matcher compares.
 */
public final class PlaceNamer {
    /**
     * Not instantiable: every member is static.
     */
    private PlaceNamer() {}

    public enum Kind { HOME, MINE, FIELD, SIGN, BIOME, SOMEWHERE }

    /** A resolved place: the kind, and the one thing that kind needs to speak
     *  (the sign line, or the biome's description id). */
    public record Place(Kind kind, String value) {
        /** The translatable form, for display. */
        public Component component() {
            // HOME, MINE, FIELD and SOMEWHERE ignore value, and name() always builds them with "".
            // Only SIGN and BIOME read it.
            return switch (kind) {
                case HOME -> Component.translatable(KEY_HOME);
                case MINE -> Component.translatable(KEY_MINE);
                case FIELD -> Component.translatable(KEY_FIELD);
                case SIGN -> Component.literal(value);
                case BIOME -> Component.translatable(KEY_BIOME, biomeName(value));
                case SOMEWHERE -> Component.translatable(KEY_SOMEWHERE);
            };
        }

        /** The plain-text form, for the log and for the predictor's matcher. */
        public String text() {
            var lang = Language.getInstance();
            return switch (kind) {
                case HOME -> lang.getOrDefault(KEY_HOME, "home");
                case MINE -> lang.getOrDefault(KEY_MINE, "the mine");
                case FIELD -> lang.getOrDefault(KEY_FIELD, "the field");
                case SIGN -> value;
                // The text goes through the server's current Language, so a stored name matches a
                // later one only while the same translations are loaded. Locale.ROOT keeps the
                // formatting itself locale-independent.
                case BIOME -> String.format(Locale.ROOT,
                        lang.getOrDefault(KEY_BIOME, "the %s"), biomeName(value));
                case SOMEWHERE -> lang.getOrDefault(KEY_SOMEWHERE, "somewhere");
            };
        }
    }

    public static final String KEY_HOME = "miralia.ledger.place.home";
    public static final String KEY_MINE = "miralia.ledger.place.mine";
    public static final String KEY_FIELD = "miralia.ledger.place.field";
    public static final String KEY_BIOME = "miralia.ledger.place.biome";
    public static final String KEY_SOMEWHERE = "miralia.ledger.place.somewhere";

    /** Longest sign name kept, in characters. */
    private static final int MAX_SIGN_NAME = 20;
    /** How long a derived mine/field may be believed before it is re-derived: one minute. */
    private static final long CACHE_TICKS = 20L * 60L;

    /**
     * Name a position for {@code player}. Places are compared by region, so
     * every position in the same region gets the same name.
     */
    public static Place name(ServerPlayer player, GlobalPos at) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        long region = Ledger.regionKey(at.pos());

        // 1. Home: the hearth the Director chose.
        Optional<GlobalPos> home = DirectorHooks.hearth(player);
        // Home is checked before the cached mine and field, so a hearth region is always named
        // HOME even when it is also where the player digs or harvests.
        if (home.isPresent() && home.get().dimension() == at.dimension()
                && Ledger.regionKey(home.get().pos()) == region) {
            return new Place(Kind.HOME, "");
        }

        // 2. The mine and the field, derived from the habit counters and cached.
        Cache cache = cache(player, ledger, at.dimension());
        // The cache never holds the same region as both mine and field, so the order of these two
        // checks does not hide a field.
        if (cache.mine == region) return new Place(Kind.MINE, "");
        if (cache.field == region) return new Place(Kind.FIELD, "");

        // 3. A sign in the region.  Latest first.
        for (int i = ledger.signs().size() - 1; i >= 0; i--) {
            Ledger.SignRecord sign = ledger.signs().get(i);
            if (sign.pos().dimension() != at.dimension()) continue;
            if (Ledger.regionKey(sign.pos().pos()) != region) continue;
            String line = clean(sign.firstLine());
            if (!line.isEmpty()) return new Place(Kind.SIGN, line);
        }

        // 4. What the ground is.
        ServerLevel level = player.server.getLevel(at.dimension());
        // The dimension has no loaded level, so no biome can be read.
        if (level == null) return new Place(Kind.SOMEWHERE, "");
        Holder<Biome> biome = level.getBiome(at.pos());
        // The value is the biome's description id, e.g. minecraft:dark_forest gives
        // "biome.minecraft.dark_forest".
        return biome.unwrapKey()
                .map(k -> new Place(Kind.BIOME, Util.makeDescriptionId("biome", k.location())))
                .orElse(new Place(Kind.SOMEWHERE, ""));
    }

    /** The canonical name for the log, and for the predictor's matcher. */
    public static String text(ServerPlayer player, GlobalPos at) {
        return name(player, at).text();
    }

    /** Where the player is standing, named. */
    public static Place here(ServerPlayer player) {
        return name(player, GlobalPos.of(player.level().dimension(), player.blockPosition()));
    }

    // ---- signs ----

    /** Keep only letters and digits, collapse whitespace runs to single spaces,
     *  and stop at {@link #MAX_SIGN_NAME} characters. Null gives an empty string. */
    public static String clean(String line) {
        if (line == null) return "";
        StringBuilder out = new StringBuilder();
        boolean space = false;
        // Whitespace runs become one space and other symbols are dropped without splitting a word,
        // e.g. "  Old   Mine! #2 " gives "Old Mine 2" and "a-b" gives "ab".
        for (int i = 0; i < line.length() && out.length() < MAX_SIGN_NAME; i++) {
            char c = line.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                // The out.length() test drops leading whitespace. A pending space is only written
                // before a following letter or digit, so trailing whitespace never reaches the
                // output.
                if (space && out.length() > 0) {
                    if (out.length() + 1 >= MAX_SIGN_NAME) break;
                    out.append(' ');
                }
                space = false;
                out.append(c);
            } else if (Character.isWhitespace(c)) {
                space = true;
            }
        }
        return out.toString().trim();
    }

    // ---- biomes: a localised noun phrase, lowercase ----

    private static String biomeName(String descriptionId) {
        // With no translation, the fallback is the last dotted segment with underscores turned
        // into spaces, e.g. "biome.minecraft.dark_forest" gives "dark forest". It is lowercased to
        // sit inside the "the %s" phrase.
        return Language.getInstance()
                .getOrDefault(descriptionId, descriptionId.substring(descriptionId.lastIndexOf('.') + 1).replace('_', ' '))
                .toLowerCase(Locale.ROOT);
    }

    // ---- the memo: derived mine and field per player, aged by ticks ----

    private record Cache(long computedAt, ResourceKey<Level> dimension, long mine, long field) {}

    /**
     * One entry per player, shared across the server. An entry lives until forget(), clearAll() or
     * replacement by a newer derivation.
     */
    private static final Map<UUID, Cache> CACHE = new HashMap<>();

    private static Cache cache(ServerPlayer player, Ledger ledger, ResourceKey<Level> dimension) {
        long now = player.server.getTickCount();
        Cache cache = CACHE.get(player.getUUID());
        // The memo holds a single dimension, so asking about another dimension recomputes and
        // replaces it, even within the minute.
        if (cache != null && cache.dimension == dimension && now - cache.computedAt < CACHE_TICKS) return cache;

        // The mine: the region their dug-trail clusters in.
        long mine = Long.MIN_VALUE;
        Ledger.LongRing dug = ledger.works().dugLog().get(dimension);
        // At least 32 dug positions are needed, and argMax also requires 32 of them in one region
        // before it names a mine.
        if (dug != null && dug.size() >= 32) {
            var regions = new Long2IntOpenHashMap();
            for (long packed : dug.toArray()) {
                regions.addTo(Ledger.regionKey(BlockPos.of(packed)), 1);
            }
            mine = argMax(regions, 32);
        }
        // The field: the region their harvest spots add up to the most in.
        long field = Long.MIN_VALUE;
        var byRegion = new Long2IntOpenHashMap();
        for (Ledger.CellCount spot : ledger.habits().harvestSpots()) {
            if (spot.dimension() == dimension) {
                // Harvest spots are 16-block cells. Each counts by its own count at its centre (y
                // 64 only locates the region), and a region needs a total of 24 to be the field.
                byRegion.addTo(Ledger.regionKey(Ledger.cell16Centre(spot.cell(), 64)), spot.count());
            }
        }
        field = byRegion.isEmpty() ? field : argMax(byRegion, 24);
        // If both derive to the same region, it is named the mine and the field is dropped.
        if (field == mine) field = Long.MIN_VALUE;      // one region is one place

        cache = new Cache(now, dimension, mine, field);
        CACHE.put(player.getUUID(), cache);
        return cache;
    }

    /** The key with the highest count of at least {@code minimum}, or {@code Long.MIN_VALUE}. */
    private static long argMax(Long2IntOpenHashMap counts, int minimum) {
        long best = Long.MIN_VALUE;
        // Starting at minimum - 1 lets a count of exactly minimum win under the strict comparison.
        // On a tie, the key the map iterates first wins.
        int bestCount = minimum - 1;
        for (var e : counts.long2IntEntrySet()) {
            if (e.getIntValue() > bestCount) { bestCount = e.getIntValue(); best = e.getLongKey(); }
        }
        return best;
    }

    /** Drop a player's cached places. */
    public static void forget(UUID uuid) { CACHE.remove(uuid); }

    /**
     * Drops every player's memo; each player's next name() call derives again.
     */
    public static void clearAll() { CACHE.clear(); }
}
