/*
 * Builds one NeoForge config spec in a static initializer, placing boolean, int and double entries
 * under the meta, audio, visual, accessibility and debug sections, each opened and closed on a
 * single builder. SPEC is built only after every entry is defined, so it holds all of them. Each
 * public getter goes through get, which returns the in-file value once SPEC is loaded and the
 * declared default before that. The debug overlay is the only entry written back, and the write
 * happens only when SPEC is loaded.
 */
package com.miralia.somethingfeelsoffremasteredmod.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's player settings: the effect categories plus the accessibility
 * toggles and a debug switch.
 *
 * <p>The getters read the loaded config and fall back to the defaults whenever
 * the spec has not been loaded yet. Callers can therefore invoke them
 * unconditionally.
 */
public final class ClientConfig {

    /**
     * Prefix for every translation key. Entries append their section and name, so the freeze
     * toggle's key is "miralia.configuration.meta.freeze", matching its path meta.freeze in the
     * spec.
     */
    private static final String KEY = "miralia.configuration.";

    /**
     * Final, and assigned as the static block's last step. Its isLoaded state decides whether each
     * read sees the file or the defaults, and whether the debug overlay can be written.
     */
    public static final ModConfigSpec SPEC;

    // --- Effect categories (on by default). ------------------------------------

    private static final ModConfigSpec.BooleanValue META_NATIVE_DIALOGS;
    private static final ModConfigSpec.BooleanValue META_WINDOW_TITLE;
    private static final ModConfigSpec.BooleanValue META_FREEZE;
    /**
     * An IntValue rather than a boolean. It is bounded by defineInRange further down, so readers
     * get a whole number of seconds within those bounds.
     */
    private static final ModConfigSpec.IntValue META_FREEZE_SECONDS;
    private static final ModConfigSpec.BooleanValue META_FAKE_CRASH;
    private static final ModConfigSpec.BooleanValue META_FAKE_CRASH_REPORT;
    private static final ModConfigSpec.BooleanValue META_FAKE_SCREENS;
    private static final ModConfigSpec.BooleanValue META_CLIPBOARD;
    private static final ModConfigSpec.BooleanValue META_TAB_LIST;
    private static final ModConfigSpec.BooleanValue META_DEBUG_SCREEN;
    private static final ModConfigSpec.BooleanValue META_TITLE_SCREEN;
    private static final ModConfigSpec.BooleanValue META_CHAT_ECHO;
    private static final ModConfigSpec.BooleanValue META_TEXT_CORRUPTION;

    private static final ModConfigSpec.BooleanValue AUDIO_DETUNE_MUSIC;
    private static final ModConfigSpec.BooleanValue AUDIO_AMBIENCE_THINNING;

    private static final ModConfigSpec.BooleanValue VISUAL_COLOR_GRADING;
    private static final ModConfigSpec.BooleanValue VISUAL_POST_GRADE;
    /**
     * A DoubleValue bounded to 0.0..1.0, where 0.0 is the documented off setting.
     */
    private static final ModConfigSpec.DoubleValue VISUAL_CAMERA_EFFECT_STRENGTH;

    // --- Accessibility (off by default). ----------------------------------------

    private static final ModConfigSpec.BooleanValue ACCESSIBILITY_REDUCED_FLASHING;
    private static final ModConfigSpec.BooleanValue ACCESSIBILITY_REDUCED_MOTION;

    // --- Debugging --------------------------------------------------------------

    private static final ModConfigSpec.BooleanValue DEBUG_OVERLAY;

    /**
     * The class holds only statics and is never instantiated.
     */
    private ClientConfig() {}

    /** A config section comment plus its push onto the builder, in one call. */
    private static void section(ModConfigSpec.Builder b, String name, String comment) {
        // The comment and translation set here attach to the section itself, because push consumes
        // them. Every define that follows lands under this name until the matching b.pop().
        // Leaving out a pop would nest the next section inside this one and change all of its
        // paths.
        b.comment(comment).translation(KEY + name).push(name);
    }

