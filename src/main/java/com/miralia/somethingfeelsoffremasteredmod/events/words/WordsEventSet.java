package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.NextActionPredictor;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.SleepTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentsData;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The WORDS event set. Registers its server events and the host glue that ties
 * them to the descent, the day clock, dreams, sleep and the prompt book:
 *
 * <ul>
 *   <li>server events: {@link EditorEvent}, {@link ChatEchoEvent},
 *       {@link FakeChatEvent}, {@link VanishingChatEvent}, {@link ScriptPageEvent},
 *       {@link FakeToastEvent}, {@link PromptBookEvent} and {@link PlaybillEvent};</li>
 *   <li>{@link DescentManager} openers for the document beats;</li>
 *   <li>logout and {@code ServerStoppedEvent} listeners clearing per-player and
 *       per-server state.</li>
 * </ul>
 */
public final class WordsEventSet {

    private WordsEventSet() {}

    /** Registers the events and their host hooks. */
    public static void register(EventRegistry registry) {
        registry.register(new EditorEvent());
        registry.register(new ChatEchoEvent());
        registry.register(new FakeChatEvent());
        registry.register(new VanishingChatEvent());
        registry.register(new ScriptPageEvent());
        registry.register(new FakeToastEvent());
        registry.register(new PromptBookEvent());
        registry.register(new PlaybillEvent());

        // Map descent phases to the document openers that deliver them.
        DescentManager.addOpener(DescentPhase.REHEARSAL, PromptBookEvent::openConfirmation);
        // UNDERSTUDY and CLOSING_NIGHT each get two openers, and openVoicePage serves three phases
        // (WRONG_HOUSE, UNDERSTUDY, CLOSING_NIGHT).
        DescentManager.addOpener(DescentPhase.WRONG_HOUSE, PromptBookEvent::openVoicePage);
        DescentManager.addOpener(DescentPhase.INTERMISSION, PromptBookEvent::openIntermission);
        DescentManager.addOpener(DescentPhase.UNDERSTUDY, PromptBookEvent::openVoicePage);
        DescentManager.addOpener(DescentPhase.UNDERSTUDY, PlaybillEvent::openSecond);
        DescentManager.addOpener(DescentPhase.CLOSING_NIGHT, PlaybillEvent::openClosing);
        DescentManager.addOpener(DescentPhase.CLOSING_NIGHT, PromptBookEvent::openVoicePage);

        // Dawn: page-due flags, the playbill's dawn step and the warning page.
        DayClock.onDawn(WordsEventSet::dawn);

        // Prompt book entries for fulfilled predictions and answered cues.
        NextActionPredictor.onFulfilled((player, word) -> PromptBookWriter.addEntry(player,
                Component.translatable(word.lineKey())));
        // Only a yes or no answer to the STILL_PLAYING cue writes an entry. Other outcomes and
        // other cue ids are ignored.
        ServerPayloadHandlers.addPerceptionListener((player, report, cue) -> {
            var outcome = report.outcome();
            if ((outcome == PerceptionReportPayload.Outcome.ANSWERED_YES
                    || outcome == PerceptionReportPayload.Outcome.ANSWERED_NO)
                    && report.cueId() == MetaTemplates.Native.STILL_PLAYING.id()) {
                // The answer picks the key suffix, said_yes or said_no, under the prompt_book key
                // prefix.
                boolean yes = outcome == PerceptionReportPayload.Outcome.ANSWERED_YES;
                PromptBookWriter.addEntry(player, Component.translatable(
                        "miralia.documents.prompt_book."
                                + (yes ? "said_yes" : "said_no")));
            }
        });
        DreamManager.onDreamEnd((player, type, ending) -> {
            // Only players still connected get the post-dream page.
            if (!player.hasDisconnected()) PromptBookWriter.afterDream(player);
        });
        SleepTracker.onWake((player, bed, counted) -> {
            // After a counted wake with lost documents, wait briefly and deliver
            // the page only once no dream is running or pending for the player.
            if (counted && PromptBookWriter.data(player.server).find(player.getUUID())
                    .map(DocumentsData.PlayerDocs::lost).orElse(false)) {
                // Only the UUID is carried into the delayed task. The player is looked up again
                // when it runs, because by then the captured ServerPlayer may have logged out or
                // been replaced by a relog.
                var uuid = player.getUUID();
                // WAKE_CHECK_TICKS is 40 ticks, two seconds at the normal 20 ticks per second.
                ServerScheduler.later(WAKE_CHECK_TICKS, () -> {
                    ServerPlayer online = player.server.getPlayerList().getPlayer(uuid);
                    // getPlayer returns null once the player is offline, so a quick logout simply
                    // drops the page.
                    if (online != null && !online.hasDisconnected()
                            && !DreamManager.isDreaming(online)
                            && DreamManager.pending(online).isEmpty()) {
                        PromptBookWriter.afterDream(online);
                    }
                });
            }
        });
        // Logout drops the per-player state of both events.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent event) -> {
                    PromptBookEvent.forget(event.getEntity().getUUID());
                    PlaybillEvent.forget(event.getEntity().getUUID());
                });
        // This state is static, so without this it would carry over into the next server started
        // in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            PromptBookEvent.clear();
            PlaybillEvent.clear();
        });
    }

    /**
     * Dawn step for every online player: marks a page due, runs
     * {@link PlaybillEvent#dawn}, and adds the warning page once the closing
     * playbill has been delivered.
     */
    private static void dawn(ServerLevel overworld) {
        MinecraftServer server = overworld.getServer();
        // The phase is read once and applies to every player at this dawn.
        DescentPhase phase = DescentManager.phase(server);
        DocumentsData data = DocumentsData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Errors are caught per player, so one failing player is logged and the rest still get
            // their dawn step. The failing player's setDirty is skipped.
            try {
                DocumentsData.PlayerDocs docs = data.of(player.getUUID());
                // From REHEARSAL on (except during INTERMISSION), a player with
                // pages gets a page marked due.
                if (phase.id() >= DescentPhase.REHEARSAL.id()
                        && phase != DescentPhase.INTERMISSION && !docs.pages().isEmpty()) {
                    docs.setPageDue(true);
                }
                // Runs for every online player, whether or not they have pages.
                PlaybillEvent.dawn(player, docs);
                // The warning page is added once, only for players with pages,
                // after the closing playbill was delivered.
                if (!docs.pages().isEmpty()
                        && player.getData(ModAttachments.LEDGER)
                                .hasFlag("PLAYBILL_CLOSING_DELIVERED")
                        && !PromptBookWriter.hasWarning(player)) {
                    PromptBookWriter.addWarningPage(player);
                }
                // Marked dirty for every player that gets here, even when nothing changed.
                data.setDirty();
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error(
                        "[SFO] documents dawn failed for {}", player.getGameProfile().getName(), e);
            }
        }
    }

    /** Delay before a wake re-checks for running or pending dreams. */
    static final int WAKE_CHECK_TICKS = 40;
}
