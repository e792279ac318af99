package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Real operating-system dialogs, opened through {@code tinyfd}'s native
 * library. Whether this works on a given machine is probed once and cached:
 * when it does not, the same text is shown as an in-game toast instead.
 *
 * <p>Every dialog runs on its own daemon thread, so the game and the modal
 * never wait on each other. An answer to a question is checked for session
 * and freshness back on the client thread before it becomes a
 * {@link PerceptionReportPayload}.</p>
 */
public final class NativeDialogs {

    /** Minimum real time between two native message boxes; notifications
     *  are exempt. */
    public static final long MESSAGE_BOX_GAP_MILLIS = 20L * 60L * 1_000L;

    /** Answers opened longer ago than this are discarded as stale. */
    public static final long ANSWER_TIMEOUT_MILLIS = 10L * 60L * 1_000L;

    /**
     * One dialog at a time. show sets this on the client thread, and the dialog thread clears it
     * in finally.
     */
    private static final AtomicBoolean dialogOpen = new AtomicBoolean(false);

    /** 0 unknown, 1 available, -1 unavailable. */
    private static volatile int available;

    private NativeDialogs() {
    }

    public static boolean isOpen() {
        return dialogOpen.get();
    }

    /** False once native dialogs have been found unavailable or have failed. */
    public static boolean maybeAvailable() {
        // Also true while availability is still unknown (0).
        return available >= 0;
    }

    /**
     * Opens the dialog, if one is allowed at all. Returns whether it was
     * handed off to the dialog thread.
     */
    public static boolean show(PendingMetaAction action, String text) {
        if (!ClientConfig.metaNativeDialogs()) return false;
        Minecraft mc = Minecraft.getInstance();
        MetaKind kind = action.kind();
        boolean fullscreen = mc.getWindow().isFullscreen();
        ClientMetaState state = ClientMetaState.get();
        long now = Util.getMillis();
        // MIN_VALUE means no box has been shown yet. It is tested on its own because now -
        // Long.MIN_VALUE overflows to a negative value and would fail the gap check.
        boolean boxAllowed = state.lastMessageBoxMillis() == Long.MIN_VALUE
                || now - state.lastMessageBoxMillis() >= MESSAGE_BOX_GAP_MILLIS;
        // Modals only in windowed mode and outside the cooldown; otherwise
        // the text becomes a notification.
        Mode mode;
        // Fullscreen or the 20-minute cooldown turns a message or question into a notification,
        // and a downgraded question sends no answer.
        if (kind == MetaKind.NATIVE_NOTIFY) {
            mode = Mode.NOTIFY;
        } else if (!fullscreen && boxAllowed) {
            mode = kind == MetaKind.NATIVE_QUESTION ? Mode.QUESTION : Mode.MESSAGE;
        } else {
            mode = Mode.NOTIFY;
        }

        // This atomic claim is what enforces the single slot. When it fails, the text is dropped,
        // not queued.
        if (!dialogOpen.compareAndSet(false, true)) {
            MiraLia.LOGGER.debug(
                    "[SFO] native dialog skipped: one is already open");
            return false;
        }
        // The cooldown starts when the slot is claimed, even if the probe later finds dialogs
        // unavailable.
        if (mode != Mode.NOTIFY) {
            state.recordMessageBox();
        }

        String title = MetaText.plain("miralia.fourthwall.native.title")
                .orElse("Minecraft");
        // Captured on the client thread so the dialog thread reads no client state.
        int session = state.sessionId();
        int templateId = action.templateId();

        Thread thread = new Thread(
                () -> runDialog(mode, title, text, session, templateId),
                "SFO native dialog");
        // A daemon thread, so an open modal does not keep the JVM alive at exit.
        thread.setDaemon(true);
        try {
            thread.start();
            return true;
        } catch (RuntimeException | Error e) {
            // The dialog thread never ran, so the slot is released here.
            dialogOpen.set(false);
            MiraLia.LOGGER.debug(
                    "[SFO] could not start the native dialog thread", e);
            return false;
        }
    }

    private enum Mode { MESSAGE, QUESTION, NOTIFY }

    private static void runDialog(Mode mode, String title, String text, int session, int templateId) {
        try {
            // The probe runs here, off the client thread, so its native call cannot stall the
            // game.
            if (!probe()) {
                // No native dialogs here: show the same content in the game.
                Minecraft.getInstance().execute(() -> FakeToasts.showText(title, text));
                return;
            }
            long opened = Util.getMillis();
            switch (mode) {
                // The box blocks this thread until it is dismissed, and the slot stays held the
                // whole time.
                case MESSAGE -> TinyFileDialogs.tinyfd_messageBox(
                        title, text, "ok", "warning", true);
                case QUESTION -> {
                    // The timestamp is taken before the box, so the reported age includes the
                    // player's thinking time.
                    boolean yes = TinyFileDialogs.tinyfd_messageBox(
                            title, text, "yesno", "question", false);
                    // The answer is checked and reported on the client thread.
                    Minecraft.getInstance().execute(() -> answer(session, opened, templateId, yes));
                }
                case NOTIFY -> TinyFileDialogs.tinyfd_notifyPopup(
                        NotifyText.sanitize(title), NotifyText.sanitize(text), "info");
            }
        } catch (Throwable t) {
            // A failed call disables native dialogs for the session and
            // falls back to the in-game toast.
            available = -1;
            MiraLia.LOGGER.debug(
                    "[SFO] native dialog failed; disabled for this session", t);
            try {
                Minecraft.getInstance().execute(() -> FakeToasts.showText(title, text));
            } catch (Throwable ignored) {
                // No game thread left to receive it.
            }
        } finally {
            // Released on every path, including the fallback and failure paths.
            dialogOpen.set(false);
        }
    }

    /** Checks once whether native dialogs work; caches the verdict for the session. */
    private static boolean probe() {
        // Only the first call probes: 0 becomes 1 or -1. A later failure in runDialog also sets -1
        // for good.
        if (available == 0) {
            boolean graphical;
            try {
                graphical = TinyFileDialogs.tinyfd_messageBox("tinyfd_query", "", "ok", "info", true);
            } catch (Throwable t) {
                graphical = false;
            }
            available = graphical ? 1 : -1;
            MiraLia.LOGGER.debug(
                    "[SFO] native dialogs {}", graphical ? "available" : "unavailable");
        }
        return available > 0;
    }

    /**
     * Reports the player's answer, unless the session changed, the answer
     * is too old or there is no connection.
     */
    private static void answer(int session, long opened, int templateId, boolean yes) {
        ClientMetaState state = ClientMetaState.get();
        long age = Util.getMillis() - opened;
        // Age runs from opening. An answer given after 11 minutes is discarded.
        if (session != state.sessionId() || age > ANSWER_TIMEOUT_MILLIS
                || Minecraft.getInstance().getConnection() == null) {
            MiraLia.LOGGER.debug("[SFO] native answer discarded (stale)");
            return;
        }
        PacketDistributor.sendToServer(new PerceptionReportPayload(
                templateId,
                yes ? PerceptionReportPayload.Outcome.ANSWERED_YES
                        : PerceptionReportPayload.Outcome.ANSWERED_NO,
                (int) Math.min(Integer.MAX_VALUE, Math.max(0L, age))));
    }
}
