package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;

import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Root of the {@code /sfo} command tree.
 *
 * <p>Each subtree is added by its own {@code register(builder, ctx)} method,
 * called below, and built from {@link #sub}, which gates it behind the
 * configured permission level. The root node itself is not gated.</p>
 */
@EventBusSubscriber(modid = "miralia")
public final class SfoCommand {
    private SfoCommand() {}

    /** Permission level used when the server config cannot be read. */
    public static final int FALLBACK_PERMISSION = 2;

    /** Translation key prefix for every command message. */
    public static final String KEY = "miralia.command.";

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher(), event.getBuildContext());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("sfo").requires(source -> true);

        StatusCommand.register(root, ctx);
        PhaseCommand.register(root, ctx);
        EventCommand.register(root, ctx);
        DirectorCommand.register(root, ctx);
        LedgerCommand.register(root, ctx);
        HearthCommand.register(root, ctx);
        UnderstudyCommand.register(root, ctx);
        PhantomCommand.register(root, ctx);
        PassageCommand.register(root, ctx);
        DreamCommand.register(root, ctx);
        DecayCommand.register(root, ctx);
        SetCommand.register(root, ctx);
        TamperCommand.register(root, ctx);
        DocCommand.register(root, ctx);
        MetaCommand.register(root, ctx);
        FinaleCommand.register(root, ctx);
        ResetCommand.register(root, ctx);
        BreatheCommand.register(root, ctx);

        dispatcher.register(root);
    }

    /**
     * The permission level required for every subtree, read from the server
     * config; falls back to {@link #FALLBACK_PERMISSION} when the config
     * cannot be read.
     */
    public static int permissionLevel() {
        // The level is read on every permission check rather than once at registration, so a
        // config that loads after the commands are registered still applies.
        try {
            return ServerConfig.commandsPermissionLevel();
        } catch (RuntimeException notLoadedYet) {
            return FALLBACK_PERMISSION;
        }
    }

    /** The predicate every subtree is built behind. */
    public static boolean permitted(CommandSourceStack source) {
        return source.hasPermission(permissionLevel());
    }

    /**
     * The one way a subtree begins. Every gate in the tree is stamped here so a
     * new subsystem cannot forget it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> sub(String name) {
        // A requires on the subtree's first literal gates every node beneath it.
        return Commands.literal(name).requires(SfoCommand::permitted);
    }

    /**
     * The shape for every player-targeted command: bare, it acts on the sender;
     * with a {@code player} argument, on the named player.
     */
    public static <T extends ArgumentBuilder<CommandSourceStack, T>> T withPlayer(T node,
                                                                                  PlayerAction action) {
        // The bare form needs a player as the source. From the console, getPlayerOrException
        // throws, and Brigadier reports that as a command failure.
        return node
                .executes(c -> action.run(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> action.run(c, EntityArgument.getPlayer(c, "player"))));
    }

    /** The signature of a player-targeted command. */
    @FunctionalInterface
    public interface PlayerAction {
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer player)
                throws CommandSyntaxException;
    }

    /** Translatable text under the command key prefix. */
    public static Component text(String path, Object... args) {
        // The path is appended to KEY, so "set.show" becomes
        // "miralia.command.set.show"; args fill the translation's
        // placeholders.
        return Component.translatable(KEY + path, args);
    }

    /** Sends a success message that is also broadcast to operators. */
    public static int ok(CommandSourceStack source, String path, Object... args) {
        Component message = text(path, args);
        // The message is built once, before the call; returning 1 marks the command as succeeded.
        source.sendSuccess(() -> message, true);
        return 1;
    }

    /** Sends a success message without broadcasting it. */
    public static int info(CommandSourceStack source, String path, Object... args) {
        Component message = text(path, args);
        source.sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Sends the failure text and returns 0, so the command counts as not succeeded.
     */
    public static int fail(CommandSourceStack source, String path, Object... args) {
        source.sendFailure(text(path, args));
        return 0;
    }

    /** The failure line for a command that is not built yet. */
    public static int notImplemented(CommandSourceStack source, String where) {
        return fail(source, "not_implemented", "/sfo " + where);
    }

    /** A complete executor for a leaf that is not built yet: it says so. */
    public static Command<CommandSourceStack> todo(String where) {
        return c -> notImplemented(c.getSource(), where);
    }

    /** The player-targeted form of {@link #todo}. */
    public static PlayerAction todoFor(String where) {
        return (c, player) -> notImplemented(c.getSource(), where + " " + name(player));
    }

    /** A boolean as translated yes/no text. */
    public static Component yesNo(boolean value) {
        return text(value ? "yes" : "no");
    }

    /** A player's name for output. */
    public static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    /** Fixed-format numbers for output. */
    public static String f1(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    public static String f2(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /** Ticks as {@code m:ss}, or {@code h:mm:ss} when it is long enough for hours to mean something. */
    public static String duration(long ticks) {
        // Negative ticks clamp to zero, and at 20 ticks a second a partial second is dropped. For
        // example, 73,230 ticks gives 3,661 s and prints "1:01:01", while 1,200 ticks prints
        // "1:00". Without hours, minutes never exceed 59.
        long seconds = Math.max(0, ticks) / 20L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        long secs = seconds % 60L;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.ROOT, "%d:%02d", minutes, secs);
    }

    /** Ticks as hours, to one decimal. */
    public static String hours(long ticks) {
        // At 72,000 ticks an hour (20 × 3,600), 108,000 ticks prints "1.5". Unlike duration,
        // negative ticks are not clamped here.
        return f1(ticks / (double) DescentSavedData.TICKS_PER_HOUR);
    }
}
