/*
 * Maps a MetaKind and a numeric template id to a lang key and to the ordered argument types that
 * template takes. Each family of templates is an enum implementing Template, so the generic find
 * can look it up by id. Native entries also record their own kind and are looked up through
 * Native.byId. langKey and expectedArgs switch on the kind to choose a table. argsMatch builds on
 * expectedArgs to check an argument list slot by slot, and MetaEventPayload.isValid relies on it.
 * Kinds with no table accept only id 0 with no arguments.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import java.util.List;
import java.util.Optional;

/**
 * Fixed tables of fourth-wall templates. An event names a template by kind and
 * id; its text is a lang key resolved here. An unknown id, a kind mismatch or
 * an argument mismatch resolves to nothing.
 */
public final class MetaTemplates {

    /**
     * No instances; every member is static.
     */
    private MetaTemplates() {}

    /**
     * Every lang key built here starts with this; for example, Title.CLOSING_NIGHT gives
     * "miralia.fourthwall.title.5".
     */
    public static final String PREFIX = "miralia.fourthwall.";

    /**
     * Resolves to "miralia.fourthwall.native.title"; no Native entry has the key "title", so it
     * never equals a Native.langKey result.
     */
    public static final String NATIVE_TITLE_KEY =
            PREFIX + "native.title";

    /**
     * find needs only the id, so that is all the families share.
     */
    public interface Template {
        int id();
    }

    public enum Native implements Template {
        /**
         * Each entry gives id, lang-key suffix, kind, phase, then its expected argument types in
         * order; the WORLD slot here can also be filled by a NAME argument in argsMatch.
         */
        ALREADY_OPEN(1, "already_open", MetaKind.NATIVE_MESSAGE, 4, MetaArg.Type.WORLD),
        PLAYER_FILE_IN_USE(2, "player_file_in_use", MetaKind.NATIVE_MESSAGE, 4,
                MetaArg.Type.WORLD, MetaArg.Type.SELF),
        JOINED(3, "joined", MetaKind.NATIVE_NOTIFY, 4, MetaArg.Type.SELF),
        SAVING_COPY(4, "saving_copy", MetaKind.NATIVE_NOTIFY, 4, MetaArg.Type.WORLD),
        STILL_PLAYING(5, "still_playing", MetaKind.NATIVE_QUESTION, 6, MetaArg.Type.SELF),
        /**
         * With no trailing types, args is empty, so this entry only matches an empty argument
         * list.
         */
        DOOR_OPEN(
                6,
                "door_open",
                MetaKind.NATIVE_MESSAGE,
                6),
        FINAL_PERFORMANCE(
                7,
                "final_performance",
                MetaKind.NATIVE_MESSAGE,
                7);

        private final int id;
        private final String key;
        private final MetaKind kind;
        private final int phase;
        private final List<MetaArg.Type> args;

        /**
         * List.of turns the varargs into an immutable list, which is empty when no types are
         * given.
         */
        Native(final int id, final String key, final MetaKind kind, final int phase,
               final MetaArg.Type... args) {
            this.id = id;
            this.key = key;
            this.kind = kind;
            this.phase = phase;
            this.args = List.of(args);
        }

        @Override public int id() { return id; }
        public String key() { return key; }
        public MetaKind kind() { return kind; }
        public int phase() { return phase; }
        public List<MetaArg.Type> args() { return args; }
        /**
         * Native keys use the key string, e.g.
         * "miralia.fourthwall.native.already_open". The other enums use the
         * numeric id instead.
         */
        public String langKey() { return PREFIX + "native." + key; }

        /**
         * Matches on id alone, whatever the kind; callers filter by kind themselves, and the ids 1
         * to 7 are unique, so at most one entry can match.
         */
        public static Optional<Native> byId(final int id) {
            for (final Native n : values()) {
                if (n.id == id) {
                    return Optional.of(n);
                }
            }
            return Optional.empty();
        }

    }

    /**
     * Entries give id, phase, then argument types; the lang key comes from the numeric id, not the
     * name.
     */
    public enum Title implements Template {
        MULTIPLAYER_LAN(1, 3),
        SINGLEPLAYER_TWO(2, 4),
        IS_PLAYING(3, 6, MetaArg.Type.SELF),
        YOU_CAME_BACK(4, -1),
        CLOSING_NIGHT(5, 7);

        private final int id;
        private final int phase;
        private final List<MetaArg.Type> args;

        Title(final int id, final int phase, final MetaArg.Type... args) {
            this.id = id;
            this.phase = phase;
            this.args = List.of(args);
        }

        @Override public int id() { return id; }
        public int phase() { return phase; }
        public List<MetaArg.Type> args() { return args; }
        /**
         * For example, IS_PLAYING gives "miralia.fourthwall.title.3"; renumbering an entry changes
         * which lang key it reads.
         */
        public String langKey() { return PREFIX + "title." + id; }
    }

    /**
     * Toasts carry no arguments, so expectedArgs returns an empty list for any known id.
     */
    public enum Toast implements Template {
        KNOWN(1),
        SLEEPWALKER(2),
        UNDERSTUDY(3),
        PLACES_PLEASE(4);

        private final int id;

        Toast(final int id) {
            this.id = id;
        }

        @Override public int id() { return id; }
        public String langKey() { return PREFIX + "toast." + id; }
        /**
         * For example, SLEEPWALKER gives "miralia.fourthwall.toast.2.desc".
         */
        public String descKey() { return PREFIX + "toast." + id + ".desc"; }
    }

