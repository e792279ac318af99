package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The routing point for finale prompt-book pages: a page goes straight into
 * the player's prompt book through {@link PromptBookWriter#addEntry}, or is
 * queued on the finale session until the player has a book.
 */
public final class FinalePages {

	private FinalePages() {}

	/** Translation key prefix for finale pages. */
	public static final String PREFIX = "miralia.finale.page.";
	public static final String READ_YOUR_PLAYBILL = PREFIX + "read_your_playbill";
	public static final String YOU_WANTED_TO_STAY = PREFIX + "you_wanted_to_stay";
	public static final String HOLDOVER_ON_BOOK = PREFIX + "holdover_on_book";
	public static final String HOLDOVER_OFF_BOOK = PREFIX + "holdover_off_book";
	public static final String NEVER_READ = PREFIX + "never_read";

	/**
	 * Adds a finale page: written into the prompt book now if the player has
	 * one, otherwise queued on the player's session as a pending page.
	 */
	public static void add(ServerPlayer player, String key, String... args) {
		// List.of copies the arguments and throws on a null one.
		FinaleSavedData.Page page = new FinaleSavedData.Page(key, List.of(args));
		if (PromptBookWriter.hasBook(player)) {
			// A page written directly is never stored on the session.
			PromptBookWriter.addEntry(player, component(page));
			return;
		}
		FinaleSavedData data = FinaleSavedData.get(player.server);
		data.sessionFor(player.getUUID()).addPendingPage(page);
		// Marked dirty so the queued page is saved with the server data.
		data.setDirty();
	}

	/**
	 * Writes the session's pending pages into the prompt book once the player
	 * has one. Pending pages are checked first, so an empty session never scans
	 * the inventory.
	 */
	public static void flush(ServerPlayer player, FinaleSavedData.Session session) {
		if (session.pendingPages().isEmpty() || !PromptBookWriter.hasBook(player)) return;
		// The copy lets the session list be cleared before writing. Pages go in in the order they
		// were queued.
		List<FinaleSavedData.Page> pages = new ArrayList<>(session.pendingPages());
		// Cleared here, so each queued page is written at most once.
		session.pendingPages().clear();
		for (FinaleSavedData.Page page : pages) {
			PromptBookWriter.addEntry(player, component(page));
		}
		FinaleSavedData.get(player.server).setDirty();
	}

	/** The translatable component for a stored page. */
	static Component component(FinaleSavedData.Page page) {
		// Stored arguments fill the translation's placeholders in order.
		return Component.translatable(page.key(), page.args().toArray());
	}
}
