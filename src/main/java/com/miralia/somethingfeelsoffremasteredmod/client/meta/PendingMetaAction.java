package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaEventPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;

import java.util.List;

/**
 * An action parked until the client can act on it. Every field is plain
 * data copied out of the received payload.
 *
 * <p>{@code sessionId} and {@code receivedMillis} are client-side stamps
 * added on arrival, used to drop actions from an old session and to judge
 * how long an action has waited.</p>
 */
public record PendingMetaAction(
        MetaKind kind,
        int templateId,
        int seed,
        int durationTicks,
        int shieldId,
        List<MetaArg> args,
        int sessionId,
        long receivedMillis) {

    /**
     * sessionId and receivedMillis come from the caller, not the payload. receivedMillis must use
     * the Util.getMillis clock, since the runner subtracts it from that.
     */
    public static PendingMetaAction of(MetaEventPayload payload, int sessionId, long receivedMillis) {
        return new PendingMetaAction(payload.kind(), payload.templateId(), payload.seed(),
                payload.durationTicks(), payload.shieldId(), payload.args(),
                sessionId, receivedMillis);
    }
}
