/*
 * Declares the mod's server-side settings as a NeoForge config spec and exposes each one through a
 * typed static getter. The static initializer opens one named group per area, from descent through
 * commands. It defines that group's entries with comments, translation keys and allowed ranges,
 * closes the group, and finally builds SPEC. Every getter goes through get, which returns the live
 * value once SPEC reports it is loaded and the declared default before that, so callers may read
 * settings at any time. The class keeps no mutable state of its own; values change only when the
 * config system reloads the spec.
 */
package com.miralia.somethingfeelsoffremasteredmod.config;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPreset;

import java.util.List;
import java.util.regex.Pattern;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The server config. Accessors fall back to the defaults while the config is
 * not loaded.
 */
public final class ServerConfig {

    /**
     * Private so the class stays a holder of static settings and is never instantiated.
     */
    private ServerConfig() {
    }

    /**
     * Prefix for every translation key. It ends with a dot, so for example "descent.preset"
     * becomes "miralia.configuration.descent.preset".
     */
    private static final String KEY = "miralia.configuration.";

    /**
     * Choices for how the finale ends when the world survives; FINALE_SERVER_ENDING stores one of
     * them, with HOLDOVER as the default. The config system matches the written value against
     * these constant names, so renaming a constant changes which text an existing config file must
     * contain.
     */
    public enum ServerEnding {
        HOLDOVER,
        ENCORE
    }

    /**
     * Accepted form of a disabledEvents entry, matched against the whole string: one to 64
     * characters, each a lowercase letter, digit or underscore. For example "fake_crash" passes,
     * while "Fake-Crash" and the empty string fail.
     */
    private static final Pattern EVENT_ID = Pattern.compile("[a-z0-9_]{1,64}");

    /**
     * Assigned once, at the end of the static initializer; its loaded state decides whether get
     * returns live or default values.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles to individual entries, grouped by section in the same order they are defined below.
     * Each is assigned exactly once in the static initializer and is read only through get.
     */
    private static final ModConfigSpec.EnumValue<DescentPreset> DESCENT_PRESET;
    private static final ModConfigSpec.DoubleValue DESCENT_TOTAL_HOURS;
    private static final ModConfigSpec.DoubleValue DESCENT_INTENSITY;
    private static final ModConfigSpec.IntValue DESCENT_AFK_SECONDS;
    private static final ModConfigSpec.BooleanValue DESCENT_EVENT_DEPTH;
    private static final ModConfigSpec.BooleanValue DESCENT_FALSE_DAWNS;