    static {
        // A single builder is shared by all five sections. Its push and pop calls must stay paired
        // in order.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Entries defined after this push live at meta.<name>. Their hand-written translation keys
        // repeat that path, so renaming a section means editing each key as well.
        section(b, "meta", "The Fourth Wall. These effects reach outside the game: real system message "
                + "boxes, the window title, the clipboard, freezes and a fake crash that closes the game "
                + "after saving. They are text only and never change anything on your system.");
        META_NATIVE_DIALOGS = b.comment("Real OS message boxes and notifications.")
                .translation(KEY + "meta.nativeDialogs").define("nativeDialogs", true);
        META_WINDOW_TITLE = b.comment("Window title changes.")
                .translation(KEY + "meta.windowTitle").define("windowTitle", true);
        META_FREEZE = b.comment("Real \"Not Responding\" stalls (the game saves first).")
                .translation(KEY + "meta.freeze").define("freeze", true);
        // Default 7, with bounds 3 and 9 inclusive. The once-per-hour limit in the comment text is
        // not enforced by this class.
        META_FREEZE_SECONDS = b.comment("Stall length in seconds. At most 3 freezes per session hour regardless.")
                .translation(KEY + "meta.freezeSeconds").defineInRange("freezeSeconds", 7, 3, 9);
        META_FAKE_CRASH = b.comment("The fake crash that closes the game to the desktop after saving "
                        + "(at most once per world per descent).")
                .translation(KEY + "meta.fakeCrash").define("fakeCrash", true);
        META_FAKE_CRASH_REPORT = b.comment("Leave a staged crash report in the crash-reports folder "
                        + "(otherwise the game exits cleanly).")
                .translation(KEY + "meta.fakeCrashReport").define("fakeCrashReport", true);
        META_FAKE_SCREENS = b.comment("Fake disconnect and save screens.")
                .translation(KEY + "meta.fakeScreens").define("fakeScreens", true);
        META_CLIPBOARD = b.comment("Short lines written to the clipboard (at most 1 per 60 minutes of "
                        + "session time, 6 per descent). Never read.")
                .translation(KEY + "meta.clipboard").define("clipboard", true);
        META_TAB_LIST = b.comment("Two of you in the Tab list.")
                .translation(KEY + "meta.tabList").define("tabList", true);
        META_DEBUG_SCREEN = b.comment("The F3 screen counts one entity too many.")
                .translation(KEY + "meta.debugScreen").define("debugScreen", true);
        META_TITLE_SCREEN = b.comment("Title screen splash changes.")
                .translation(KEY + "meta.titleScreen").define("titleScreen", true);
        META_CHAT_ECHO = b.comment("Echoed, vanishing and fake chat.")
                .translation(KEY + "meta.chatEcho").define("chatEcho", true);
        META_TEXT_CORRUPTION = b.comment("Subtle text corruption.")
                .translation(KEY + "meta.textCorruption").define("textCorruption", true);
        // Closes meta before audio opens, so audio sits at the top level rather than under meta.
        b.pop();

        section(b, "audio", "Sound.");
        AUDIO_DETUNE_MUSIC = b.comment("Vanilla music becomes rarer and slightly out of tune.")
                .translation(KEY + "audio.detuneMusic").define("detuneMusic", true);
        AUDIO_AMBIENCE_THINNING = b.comment("Ambience thins out, and the mod's ambient beds play.")
                .translation(KEY + "audio.ambienceThinning").define("ambienceThinning", true);
        b.pop();

        section(b, "visual", "Visuals.");
        VISUAL_COLOR_GRADING = b.comment("Colder fog and lighting as the descent goes on.")
                .translation(KEY + "visual.colorGrading").define("colorGrading", true);
        // Passing two strings produces a two-line comment above this entry.
        VISUAL_POST_GRADE = b.comment(
                        "A screen colour grade (desaturation and a cold tint) on top of the fog and lighting.",
                        "Turns itself off with a shader pack (Iris, Oculus); the fog then carries the grade.")
                .translation(KEY + "visual.postGrade").define("postGrade", true);
        // Default 1.0 at the top of the range, so camera effects start at full strength until the
        // player lowers it.
        VISUAL_CAMERA_EFFECT_STRENGTH = b.comment("Strength of camera effects such as the dolly zoom (0 turns them off).")
                .translation(KEY + "visual.cameraEffectStrength")
                .defineInRange("cameraEffectStrength", 1.0, 0.0, 1.0);
        b.pop();

        // These toggles are plain booleans. Any flashing cap the comment promises would have to be
        // kept by the code that reads them.
        section(b, "accessibility", "Accessibility. No effect ever flashes more than 3 times per second, "
                + "whatever these are set to.");
        ACCESSIBILITY_REDUCED_FLASHING = b.comment("Every flicker and hard cut becomes a 400 ms fade.")
                .translation(KEY + "accessibility.reducedFlashing").define("reducedFlashing", false);
        ACCESSIBILITY_REDUCED_MOTION = b.comment("A smaller dolly zoom (+5 FOV at most) and no camera roll.")
                .translation(KEY + "accessibility.reducedMotion").define("reducedMotion", false);
        b.pop();

        section(b, "debug", "Debugging.");
        DEBUG_OVERLAY = b.comment("Show Tension, the Stage Manager state and recent events on screen.")
                .translation(KEY + "debug.overlay").define("overlay", false);
        b.pop();

        // Runs after the last pop, so no section is left open when the spec is built. The value
        // fields assigned above stay bound to this spec.
        SPEC = b.build();
    }

