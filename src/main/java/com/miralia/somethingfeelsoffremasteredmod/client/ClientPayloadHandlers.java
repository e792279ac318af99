package com.miralia.somethingfeelsoffremasteredmod.client;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.meta.ClientMetaState;
import com.miralia.somethingfeelsoffremasteredmod.client.meta.PendingMetaAction;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.CueBatchPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.FinalePayload;
import com.miralia.somethingfeelsoffremasteredmod.net.LedgerEchoPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaEventPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.OpenDocumentPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.TrackPayload;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side S2C handler surface: the sync handlers mirror server state into
 * {@link ClientState}; the perception and effect handlers dispatch to listeners that other
 * client systems attach.
 *
 * <p>Handlers validate before dispatching and never throw into the network layer: a payload that
 * passed codec decoding but is semantically invalid is dropped with a debug log rather than an
 * exception.</p>
 */
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {}

    // ---- listener registry ---------------------------------------------------------------------

    private static final Map<CueType, List<Consumer<Cue>>> CUE_LISTENERS =
            new EnumMap<>(CueType.class);
    private static final List<Consumer<DescentSyncPayload>> DESCENT_LISTENERS =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<TrackPayload>> TRACK_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<LedgerEchoPayload>> ECHO_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ChatIllusionPayload>> CHAT_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<CameraEffectPayload>> CAMERA_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<OpenDocumentPayload>> DOCUMENT_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FinalePayload>> FINALE_LISTENERS = new CopyOnWriteArrayList<>();

    /** Subscribe a renderer/audio system to one cue type (several listeners may share a type). */
    public static void listenCue(CueType type, Consumer<Cue> listener) {
        // The list for a type is created on its first listener. Adding the same listener twice
        // makes it run twice per cue.
        CUE_LISTENERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void listenDescent(Consumer<DescentSyncPayload> listener) {
        DESCENT_LISTENERS.add(listener);
    }

    public static void listenTrack(Consumer<TrackPayload> listener) {
        TRACK_LISTENERS.add(listener);
    }

    public static void listenLedgerEcho(Consumer<LedgerEchoPayload> listener) {
        ECHO_LISTENERS.add(listener);
    }

    public static void listenChat(Consumer<ChatIllusionPayload> listener) {
        CHAT_LISTENERS.add(listener);
    }

    public static void listenCamera(Consumer<CameraEffectPayload> listener) {
        CAMERA_LISTENERS.add(listener);
    }

    public static void listenDocument(Consumer<OpenDocumentPayload> listener) {
        DOCUMENT_LISTENERS.add(listener);
    }

    public static void listenFinale(Consumer<FinalePayload> listener) {
        FINALE_LISTENERS.add(listener);
    }

    // ---- sync handlers: mirror into ClientState ------------------------------------------------

    public static void onDescentSync(DescentSyncPayload payload, IPayloadContext context) {
        // ClientState is updated before the listeners run, so listeners reading ClientState see
        // this payload's values.
        ClientState.apply(payload);
        dispatch(DESCENT_LISTENERS, payload, "descent");
    }

    public static void onCueBatch(CueBatchPayload payload, IPayloadContext context) {
        // An empty batch does nothing. A cue with no listener is skipped and the rest of the batch
        // still dispatches.
        for (Cue cue : payload.cues()) {
            List<Consumer<Cue>> listeners = CUE_LISTENERS.get(cue.type());
            if (listeners == null || listeners.isEmpty()) {
                MiraLia.LOGGER.debug(
                        "[SFO] cue {} #{} has no client handler yet", cue.type(), cue.id());
                continue;
            }
            // The cue type goes into the log label, so a failing listener can be traced to its
            // type.
            dispatch(listeners, cue, "cue " + cue.type());
        }
    }

    public static void onTrack(TrackPayload payload, IPayloadContext context) {
        dispatch(TRACK_LISTENERS, payload, "track");
    }

    public static void onLedgerEcho(LedgerEchoPayload payload, IPayloadContext context) {
        // Keep the latest echo so features reading ClientState always see the current snapshot.
        ClientState.apply(payload);
        // Applied before dispatch, for the same reason as the descent sync.
        dispatch(ECHO_LISTENERS, payload, "ledger echo");
    }

    /**
     * Queues the action on the meta state's pending list instead of dispatching, stamped with the
     * current session id and receive time.
     */
    public static void onMetaEvent(MetaEventPayload payload, IPayloadContext context) {
        // An invalid event is dropped before the meta state is touched, so it never reaches the
        // pending list.
        if (!payload.isValid()) {
            MiraLia.LOGGER.debug(
                    "[SFO] dropped meta event {} template {}: invalid", payload.kind(), payload.templateId());
            return;
        }
        ClientMetaState state = ClientMetaState.get();
        // The timestamp uses the same clock as ClientState's phase-change time. The session id is
        // the one current when the event arrives.
        state.pending().add(PendingMetaAction.of(payload, state.sessionId(), Util.getMillis()));
    }

    public static void onChatIllusion(ChatIllusionPayload payload, IPayloadContext context) {
        // An invalid sender is dropped rather than handed to the chat listeners.
        if (!payload.senderValid()) {
            MiraLia.LOGGER.debug(
                    "[SFO] dropped chat illusion {}: bad sender", payload.kind());
            return;
        }
        dispatch(CHAT_LISTENERS, payload, "chat illusion");
    }

    public static void onCameraEffect(CameraEffectPayload payload, IPayloadContext context) {
        dispatch(CAMERA_LISTENERS, payload, "camera effect");
    }

    public static void onOpenDocument(OpenDocumentPayload payload, IPayloadContext context) {
        dispatch(DOCUMENT_LISTENERS, payload, "document");
    }

    public static void onFinale(FinalePayload payload, IPayloadContext context) {
        dispatch(FINALE_LISTENERS, payload, "finale");
    }

    /**
     * Only RuntimeException is caught; an Error still propagates and skips the remaining
     * listeners. Iteration runs over a snapshot, so a listener added mid-dispatch first sees the
     * next payload.
     */
    private static <T> void dispatch(List<Consumer<T>> listeners, T payload, String what) {
        // A throwing listener is logged and must not stop the remaining listeners.
        for (Consumer<T> listener : listeners) {
            try {
                listener.accept(payload);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] client {} handler failed", what, e);
            }
        }
    }
}
