package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Renders Fourth Wall text from ids and typed arguments. The server never
 * sends a finished string: it names a template, and the client formats it
 * against its own language file.
 *
 * <p>Unknown templates, mismatched arguments and untrusted argument values
 * are dropped. The finished text is passed through {@link #finish} rather
 * than stripped: text that fails the checks is not displayed at all.</p>
 */
public final class MetaText {

    /** Longest string that ever reaches a title, toast or modal; longer
     *  text is dropped, not cut. */
    public static final int MAX_LENGTH = 200;

    private MetaText() {
    }

    /**
     * Resolves a template (known id, matching argument types) to its display
     * text, or empty when any piece of it fails the checks.
     */
    public static Optional<String> format(MetaKind kind, int templateId, List<MetaArg> args) {
        // Both an id known for this kind and matching argument types are required. A failure is
        // logged at debug.
        Optional<String> key = MetaTemplates.langKey(kind, templateId);
        if (key.isEmpty() || !MetaTemplates.argsMatch(kind, templateId, args)) {
            return drop("unknown template or arguments", kind, templateId);
        }
        return format(key.get(), args)
                .or(() -> drop("text failed the checks", kind, templateId));
    }

    /** Formats one lang key with its arguments in the player's own language. */
    public static Optional<String> format(String key, List<MetaArg> args) {
        // A key missing from the loaded language gives empty instead of showing the raw key.
        if (!Language.getInstance().has(key)) {
            return Optional.empty();
        }
        List<Object> resolved = new ArrayList<>();
        for (MetaArg arg : args) {
            Optional<String> value = resolve(arg);
            // One untrusted argument drops the whole text, not just its slot.
            if (value.isEmpty()) {
                return Optional.empty();
            }
            resolved.add(value.get());
        }
        // finish runs on the fully substituted text, so substituted names and numbers are checked
        // too.
        return finish(Component.translatable(key, resolved.toArray()).getString());
    }

    /** A slot-free lang key, rendered in the player's language. */
    public static Optional<String> plain(String key) {
        return format(key, List.of());
    }

    /** The display string for one argument; empty when it cannot be trusted. */
    public static Optional<String> resolve(MetaArg arg) {
        return switch (arg.type()) {
            // A negative number renders with a minus sign.
            case COUNT, DAY -> Optional.of(Integer.toString(arg.number()));
            // Even the local player's own name must pass isValidName.
            case SELF -> checkedName(Minecraft.getInstance().getUser().getName());
            case WORLD -> worldName().flatMap(MetaText::checkedName);
            // The version string is not name-checked; only finish sees it.
            case VERSION -> Optional.of(SharedConstants.getCurrentVersion().getName());
            case NAME -> checkedName(arg.name());
        };
    }

    /**
     * The current save's level name from the integrated server's world data.
     * Empty when there is no integrated server.
     */
    public static Optional<String> worldName() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(server.getWorldData().getLevelName());
    }

    private static Optional<String> checkedName(String name) {
        return MetaArg.isValidName(name) ? Optional.of(name) : Optional.empty();
    }

    /**
     * Final validation gate for any fourth-wall string headed to a renderer.
     * Replaces straight quotes with {@code ’} and {@code ”}, then rejects
     * null, empty or oversize text and anything containing backticks,
     * {@code $}, backslashes, {@code %}, line breaks, control characters or
     * Unicode format characters.
     */
    public static Optional<String> finish(String text) {
        if (text == null) return Optional.empty();
        // Each replacement swaps one char for one, so the length check below is unaffected.
        String out = text.replace('\'', '’').replace('"', '”');
        // Length is counted in UTF-16 chars. 201 chars gives empty; text is never truncated.
        if (out.isEmpty() || out.length() > MAX_LENGTH) return Optional.empty();
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c == '`' || c == '$' || c == '\\' || c == '%'
                    || c == '\'' || c == '"'
                    || c == '\n' || c == '\r'
                    || Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT) {
                return Optional.empty();
            }
        }
        return Optional.of(out);
    }

    private static Optional<String> drop(String why, MetaKind kind, int templateId) {
        MiraLia.LOGGER.debug("[SFO] dropped meta {} template {}: {}",
                kind, templateId, why);
        return Optional.empty();
    }
}
