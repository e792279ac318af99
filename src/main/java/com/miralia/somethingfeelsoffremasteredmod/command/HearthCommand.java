/*
 * Registers a "hearth" subcommand with show, set and clear actions, each bound to a player through
 * SfoCommand.withPlayer. show calls HearthManager.invalidate and then resolve, and prints up to
 * three info lines: the anchor, the door and bed counts, and the ghost-light summary. set and
 * clear both write the hearth override in the player's ledger home, then call
 * HearthManager.refreshNow so the change is picked up without waiting.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeInfo;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthDoor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import java.util.Optional;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code hearth …} — the hearth anchor: {@code show} prints what resolves
 * right now; {@code set} records the command issuer's spot as the override and
 * refreshes at once; {@code clear} forgets the override.
 */
public final class HearthCommand {
    private HearthCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        root.then(SfoCommand.sub("hearth")
            .then(SfoCommand.withPlayer(Commands.literal("show"),
                (c, p) -> show(c.getSource(), p)))
            .then(SfoCommand.withPlayer(Commands.literal("set"),
                (c, p) -> set(c.getSource(), p)))
            .then(SfoCommand.withPlayer(Commands.literal("clear"),
                (c, p) -> clear(c.getSource(), p))));
    }

    /**
     * Package-private, unlike set and clear. It always returns 1 once an anchor resolves, and
     * otherwise returns whatever SfoCommand.info yields for the "none" line.
     */
    static int show(CommandSourceStack src, ServerPlayer player) {
        // The invalidate call always comes before resolve, so the anchor printed here is the one
        // produced by this very resolve.
        HearthManager.invalidate(player);
        Optional<HearthAnchor> anchor = HearthManager.resolve(player);
        // With no anchor only the "none" line is sent; the door and ghost-light lines are skipped
        // as well.
        if (anchor.isEmpty())
            return SfoCommand.info(src, "hearth.none", SfoCommand.name(player));
        HearthAnchor a = anchor.get();
        Ledger.Home home = player.getData(ModAttachments.LEDGER).home();
        // The kind label is a translation key built from the kind's id, and the second label shows
        // whether the anchor came from an override or was resolved.
        SfoCommand.info(src, "hearth.show_kind",
            SfoCommand.name(player), StatusCommand.pos(a.pos()),
            SfoCommand.text("hearth.kind." + a.kind().id()),
            a.override()
                ? SfoCommand.text("hearth.kind_override")
                : SfoCommand.text("hearth.kind_resolved"),
            SfoCommand.yesNo(HearthManager.safeSignalActive(player.server, a)),
            SfoCommand.yesNo(DirectorHooks.isInHearth(player)));
        // The value is mapped to Object so the literal position Component and the SfoCommand.text
        // fallback fit one Optional type. An absent door prints the "no_door" text, and the
        // ledger's door and bed counts follow either way.
        Optional<GlobalPos> door = HearthDoor.of(player);
        SfoCommand.info(src, "hearth.door",
            door.<Object>map(d -> Component.literal(
                    StatusCommand.pos(d)))
                .orElseGet(() -> SfoCommand.text("hearth.no_door")),
            home.hearthDoors().size(), home.beds().size());
        // The ghost light is optional in the same way as the door. The betrayal step and both
        // tallies are printed whether or not it is present.
        ChangeInfo.Summary s = ChangeInfo.summary(player);
        SfoCommand.info(src, "hearth.ghost_light",
            s.ghostLight().<Object>map(g -> Component.literal(
                    StatusCommand.pos(g)))
                .orElseGet(() -> SfoCommand.text("hearth.no_ghost_light")),
            s.betrayalStep(), s.tallySigns(), s.tallyReturns());
        return 1;
    }

    private static int set(CommandSourceStack src, ServerPlayer player) {
        // The position comes from the command source, not from the target player, so "hearth set"
        // aimed at someone else records the issuer's spot. BlockPos.containing floors each
        // coordinate, so (10.7, 64.0, -3.2) becomes (10, 64, -4).
        GlobalPos pos = GlobalPos.of(src.getLevel().dimension(),
            BlockPos.containing(src.getPosition()));
        // This overwrites any earlier override for the target player.
        player.getData(ModAttachments.LEDGER).home().setHearthOverride(pos);
        // The refresh must come after the write so it sees the new override.
        HearthManager.refreshNow(player);
        return SfoCommand.ok(src, "hearth.set", SfoCommand.name(player),
            StatusCommand.pos(pos));
    }

    private static int clear(CommandSourceStack src, ServerPlayer player) {
        // Null is how the override is removed. The same refreshNow follows so the resolved hearth
        // falls back to whatever HearthManager finds without the override.
        player.getData(ModAttachments.LEDGER).home().setHearthOverride(null);
        HearthManager.refreshNow(player);
        return SfoCommand.ok(src, "hearth.cleared", SfoCommand.name(player));
    }
}
