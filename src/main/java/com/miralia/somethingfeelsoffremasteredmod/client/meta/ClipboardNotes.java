/*
 * Puts text on the system clipboard at most once an hour and at most six times per descent, and
 * only when the config option is on. offer stores the text together with the time and the current
 * session id, then tries to deliver it. tick must keep being called so that held text is delivered
 * once the game window has focus. Held text is dropped if the session changes, two minutes pass or
 * the option is turned off. The limits are checked again at delivery.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

public final class ClipboardNotes {

    public static final long GAP_MILLIS = 3_600_000L;
    public static final int MAX_PER_DESCENT = 6;

    private static final long WAIT_FOR_FOCUS_MILLIS = 120_000L;

    private static String waiting;
    private static long waitingSince;
    private static int waitingSession;

    private ClipboardNotes() {
    }

    /**
     * Returns true once the text is accepted for delivery, even if it is still waiting for focus.
     */
    public static boolean offer(String text) {
        if (!ClientConfig.metaClipboard() || !capsAllow()) {
            return false;
        }
        waiting = text;
        waitingSince = Util.getMillis();
        waitingSession = ClientMetaState.get().sessionId();
        tick();
        return true;
    }

    private static boolean capsAllow() {
        ClientMetaState state = ClientMetaState.get();
        long last = state.lastClipboardMillis();
        // The sentinel check comes first so the subtraction never runs on Long.MIN_VALUE. Example:
        // last write at 1,000,000 and now 4,000,000 gives 3,000,000, under the hour, so the offer
        // is refused.
        boolean gapOk = last == Long.MIN_VALUE || Util.getMillis() - last >= GAP_MILLIS;
        return gapOk && state.clipboardCount(ClientState.descentId()) < MAX_PER_DESCENT;
    }

    static void tick() {
        if (waiting == null) {
            return;
        }
        ClientMetaState state = ClientMetaState.get();
        if (waitingSession != state.sessionId()
                || Util.getMillis() - waitingSince > WAIT_FOR_FOCUS_MILLIS
                || !ClientConfig.metaClipboard()) {
            // Stale text is discarded rather than delivered late.
            waiting = null;
            return;
        }
        // Hold the text until the game window has focus
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isWindowActive() || !capsAllow()) {
            return;
        }
        String text = waiting;
        // Cleared before the write so a failing write is not retried on later ticks.
        waiting = null;
        try {
            mc.keyboardHandler.setClipboard(text);
            state.recordClipboard(ClientState.descentId());
            // Saving right away makes the per-descent count persist; the hourly gap does not
            // persist, because lastClipboardMillis lives outside the saved Data.
            state.saveNow();
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] clipboard write failed", e);
        }
    }

    static void clear() {
        waiting = null;
    }
}
