package com.miralia.somethingfeelsoffremasteredmod.net;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handlers for client-to-server payloads.
 *
 * Nothing a client sends is taken as fact:
 *  <ul>
 *   <li>a perception report is believed only about a cue the server actually sent;</li>
 *   <li>an answer is believed only for the question currently open for that player;</li>
 *   <li>a {@code CLOSED} report is believed only for a shield created for that player.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "miralia")
public final class ServerPayloadHandlers {

    private ServerPayloadHandlers() {}

    // ---------------------------------------------------------- perception reports --

    /**
     * How long the client has to answer a question. A reply that arrives later — or for a
     * different template — is rejected as not being in answer to anything.
     */
    public static final long QUESTION_TIMEOUT_TICKS = 12600L;

    /** A question the server sent and is waiting to hear back about. */
    private record OpenQuestion(int templateId, long tick) {}

    /** The open question per player, keyed by player UUID. */
    private static final Map<UUID, OpenQuestion> OPEN_QUESTIONS = new HashMap<>();

    /** A hook for systems that must know what the player says they saw. */
    @FunctionalInterface
    public interface PerceptionListener {
        void onReport(ServerPlayer player, PerceptionReportPayload report, Optional<CueSender.SentCue> cue);
    }

    /**
     * Copy-on-write lets a listener be added while a report is being dispatched. The loop walks a
     * snapshot and never throws ConcurrentModificationException.
     */
    private static final List<PerceptionListener> PERCEPTION_LISTENERS = new CopyOnWriteArrayList<>();

    /** Receives finale choices; until one is set, every choice is rejected and logged. */
    @FunctionalInterface
    public interface FinaleChoiceHandler {
        void onChoice(ServerPlayer player, FinaleChoicePayload choice);
    }

    /**
     * Volatile, so the next choice sees a handler swapped in from another thread.
     */
    private static volatile FinaleChoiceHandler finaleChoiceHandler =
            (player, c) -> MiraLia.LOGGER.warn(
                    "[SFO] rejected finale choice {} from {}: no finale is running",
                    c.choice(), player.getGameProfile().getName());

    /**
     * Listeners are never removed, and adding the same one twice makes it hear each report twice.
     */
    public static void addPerceptionListener(PerceptionListener listener) {
        PERCEPTION_LISTENERS.add(listener);
    }

    public static void setFinaleChoiceHandler(FinaleChoiceHandler handler) {
        finaleChoiceHandler = handler;
    }

    /** Records that a question is open, so its reply can be checked against it. */
    public static void openQuestion(ServerPlayer player, int templateId) {
        // One question per player: opening another replaces the earlier one and restarts its clock
        // at the current server tick.
        OPEN_QUESTIONS.put(player.getUUID(), new OpenQuestion(templateId, player.server.getTickCount()));
    }

    /**
     * Validates a perception report against what the server sent, then passes it to every
     * listener. Reports that fail validation are logged and dropped.
     */
    public static void onPerceptionReport(PerceptionReportPayload report, IPayloadContext context) {
        // Only server players are handled; anything else is dropped without a log.
        if (!(context.player() instanceof ServerPlayer sp)) return;
        String who = sp.getGameProfile().getName();

        // The cue a visual reaction is about, checked against what the server actually sent.
        Optional<CueSender.SentCue> sentCue = Optional.empty();
        // Only the visual outcomes fill sentCue, so listeners get an empty Optional for answers
        // and for CLOSED.
        switch (report.outcome()) {
            case LOOKED_AT, LOOKED_AWAY, IGNORED, TOUCHED -> {
                sentCue = CueSender.sent(sp, report.cueId());
                if (sentCue.isEmpty()) {
                    MiraLia.LOGGER.warn(
                            "[SFO] rejected perception report {} for unknown cue {} from {}",
                            report.outcome(), report.cueId(), who);
                    return;
                }
                if (report.outcome() == PerceptionReportPayload.Outcome.LOOKED_AT) {
                    String eventId = sentCue.get().eventId();
                    // An event id the registry does not know is still counted, under the SIGHT
                    // family.
                    EventFamily family = EventRegistry.byId(eventId)
                            .map(HorrorEvent::family).orElse(EventFamily.SIGHT);
                    FlinchTracker.lookedAtPhantom(sp, eventId, family);
                }
            }
            case ANSWERED_YES, ANSWERED_NO -> {
                OpenQuestion asked = OPEN_QUESTIONS.get(sp.getUUID());
                // The gap is inclusive. At the normal 20 ticks a second, 12600 ticks allow 10½
                // minutes.
                boolean solicited = asked != null
                        && asked.templateId() == report.cueId()
                        && sp.server.getTickCount() - asked.tick() <= QUESTION_TIMEOUT_TICKS;
                if (!solicited) {
                    MiraLia.LOGGER.warn(
                            "[SFO] rejected answer {} to question {} from {}: no open question",
                            report.outcome(), report.cueId(), who);
                    return;
                }
                // Removed only on an accepted answer, so a question is answered at most once.
                // Rejected replies leave it in place until it is replaced or the player leaves.
                OPEN_QUESTIONS.remove(sp.getUUID());
            }
            case CLOSED -> {
                // cueId 0 names no shield; any other id must be a shield created for this player.
                if (report.cueId() != 0 && !ShieldManager.createdFor(sp, report.cueId())) {
                    MiraLia.LOGGER.warn(
                            "[SFO] rejected CLOSED for foreign shield {} from {}", report.cueId(), who);
                    return;
                }
            }
        }

        // Each listener runs in its own try, so one that throws does not keep the report from the
        // rest.
        for (PerceptionListener listener : PERCEPTION_LISTENERS) {
            try { listener.onReport(sp, report, sentCue); }
            catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] perception listener failed", e);
            }
        }
    }

    // ------------------------------------------------------------- client shields --

    /** Passes a {@link ClientShieldPayload} action on to the shield manager. */
    public static void onClientShield(ClientShieldPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sp) {
            // No check here; the id and action go to ShieldManager exactly as sent.
            ShieldManager.clientAction(sp, payload.shieldId(), payload.action());
        }
    }

    // --------------------------------------------------------------- finale choices --

    public static void onFinaleChoice(FinaleChoicePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer sp)) return;
        // A failing handler is logged, and its exception does not escape the payload handler.
        try {
            finaleChoiceHandler.onChoice(sp, payload);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error("[SFO] finale choice handler failed", e);
        }
    }

    // ---------------------------------------------------------------------- breathe --

    /** The action-bar line for a drawn breath, by whether it was held. */
    public static final String BREATHE_KEY = "miralia.director.breathe";
    public static final String BREATHE_LIMIT_KEY = "miralia.director.breathe_limit";

    /** The client asked to breathe. The server decides whether that means anything. */
    public static void onBreathe(BreathePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer sp)) return;

        // Breath bookkeeping happens on the server; the client only asks.
        StageManager.BreatheResult result = StageManager.breathe(sp);

        // One line when a breath was held, the limit line otherwise; italic gray.
        String key = result == StageManager.BreatheResult.HELD ? BREATHE_KEY : BREATHE_LIMIT_KEY;
        // Any result other than HELD gets the limit line. The true flag puts the line on the
        // action bar rather than in chat.
        sp.displayClientMessage(
                Component.translatable(key)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    // ------------------------------------------------------------------ bookkeeping --

    /** Drops a leaving player's open question. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, the map keeps an entry for every player who ever had a question. A
        // rejoining player starts with none open.
        OPEN_QUESTIONS.remove(event.getEntity().getUUID());
    }
}
