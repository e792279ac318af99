/*
 * Adds `/sfo doc give <prompt_book|playbill|script_page>`, each with or without an edition,
 * wrapped by `SfoCommand.withPlayer` for the target player. `giveDoc` builds the `ItemStack` with
 * the writer for that document and hands it over through `DocumentPlacement.giveToInventory`. It
 * then reports the item name, the player and whether the player's ledger holds the
 * `CONFIRMATION_DONE` flag.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentPlacement;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillWriter;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** {@code /sfo doc give ...} — mint a document and hand it to the player through
 *  {@code DocumentPlacement.giveToInventory}. */
public final class DocCommand {
    private DocCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                CommandBuildContext ctx) {
        LiteralArgumentBuilder<CommandSourceStack> give = Commands.literal("give");
        // Each document name gets a literal with two routes, one with an edition argument and one
        // without.
        for (String doc : new String[]{"prompt_book", "playbill", "script_page"}) {
            LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(doc);
            // With an edition, that exact one is made; without, edition 0 means the default.
            node.then(SfoCommand.withPlayer(
                    Commands.argument("edition", IntegerArgumentType.integer(1, 64)),
                    (c, p) -> giveDoc(c.getSource(), p, doc,
                            IntegerArgumentType.getInteger(c, "edition"))));
            // The route without an edition passes 0. Because the edition argument's range starts
            // at 1, 0 can only mean that none was given.
            give.then(SfoCommand.withPlayer(node,
                    (c, p) -> giveDoc(c.getSource(), p, doc, 0)));
        }
        root.then(SfoCommand.sub("doc").then(give));
    }

    private static int giveDoc(CommandSourceStack src, ServerPlayer player, String doc, int edition) {
        ItemStack stack = switch (doc) {
            case "prompt_book" -> {
                // A player without a book gets the confirmation pages added before it is made.
                if (!PromptBookWriter.hasBook(player)) {
                    PromptBookWriter.docs(player).pages()
                            .addAll(PromptBookWriter.confirmationPages(player));
                    PromptBookWriter.data(player.server).setDirty();
                }
                yield PromptBookWriter.createBook(player);
            }
            case "playbill" -> {
                // The playbill edition is clamped to 1 to 3, whatever the argument allows. For
                // example, 0 gives 1, 2 gives 2, and 10 gives 3.
                PlaybillEdition ed = PlaybillEdition.byNumber(edition <= 0 ? 1 : Math.min(3, edition));
                yield PlaybillWriter.create(player, ed);
            }
            // Specific edition only when one was asked for.
            default -> edition > 0
                    ? ScriptPageWriter.create(player, edition, player.getRandom())
                    : ScriptPageWriter.create(player, player.getRandom());
        };

        // The display name is read before the stack is passed on, so the message does not depend
        // on what `giveToInventory` does with it.
        Component itemName = stack.getHoverName();
        DocumentPlacement.giveToInventory(player, stack);

        // The flag is read after the document is made and given, so the reply reflects the
        // ledger's state at that point.
        boolean confirmed = player.getData(ModAttachments.LEDGER).hasFlag("CONFIRMATION_DONE");
        return SfoCommand.ok(src, "doc.given", itemName, SfoCommand.name(player),
                SfoCommand.yesNo(confirmed));
    }
}