    private static final ModConfigSpec.BooleanValue DIRECTOR_ENABLED;
    private static final ModConfigSpec.BooleanValue DIRECTOR_ADAPTIVE;
    /**
     * Typed with a wildcard element because that is the type defineListAllowEmpty produces;
     * directorDisabledEvents casts it to List<String> for callers.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> DIRECTOR_DISABLED_EVENTS;
    private static final ModConfigSpec.IntValue DIRECTOR_BREATHE_USES_PER_HOUR;

    private static final ModConfigSpec.BooleanValue LEDGER_RECORD_CHAT;
    private static final ModConfigSpec.BooleanValue LEDGER_RECORD_SIGNS;
    private static final ModConfigSpec.IntValue LEDGER_CHAT_LINES;

    private static final ModConfigSpec.BooleanValue UNDERSTUDY_ENABLED;

    private static final ModConfigSpec.BooleanValue TAMPERING_ENABLED;
    private static final ModConfigSpec.IntValue TAMPERING_MAX_REAL_EDITS_PER_HOUR;

    private static final ModConfigSpec.BooleanValue ILLUSIONS_ENABLED;

    private static final ModConfigSpec.BooleanValue HEARTH_SAFE_SIGNAL;

    private static final ModConfigSpec.BooleanValue PASSAGE_ENABLED;
    private static final ModConfigSpec.DoubleValue PASSAGE_CHANCE;
    private static final ModConfigSpec.IntValue PASSAGE_MAX_PASSES;

    private static final ModConfigSpec.BooleanValue DECAY_ENABLED;
    private static final ModConfigSpec.IntValue DECAY_BLOCKS_PER_TICK;
    private static final ModConfigSpec.IntValue DECAY_RADIUS_CHUNKS;
    private static final ModConfigSpec.BooleanValue DECAY_PROTECT_PLAYER_BUILDS;
    private static final ModConfigSpec.BooleanValue DECAY_RECORD_FOR_REVERT;
    private static final ModConfigSpec.BooleanValue DECAY_HEAL_AFTER_FINALE;

    private static final ModConfigSpec.BooleanValue THE_SET_ENABLED;

    private static final ModConfigSpec.BooleanValue DREAMS_ENABLED;
    private static final ModConfigSpec.DoubleValue DREAMS_MIN_ACTIVE_HOURS;
    private static final ModConfigSpec.DoubleValue DREAMS_MAX_CHANCE;

    private static final ModConfigSpec.BooleanValue FOURTH_WALL_ENABLED;

    private static final ModConfigSpec.BooleanValue MULTIPLAYER_ABSENCE;
    private static final ModConfigSpec.BooleanValue MULTIPLAYER_IMPERSONATE_OTHERS;
    private static final ModConfigSpec.BooleanValue MULTIPLAYER_SHARED_HAUNTINGS;

    private static final ModConfigSpec.BooleanValue FINALE_ENABLED;
    private static final ModConfigSpec.BooleanValue FINALE_DELETE_WORLD;
    private static final ModConfigSpec.EnumValue<ServerEnding> FINALE_SERVER_ENDING;
    private static final ModConfigSpec.IntValue FINALE_MIN_FAMILIARITY;

    private static final ModConfigSpec.BooleanValue EFFECTS_ENABLED;

    private static final ModConfigSpec.IntValue COMMANDS_PERMISSION_LEVEL;

    static {
        // One builder carries the whole layout. Its push and pop calls nest entries into groups,
        // so the bare name "enabled", reused by several sections, resolves to distinct paths such
        // as director.enabled and understudy.enabled.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each section call must be matched by the b.pop() that closes its block; a missing pop
        // would nest every later section inside this one and change their paths in the file.
        section(b, "descent", "The descent: its length, pace and phase transitions.");
        // The hour figures in this description are text only; the actual lengths come from
        // DescentPreset, so editing one does not change the other.
        DESCENT_PRESET = b.comment("Descent length preset: ORIGINAL (75 h), LONG (40 h), MEDIUM (20 h), SHORT (8 h), or CUSTOM (uses totalHours).")
                .translation(KEY + "descent.preset")
                .defineEnum("preset", DescentPreset.ORIGINAL);
        // Only meaningful under the CUSTOM preset; descentHours hands this value to the preset,
        // which decides whether to use it.
        DESCENT_TOTAL_HOURS = b.comment("Length of the descent in active hours when the preset is CUSTOM.")
                .translation(KEY + "descent.totalHours")
                .defineInRange("totalHours", 75.0, 1.0, 500.0);
        DESCENT_INTENSITY = b.comment("Scales event rates and effect strength. Never changes the phase schedule.")
                .translation(KEY + "descent.intensity")
                .defineInRange("intensity", 1.0, 0.25, 2.0);
        // The range runs from half a minute to 30 minutes, with 3 minutes as the default.
        DESCENT_AFK_SECONDS = b.comment("Seconds without moving, turning or interacting before a player counts as AFK. AFK time never advances the descent.")
                .translation(KEY + "descent.afkSeconds")
                .defineInRange("afkSeconds", 180, 30, 1800);
        DESCENT_EVENT_DEPTH = b.comment("Passage loops, dreams and deaths nudge the descent forward (at most +0.10 in total).")
                .translation(KEY + "descent.eventDepth")
                .define("eventDepth", true);
        DESCENT_FALSE_DAWNS = b.comment("A False Dawn (one day of relief) before phases 2, 3, 4 and 6.")
                .translation(KEY + "descent.falseDawns")
                .define("falseDawns", true);
        b.pop();

        section(b, "director", "The Stage Manager: decides, per player, whether anything happens and what.");
        DIRECTOR_ENABLED = b.comment("Master switch for the Stage Manager.")
                .translation(KEY + "director.enabled")
                .define("enabled", true);
        DIRECTOR_ADAPTIVE = b.comment("Weight events by how each player reacts (flinches) and how they play (archetypes).")
                .translation(KEY + "director.adaptive")
                .define("adaptive", true);
        // Allows an empty list and defaults to one. The supplier gives the placeholder text for
        // new elements, and isEventId checks each element, so entries with capitals, dashes or
        // more than 64 characters are rejected.
        DIRECTOR_DISABLED_EVENTS = b.comment("Event ids that never fire (for example \"fake_crash\"). See /sfo event list.")
                .translation(KEY + "director.disabledEvents")
                .defineListAllowEmpty("disabledEvents", List.of(), () -> "event_id", ServerConfig::isEventId);
        // Zero is the lower bound and, per its description, lifts the limit instead of blocking
        // use, so callers must check for 0 before treating the value as a cap.
        DIRECTOR_BREATHE_USES_PER_HOUR = b.comment("How often a player may use Breathe per hour of their active time (0 = unlimited).")
                .translation(KEY + "director.breatheUsesPerHour")
                .defineInRange("breatheUsesPerHour", 2, 0, 10);
        b.pop();

        section(b, "ledger", "The Ledger: what the mod remembers about each player (in-game only).");
        LEDGER_RECORD_CHAT = b.comment("Record each player's own chat lines, and the public lines each player received (only ever replayed to a player who already saw them).")
                .translation(KEY + "ledger.recordChat")
                .define("recordChat", true);
        LEDGER_RECORD_SIGNS = b.comment("Record the sign text players write.")
                .translation(KEY + "ledger.recordSigns")
                .define("recordSigns", true);
        // Zero is within range, so readers of this value must handle a ledger that keeps no chat
        // lines.
        LEDGER_CHAT_LINES = b.comment("Chat lines kept per player.")
                .translation(KEY + "ledger.chatLines")
                .defineInRange("chatLines", 64, 0, 200);
        b.pop();

        section(b, "understudy", "The Understudy.");
        UNDERSTUDY_ENABLED = b.comment("Enable the Understudy.")
                .translation(KEY + "understudy.enabled")
                .define("enabled", true);
        b.pop();

        section(b, "tampering", "Real edits to the world: torches, doors, slots, beds, signs.");
        TAMPERING_ENABLED = b.comment("Allow real edits (always unobserved, never destroying items or player blocks).")
                .translation(KEY + "tampering.enabled")
                .define("enabled", true);
        TAMPERING_MAX_REAL_EDITS_PER_HOUR = b.comment("Maximum real edits per player per active hour.")
                .translation(KEY + "tampering.maxRealEditsPerHour")
                .defineInRange("maxRealEditsPerHour", 6, 0, 60);
        b.pop();

        section(b, "illusions", "Per-player fake blocks and sign texts.");
        ILLUSIONS_ENABLED = b.comment("Show per-player illusions (the real world is unchanged).")
                .translation(KEY + "illusions.enabled")
                .define("enabled", true);
        b.pop();

        section(b, "hearth", "The Hearth: the player's home.");
        HEARTH_SAFE_SIGNAL = b.comment("In phases 0 to 2, a soft house hum at home and no hostile spawns near the bed.")
                .translation(KEY + "hearth.safeSignal")
                .define("safeSignal", true);
        b.pop();

        section(b, "passage", "The Returning Passage: looping tunnels, only in tunnels the player dug.");
        PASSAGE_ENABLED = b.comment("Enable the Returning Passage.")
                .translation(KEY + "passage.enabled")
                .define("enabled", true);
        // A probability between 0 and 1. With the x10 from the description, the default 0.015
        // gives 0.15 per trip before the phase and length scaling.
        PASSAGE_CHANCE = b.comment("Base chance of a loop: each trip into a tunnel you dug rolls this x10, scaled by the phase and the descent's length.")
                .translation(KEY + "passage.chance")
                .defineInRange("chance", 0.015, 0.0, 1.0);
        PASSAGE_MAX_PASSES = b.comment("Passes to survive before a loop ends on its own (4 before the Confirmation).")
                .translation(KEY + "passage.maxPasses")
                .defineInRange("maxPasses", 7, 3, 12);
        b.pop();

        section(b, "decay", "The Withering: slow, permanent decay of natural terrain. Forgotten places fade first.");
        DECAY_ENABLED = b.comment("Enable the Withering.")
                .translation(KEY + "decay.enabled")
                .define("enabled", true);
        // One budget shared by the whole server rather than per player; at 0, each tick gets no
        // decay attempts.
        DECAY_BLOCKS_PER_TICK = b.comment("Decay attempts per tick, server-wide.")
                .translation(KEY + "decay.blocksPerTick")
                .defineInRange("blocksPerTick", 24, 0, 256);
        // The minimum of 2 chunks guarantees a non-empty area around each online player.
        DECAY_RADIUS_CHUNKS = b.comment("Radius in chunks around online players where decay may happen.")
                .translation(KEY + "decay.radiusChunks")
                .defineInRange("radiusChunks", 8, 2, 16);
        DECAY_PROTECT_PLAYER_BUILDS = b.comment("Never decay blocks players placed.")
                .translation(KEY + "decay.protectPlayerBuilds")
                .define("protectPlayerBuilds", true);
        DECAY_RECORD_FOR_REVERT = b.comment("Keep a record of changed blocks so the decay can be reverted.")
                .translation(KEY + "decay.recordForRevert")
                .define("recordForRevert", true);
        DECAY_HEAL_AFTER_FINALE = b.comment("Heal the Withering in worlds that continue after the finale (Holdover).")
                .translation(KEY + "decay.healAfterFinale")
                .define("healAfterFinale", false);
        b.pop();

        section(b, "theSet", "The Set: a hollow copy of the player's house, far away.");
        THE_SET_ENABLED = b.comment("Enable the Set.")
                .translation(KEY + "theSet.enabled")
                .define("enabled", true);
        b.pop();

        section(b, "dreams", "Dreams in the Wings.");
        DREAMS_ENABLED = b.comment("Enable dreams.")
                .translation(KEY + "dreams.enabled")
                .define("enabled", true);
        DREAMS_MIN_ACTIVE_HOURS = b.comment("Active hours of play before the first dream (scaled down for short presets).")
                .translation(KEY + "dreams.minActiveHours")
                .defineInRange("minActiveHours", 5.0, 0.0, 100.0);
        DREAMS_MAX_CHANCE = b.comment("Dream chance per sleep from phase 4 on.")
                .translation(KEY + "dreams.maxChance")
                .defineInRange("maxChance", 0.35, 0.0, 1.0);
        b.pop();

        section(b, "fourthWall", "The Fourth Wall: effects outside the game world. Each player can also turn them off in their client config.");
        FOURTH_WALL_ENABLED = b.comment("Send meta events at all.")
                .translation(KEY + "fourthWall.enabled")
                .define("enabled", true);
        b.pop();

        section(b, "multiplayer", "Multiplayer behaviour.");
        MULTIPLAYER_ABSENCE = b.comment("Other players may see an offline player's Understudy doing their routine.")
                .translation(KEY + "multiplayer.absence")
                .define("absence", true);
        MULTIPLAYER_IMPERSONATE_OTHERS = b.comment("Replay a friend's line to a player who already received it; Borrowed Face.")
                .translation(KEY + "multiplayer.impersonateOthers")
                .define("impersonateOthers", true);
        MULTIPLAYER_SHARED_HAUNTINGS = b.comment("Perceived events are also shown to nearby players.")
                .translation(KEY + "multiplayer.sharedHauntings")
                .define("sharedHauntings", false);
        b.pop();

        section(b, "finale", "Closing Night: the end of the descent.");
        FINALE_ENABLED = b.comment("Enable Closing Night.")
                .translation(KEY + "finale.enabled")
                .define("enabled", true);
        // Defaults to true, so the world-deleting ending is on unless it is switched off.
        FINALE_DELETE_WORLD = b.comment("Singleplayer only: after the Closing Night warning (at least 2 active hours and 2 nights before) and two confirmation screens, the Strike permanently deletes the world. Dedicated servers never delete anything.")
                .translation(KEY + "finale.deleteWorld")
                .define("deleteWorld", true);
        // Accepts only ServerEnding constants and writes HOLDOVER as the default.
        FINALE_SERVER_ENDING = b.comment("Ending where the world is not deleted: HOLDOVER (it lives here now) or ENCORE (a new descent, once per world).")
                .translation(KEY + "finale.serverEnding")
                .defineEnum("serverEnding", ServerEnding.HOLDOVER);
        FINALE_MIN_FAMILIARITY = b.comment("Familiarity needed for the finale (it arms anyway 5 active hours after the descent completes).")
                .translation(KEY + "finale.minFamiliarity")
                .defineInRange("minFamiliarity", 40, 0, 100);
        b.pop();

        section(b, "effects", "Horror effects (debuffs without icons).");
        EFFECTS_ENABLED = b.comment("Enable the Uneasy, Sleepless and Misremembering effects.")
                .translation(KEY + "effects.enabled")
                .define("enabled", true);
        b.pop();

        section(b, "commands", "The /sfo command.");
        // The 0 to 4 range matches Minecraft's operator permission levels; the default 2 is the
        // level vanilla uses for cheat commands.
        COMMANDS_PERMISSION_LEVEL = b.comment("Permission level for every /sfo subcommand except breathe and debug overlay.")
                .translation(KEY + "commands.permissionLevel")
                .defineInRange("permissionLevel", 2, 0, 4);
        b.pop();

        // Built last, after every define and pop; building earlier would leave the later entries
        // out of SPEC.
        SPEC = b.build();
    }

    /**
     * Opens a group: attaches the comment and a translation key of KEY plus the section name, for
     * example "miralia.configuration.decay", to the group itself, then pushes it. The caller owns
     * the matching b.pop().
     */
    private static void section(ModConfigSpec.Builder b, String name, String comment) {
        b.comment(comment)
                .translation(KEY + name)
                .push(name);
    }

