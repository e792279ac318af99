/*
 * Binds each custom payload to its wire codec and a receiving handler while NeoForge collects
 * payload registrations, all under one protocol version. The nine server-to-client types go to
 * ClientPayloadHandlers and the four client-to-server types go to ServerPayloadHandlers. Each
 * handler receives the decoded record plus the payload context, so adding a packet means adding
 * its record and one line here in the matching direction.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The single registration point for every payload: one registrar, one protocol version, and a
 * handler for each packet in each direction.
 *
 * Every handler routes to a one-line method on the matching Client/ServerPayloadHandlers.
 */
public final class ModPayloads {

    /** Bump only when the wire format changes; both sides refuse to connect across a mismatch. */
    public static final String VERSION = "1";

    /**
     * Holds only the static register method, so instances are never created.
     */
    private ModPayloads() {}

    /**
     * Receives the NeoForge event that collects payload registrations; each call below adds one
     * payload type to it.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below goes through this one registrar, so all thirteen payloads share
        // the VERSION string.
        final var registrar = event.registrar(VERSION);

        // --------------------------------------------------------------- server -> client --
        registrar.playToClient(DescentSyncPayload.TYPE, DescentSyncPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onDescentSync(p, c));
        // Each line pairs a record's TYPE with the STREAM_CODEC of that same record, so the id on
        // the wire selects the matching decoder.
        registrar.playToClient(CueBatchPayload.TYPE, CueBatchPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onCueBatch(p, c));
        registrar.playToClient(TrackPayload.TYPE, TrackPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onTrack(p, c));
        registrar.playToClient(LedgerEchoPayload.TYPE, LedgerEchoPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onLedgerEcho(p, c));
        registrar.playToClient(MetaEventPayload.TYPE, MetaEventPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onMetaEvent(p, c));
        registrar.playToClient(ChatIllusionPayload.TYPE, ChatIllusionPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onChatIllusion(p, c));
        registrar.playToClient(CameraEffectPayload.TYPE, CameraEffectPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onCameraEffect(p, c));
        registrar.playToClient(OpenDocumentPayload.TYPE, OpenDocumentPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onOpenDocument(p, c));
        registrar.playToClient(FinalePayload.TYPE, FinalePayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.onFinale(p, c));

        // --------------------------------------------------------------- client -> server --
        registrar.playToServer(PerceptionReportPayload.TYPE, PerceptionReportPayload.STREAM_CODEC,
                ServerPayloadHandlers::onPerceptionReport);
        // The server handlers receive the context and check its player; the handlers shown ignore
        // a payload whose sender is not a ServerPlayer.
        registrar.playToServer(ClientShieldPayload.TYPE, ClientShieldPayload.STREAM_CODEC,
                ServerPayloadHandlers::onClientShield);
        registrar.playToServer(FinaleChoicePayload.TYPE, FinaleChoicePayload.STREAM_CODEC,
                ServerPayloadHandlers::onFinaleChoice);
        registrar.playToServer(BreathePayload.TYPE, BreathePayload.STREAM_CODEC,
                ServerPayloadHandlers::onBreathe);
    }
}