    /**
     * Reads a config value, falling back to its default when the spec has not
     * been loaded.
     */
    private static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // Before loading, this returns the defaults defined above. For example,
        // metaFreezeSeconds() gives 7 and debugOverlay() gives false. Once loaded, it returns
        // whatever the file holds.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    // Meta -----------------------------------------------------------------

    public static boolean metaNativeDialogs() {
        return get(META_NATIVE_DIALOGS);
    }

    public static boolean metaWindowTitle() {
        return get(META_WINDOW_TITLE);
    }

    public static boolean metaFreeze() {
        return get(META_FREEZE);
    }

    public static int metaFreezeSeconds() {
        // The stored value is an Integer and is unboxed here. The range check makes it fall
        // between 3 and 9.
        return get(META_FREEZE_SECONDS);
    }

    public static boolean metaFakeCrash() {
        return get(META_FAKE_CRASH);
    }

    /**
     * This is a separate switch from metaFakeCrash. The two are read independently, and this class
     * does not link them.
     */
    public static boolean metaFakeCrashReport() {
        return get(META_FAKE_CRASH_REPORT);
    }

    public static boolean metaFakeScreens() {
        return get(META_FAKE_SCREENS);
    }

    public static boolean metaClipboard() {
        return get(META_CLIPBOARD);
    }

    public static boolean metaTabList() {
        return get(META_TAB_LIST);
    }

    public static boolean metaDebugScreen() {
        return get(META_DEBUG_SCREEN);
    }

    public static boolean metaTitleScreen() {
        return get(META_TITLE_SCREEN);
    }

    public static boolean metaChatEcho() {
        return get(META_CHAT_ECHO);
    }

    public static boolean metaTextCorruption() {
        return get(META_TEXT_CORRUPTION);
    }

    // Audio ----------------------------------------------------------------

    public static boolean audioDetuneMusic() {
        return get(AUDIO_DETUNE_MUSIC);
    }

    public static boolean audioAmbienceThinning() {
        return get(AUDIO_AMBIENCE_THINNING);
    }

    // Visual ---------------------------------------------------------------

    public static boolean visualColorGrading() {
        return get(VISUAL_COLOR_GRADING);
    }

    public static boolean visualPostGrade() {
        return get(VISUAL_POST_GRADE);
    }

    public static double visualCameraEffectStrength() {
        // Unboxed from Double. The spec keeps it in 0.0..1.0, so callers can treat it as a
        // multiplier without clamping it again.
        return get(VISUAL_CAMERA_EFFECT_STRENGTH);
    }

    // Accessibility --------------------------------------------------------

    public static boolean accessibilityReducedFlashing() {
        return get(ACCESSIBILITY_REDUCED_FLASHING);
    }

    public static boolean accessibilityReducedMotion() {
        return get(ACCESSIBILITY_REDUCED_MOTION);
    }

    // Debug ----------------------------------------------------------------

    public static boolean debugOverlay() {
        // The only getter with a matching setter, so its value can change while the game runs and
        // not only through the file.
        return get(DEBUG_OVERLAY);
    }

    public static void setDebugOverlay(boolean enabled) {
        // When the spec is not loaded, the call is ignored. A toggle made that early is lost, and
        // debugOverlay() keeps returning the default false.
        if (SPEC.isLoaded()) {
            // set changes the in-memory value, and save then writes it to the file. The order
            // matters: saving first would write the old value.
            DEBUG_OVERLAY.set(enabled);
            DEBUG_OVERLAY.save();
        }
    }
}
