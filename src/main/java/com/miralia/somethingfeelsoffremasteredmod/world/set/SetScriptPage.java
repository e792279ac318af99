package com.miralia.somethingfeelsoffremasteredmod.world.set;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageWriter;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * The keeper's script page.
 *
 * <p>It starts from the book {@link ScriptPageWriter} makes and replaces its
 * contents with a single page: a heading, the player's name, a fact about
 * them, a line that turns on whether the effigy stood, and a closing line.
 * The player is set as the book's author.</p>
 */
public final class SetScriptPage {

	/** {@code miralia.set.page.<name>}. */
	public static final String KEY_PREFIX = "miralia.set.page.";

	private SetScriptPage() {}

	/**
	 * The page, named after the player.
	 *
	 * @param effigy picks the {@code window} line over {@code window_empty}
	 */
	public static ItemStack create(ServerPlayer player, boolean effigy, RandomSource random) {
		// Only the title survives from the writer's book. Its pages and author are replaced below.
		ItemStack stack = ScriptPageWriter.create(player, random);
		String name = player.getGameProfile().getName();

		MutableComponent page = Component.translatable(KEY_PREFIX + "heading");

		page.append("\n").append(Component.translatable(KEY_PREFIX + "enter", name));

		// One fact is asked for. Each fact returned goes on its own line, and the page simply has
		// none if the list is empty.
		List<Component> facts = LedgerText.facts(
				player, LedgerText.Voice.THIRD_PERSON, 1, random);
		for (Component fact : facts) {
			page.append("\n").append(fact);
		}

		page.append("\n").append(Component.translatable(KEY_PREFIX + "mark"));
		page.append(" ").append(Component.translatable(
				KEY_PREFIX + (effigy ? "window" : "window_empty")));

		page.append("\n").append(Component.translatable(KEY_PREFIX + "closing"));

		// Replace the writer's pages with this one, keeping its title.
		WrittenBookContent base = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
		// A stack without book content gets an empty title.
		Filterable<String> title = base != null ? base.title() : Filterable.passThrough("");
		// The author is the player's profile name and generation 0. true marks the pages as
		// already resolved, so opening the book does not resolve them again.
		stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
				title,
				name,
				0,
				List.of(Filterable.passThrough(page)),
				true));
		return stack;
	}
}
