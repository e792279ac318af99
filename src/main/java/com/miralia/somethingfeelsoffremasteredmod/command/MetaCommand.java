package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.events.meta.MetaCommands;

import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sfo meta <kind> <player>} — fires a meta trick or chat scene on demand.
 *
 * <p>Trick kinds route through {@link MetaCommands#send} and report its
 * {@link MetaCommands.Result}; the chat scene kinds are triggered through {@link StageManager}.
 */
public final class MetaCommand {

    /** Kinds accepted by {@code /sfo meta}; {@code crash} is registered separately behind a confirm word. */
    public static final String[] KINDS =
            { "title", "tab", "debug", "disconnect", "longsave", "message", "question",
              "notify", "clipboard", "freeze", "toast", "vanishing", "fakechat", "echo" };

    private MetaCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> meta = SfoCommand.sub("meta");

        // Each kind gets its own literal, and the lambda captures that loop's kind string. A new
        // entry here also needs a case in the scene switch below or a kind that MetaCommands.send
        // understands.
        for (String kind : KINDS) {
            meta.then(SfoCommand.withPlayer(Commands.literal(kind),
                    (c, p) -> run(c.getSource(), p, kind)));
        }
        // The crash kind takes an extra "confirm" word before it runs.
        meta.then(Commands.literal("crash")
                .then(SfoCommand.withPlayer(Commands.literal("confirm"),
                        (c, p) -> run(c.getSource(), p, "crash"))));

        // crash is left out of KINDS, so it is reachable only through the extra confirm literal.
        root.then(meta);
    }

    private static int run(CommandSourceStack src, ServerPlayer player, String kind) {
        String who = SfoCommand.name(player);

        // These kinds are staged chat scenes, triggered through the StageManager rather than
        // sent as meta tricks.
        String scene = switch (kind) {
            case "vanishing" -> "vanishing_chat";
            case "fakechat"  -> "fake_chat";
            case "echo"      -> "chat_echo";
            default          -> null;
        };
        if (scene != null) {
            // Scene kinds return here and never reach MetaCommands.send.
            StageManager.TriggerResult result = StageManager.trigger(player, scene, true);
            // The message key comes from the enum name, so DELIVERED becomes
            // "event.result.delivered". Every TriggerResult constant needs a matching translation
            // key.
            String reason = "event.result." + result.name().toLowerCase(Locale.ROOT);
            return result == StageManager.TriggerResult.DELIVERED
                    ? SfoCommand.ok(src, reason, scene, who)
                    : SfoCommand.fail(src, reason, scene, who);
        }

        // This switch has no default, so a new Result constant fails to compile until it gets a
        // message here. DISABLED is the only case that reports no arguments.
        return switch (MetaCommands.send(player, kind)) {
            case SENT        -> SfoCommand.ok(  src, "meta.sent",    kind, who);
            case DISABLED    -> SfoCommand.fail(src, "meta.disabled");
            case SHIELDED    -> SfoCommand.fail(src, "meta.shielded",    who);
            case NOTHING_FITS -> SfoCommand.fail(src, "meta.nothing_fits", kind, who);
            case NOT_SENT    -> SfoCommand.fail(src, "meta.not_sent",    kind, who);
        };
    }
}
