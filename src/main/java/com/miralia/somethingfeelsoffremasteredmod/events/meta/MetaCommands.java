/*
 * Maps a command's kind word to a delivery path and reports the outcome as a Result. send first
 * refuses when meta effects are disabled or the player is already shielded, then dispatches. Event
 * kinds go through StageManager.trigger with force set. Native kinds pick a template through
 * NativeWarningEvent. Toast sends one random FAKE_TOAST template through MetaSender. Any
 * RuntimeException along the way is logged and reported as NOT_SENT instead of reaching the
 * command.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * The testing harness behind /sfo meta &lt;kind&gt;: sends one specimen of any meta
 * effect on demand. Event-backed kinds go through a forced trigger of the normal
 * events; native warnings and toasts are sent directly with templates from
 * {@link MetaTemplates}.
 */
public final class MetaCommands {

    /**
     * NOTHING_FITS covers both an unknown kind word and an event or template that cannot run for
     * this player.
     */
    public enum Result { SENT, DISABLED, SHIELDED, NOTHING_FITS, NOT_SENT }

    private MetaCommands() {}

    public static Result send(ServerPlayer player, String kind) {
        if (!MetaSender.enabled()) return Result.DISABLED;
        // Checked before dispatch, so a shielded player gets SHIELDED without anything being
        // attempted.
        if (ShieldManager.isShielded(player)) return Result.SHIELDED;
        try {
            return switch (kind) {
                case "title" -> trigger(player, "window_title");
                case "tab" -> trigger(player, "tab_double");
                case "debug" -> trigger(player, "debug_plus_one");
                case "disconnect" -> trigger(player, FakeDisconnectEvent.ID);
                case "longsave" -> trigger(player, LongSaveEvent.ID);
                case "clipboard" -> trigger(player, "clipboard_note");
                case "freeze" -> trigger(player, FreezeEvent.ID);
                case "crash" -> trigger(player, "fake_crash");
                case "message" -> nativeKind(player, MetaKind.NATIVE_MESSAGE);
                case "question" -> nativeKind(player, MetaKind.NATIVE_QUESTION);
                case "notify" -> nativeKind(player, MetaKind.NATIVE_NOTIFY);
                case "toast" -> toast(player);
                default -> Result.NOTHING_FITS;
            };
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] /sfo meta {} failed", kind, e);
            return Result.NOT_SENT;
        }
    }

    private static Result trigger(ServerPlayer player, String eventId) {
        // The true argument forces the trigger. Any status besides the three mapped here becomes
        // NOT_SENT.
        return switch (StageManager.trigger(player, eventId, true)) {
            case DELIVERED -> Result.SENT;
            case SHIELDED -> Result.SHIELDED;
            case CANNOT_RUN -> Result.NOTHING_FITS;
            default -> Result.NOT_SENT;
        };
    }

    private static Result nativeKind(ServerPlayer player, MetaKind kind) {
        EventContext ctx = EventContext.of(player, true);
        Optional<MetaTemplates.Native> template = NativeWarningEvent.pick(ctx, kind);
        // An empty pick means no native template suits this kind for the player.
        if (template.isEmpty()) return Result.NOTHING_FITS;
        return NativeWarningEvent.send(ctx, template.get()) ? Result.SENT : Result.NOT_SENT;
    }

    private static Result toast(ServerPlayer player) {
        EventContext ctx = EventContext.of(player, true);
        MetaTemplates.Toast[] toasts = MetaTemplates.Toast.values();
        // Uniform pick over all Toast values. With no values, nextInt(0) would throw
        // IllegalArgumentException, which send catches as NOT_SENT.
        MetaTemplates.Toast toast = toasts[ctx.random().nextInt(toasts.length)];
        return MetaSender.send(player, MetaKind.FAKE_TOAST, toast.id(),
                MetaSender.seed(ctx), 0, List.of()) ? Result.SENT : Result.NOT_SENT;
    }
}