    /**
     * Ids run from 1 to 12 and are unique here, though some names repeat Native entries, which sit
     * in a separate table with other ids.
     */
    public enum Clipboard implements Template {
        DOOR_OPEN(1, 4),
        STILL_PLAYING(2, 4, MetaArg.Type.SELF),
        FEED_PET(3, 4, MetaArg.Type.NAME),
        PLACES_PLEASE(4, 4),
        THEY_GO_AT_DUSK(5, 4, MetaArg.Type.NAME),
        LOOKED_BEHIND(6, 4, MetaArg.Type.COUNT),
        WOKE_UP(7, 6, MetaArg.Type.DAY),
        I_KNOW_THIS_PART(8, 6),
        YOU_LEFT(9, 6),
        THE_GOOD_PART(10, 6),
        FINAL_PERFORMANCE(11, 7),
        LEAVE_A_LIGHT(12, 7);

        private final int id;
        private final int phase;
        private final List<MetaArg.Type> args;

        Clipboard(final int id, final int phase, final MetaArg.Type... args) {
            this.id = id;
            this.phase = phase;
            this.args = List.of(args);
        }

        @Override public int id() { return id; }
        public int phase() { return phase; }
        public List<MetaArg.Type> args() { return args; }
        public String langKey() { return PREFIX + "clipboard." + id; }

    }

    /**
     * Splashes take no arguments, like toasts.
     */
    public enum Splash implements Template {
        YOU_CAME_BACK(1),
        SET_STRUCK(2);

        private final int id;

        Splash(final int id) {
            this.id = id;
        }

        @Override public int id() { return id; }
        public String langKey() { return PREFIX + "splash." + id; }
    }

    // ---------------------------------------------------------------- resolution

    /** Resolve an event to its lang key, or empty if the pair is unknown. */
    public static Optional<String> langKey(final MetaKind kind, final int templateId) {
        // For the three native kinds, the entry is found by id and then dropped if its own kind
        // differs; for example, NATIVE_NOTIFY with id 1 finds ALREADY_OPEN, whose kind is
        // NATIVE_MESSAGE, and yields empty. Kinds with no table, such as FREEZE, have no lang key
        // here for any id.
        return switch (kind) {
            case NATIVE_MESSAGE, NATIVE_QUESTION, NATIVE_NOTIFY ->
                    Native.byId(templateId)
                            .filter(n -> n.kind() == kind)
                            .map(Native::langKey);
            case WINDOW_TITLE ->
                    find(Title.values(), templateId).map(Title::langKey);
            case FAKE_TOAST ->
                    find(Toast.values(), templateId).map(Toast::langKey);
            case CLIPBOARD ->
                    find(Clipboard.values(), templateId).map(Clipboard::langKey);
            case TITLE_SPLASH ->
                    find(Splash.values(), templateId).map(Splash::langKey);
            default -> Optional.empty();
        };
    }

    /** The argument types {@code (kind, id)} expects, or empty for an unknown
     *  pair. Kinds without templates expect no arguments and id 0. */
    public static Optional<List<MetaArg.Type>> expectedArgs(final MetaKind kind, final int templateId) {
        // The table choice matches langKey, except for kinds without a table: FREEZE with id 0
        // gives an empty list, while FREEZE with id 3 gives an empty Optional.
        return switch (kind) {
            case NATIVE_MESSAGE, NATIVE_QUESTION, NATIVE_NOTIFY ->
                    Native.byId(templateId)
                            .filter(n -> n.kind() == kind)
                            .map(Native::args);
            case WINDOW_TITLE ->
                    find(Title.values(), templateId).map(Title::args);
            case FAKE_TOAST ->
                    find(Toast.values(), templateId).map(t -> List.<MetaArg.Type>of());
            case CLIPBOARD ->
                    find(Clipboard.values(), templateId).map(Clipboard::args);
            case TITLE_SPLASH ->
                    find(Splash.values(), templateId).map(s -> List.<MetaArg.Type>of());
            default -> templateId == 0 ? Optional.of(List.of()) : Optional.empty();
        };
    }

    /** Whether {@code args} has exactly the shape {@code (kind, id)} expects
     *  and every one of them is {@link MetaArg#isValid valid}. */
    public static boolean argsMatch(final MetaKind kind, final int templateId,
                                     final List<MetaArg> args) {
        // An unknown pair or a length mismatch fails before the loop, so neither list is indexed
        // past its end.
        final Optional<List<MetaArg.Type>> expected = expectedArgs(kind, templateId);
        if (expected.isEmpty() || expected.get().size() != args.size()) {
            return false;
        }
        for (int i = 0; i < args.size(); i++) {
            final MetaArg arg = args.get(i);
            final MetaArg.Type want = expected.get().get(i);
            // A WORLD slot also accepts a NAME argument.
            final boolean worldAsName = want == MetaArg.Type.WORLD
                    && arg.type() == MetaArg.Type.NAME;
            // Each slot needs the exact type, or a NAME in a WORLD slot, and must pass isValid, so
            // a name that fails NAME_PATTERN fails the whole list; for example, PLAYER_FILE_IN_USE
            // accepts a NAME "Home" then SELF, but rejects SELF then WORLD.
            if ((arg.type() != want && !worldAsName) || !arg.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A linear scan that returns the first entry with this id; ids are unique within each of
     * Title, Toast, Clipboard and Splash, so the first match is the only one.
     */
    private static <E extends Template> Optional<E> find(final E[] values, final int id) {
        for (final E value : values) {
            if (value.id() == id) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