    /**
     * Validator for disabledEvents elements. The pattern test runs only when obj is a String, so
     * null or any other type returns false instead of throwing.
     */
    private static boolean isEventId(final Object obj) {
        return obj instanceof String s && EVENT_ID.matcher(s).matches();
    }

    /**
     * Before SPEC is loaded, for instance during early startup, returns the default declared in
     * the builder; afterwards returns the current configured value. For IntValue, DoubleValue and
     * BooleanValue, T is the boxed type, which the getters unbox.
     */
    private static <T> T get(final ModConfigSpec.ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Returns ORIGINAL while the spec is not loaded or the entry keeps its default.
     */
    public static DescentPreset descentPreset() {
        return get(DESCENT_PRESET);
    }

    public static double descentTotalHours() {
        return get(DESCENT_TOTAL_HOURS);
    }

    /**
     * Effective descent length in active hours: the chosen preset's hours method receives the
     * custom totalHours and decides the result. Callers that need the real length should use this
     * rather than descentTotalHours. Before loading, both inputs fall back together, ORIGINAL with
     * 75.0.
     */
    public static double descentHours() {
        return descentPreset().hours(descentTotalHours());
    }

    public static double descentIntensity() {
        return get(DESCENT_INTENSITY);
    }

    public static int descentAfkSeconds() {
        return get(DESCENT_AFK_SECONDS);
    }

    public static boolean descentEventDepth() {
        return get(DESCENT_EVENT_DEPTH);
    }

    public static boolean descentFalseDawns() {
        return get(DESCENT_FALSE_DAWNS);
    }

    public static boolean directorEnabled() {
        return get(DIRECTOR_ENABLED);
    }

    public static boolean directorAdaptive() {
        return get(DIRECTOR_ADAPTIVE);
    }

    /**
     * The unchecked cast is needed because the entry is typed List<? extends String>; it only
     * changes the static view of the same list object.
     */
    @SuppressWarnings("unchecked")
    public static List<String> directorDisabledEvents() {
        return (List<String>) get(DIRECTOR_DISABLED_EVENTS);
    }

    /**
     * Exact, case-sensitive match through List.contains, which scans the list on each call. Since
     * loaded entries all match EVENT_ID, an id such as "Fake_Crash" is never reported as disabled.
     */
    public static boolean isEventDisabled(final String eventId) {
        return directorDisabledEvents().contains(eventId);
    }

    public static int directorBreatheUsesPerHour() {
        return get(DIRECTOR_BREATHE_USES_PER_HOUR);
    }

    public static boolean ledgerRecordChat() {
        return get(LEDGER_RECORD_CHAT);
    }

    public static boolean ledgerRecordSigns() {
        return get(LEDGER_RECORD_SIGNS);
    }

    public static int ledgerChatLines() {
        return get(LEDGER_CHAT_LINES);
    }

    public static boolean understudyEnabled() {
        return get(UNDERSTUDY_ENABLED);
    }

    public static boolean tamperingEnabled() {
        return get(TAMPERING_ENABLED);
    }

    public static int tamperingMaxRealEditsPerHour() {
        return get(TAMPERING_MAX_REAL_EDITS_PER_HOUR);
    }

    public static boolean illusionsEnabled() {
        return get(ILLUSIONS_ENABLED);
    }

    public static boolean hearthSafeSignal() {
        return get(HEARTH_SAFE_SIGNAL);
    }

    public static boolean passageEnabled() {
        return get(PASSAGE_ENABLED);
    }

    public static double passageChance() {
        return get(PASSAGE_CHANCE);
    }

    /**
     * Returns the configured value from 3 to 12, default 7; the lower figure of 4 before the
     * Confirmation, named in the description, is not part of this value.
     */
    public static int passageMaxPasses() {
        return get(PASSAGE_MAX_PASSES);
    }

    public static boolean decayEnabled() {
        return get(DECAY_ENABLED);
    }

    public static int decayBlocksPerTick() {
        return get(DECAY_BLOCKS_PER_TICK);
    }

    public static int decayRadiusChunks() {
        return get(DECAY_RADIUS_CHUNKS);
    }

    public static boolean decayProtectPlayerBuilds() {
        return get(DECAY_PROTECT_PLAYER_BUILDS);
    }

    public static boolean decayRecordForRevert() {
        return get(DECAY_RECORD_FOR_REVERT);
    }

    public static boolean decayHealAfterFinale() {
        return get(DECAY_HEAL_AFTER_FINALE);
    }

    public static boolean theSetEnabled() {
        return get(THE_SET_ENABLED);
    }

    public static boolean dreamsEnabled() {
        return get(DREAMS_ENABLED);
    }

    /**
     * Returns the configured hours unscaled; the reduction for short presets named in the entry's
     * description is not applied here.
     */
    public static double dreamsMinActiveHours() {
        return get(DREAMS_MIN_ACTIVE_HOURS);
    }

    public static double dreamsMaxChance() {
        return get(DREAMS_MAX_CHANCE);
    }

    public static boolean fourthWallEnabled() {
        return get(FOURTH_WALL_ENABLED);
    }

    public static boolean multiplayerAbsence() {
        return get(MULTIPLAYER_ABSENCE);
    }

    public static boolean multiplayerImpersonateOthers() {
        return get(MULTIPLAYER_IMPERSONATE_OTHERS);
    }

    /**
     * The only multiplayer option that defaults to false, so shared hauntings are opt-in.
     */
    public static boolean multiplayerSharedHauntings() {
        return get(MULTIPLAYER_SHARED_HAUNTINGS);
    }

    public static boolean finaleEnabled() {
        return get(FINALE_ENABLED);
    }

    /**
     * Returns the raw flag; this getter makes no singleplayer or dedicated-server check.
     */
    public static boolean finaleDeleteWorld() {
        return get(FINALE_DELETE_WORLD);
    }

    /**
     * Returns HOLDOVER before loading.
     */
    public static ServerEnding finaleServerEnding() {
        return get(FINALE_SERVER_ENDING);
    }

    public static int finaleMinFamiliarity() {
        return get(FINALE_MIN_FAMILIARITY);
    }

    public static boolean effectsEnabled() {
        return get(EFFECTS_ENABLED);
    }

    /**
     * Each call reads the current value, so a check that calls this when a command runs sees
     * reloaded settings.
     */
    public static int commandsPermissionLevel() {
        return get(COMMANDS_PERMISSION_LEVEL);
    }
}
