package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.FakeDisconnectScreen;
import com.miralia.somethingfeelsoffremasteredmod.client.screen.LongSaveScreen;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Drives the Fourth Wall on the client: every tick it advances the running
 * effects, takes the pending actions from {@link ClientMetaState}, decides
 * whether it is safe to act, and hands each action to the subsystem that
 * does the work. It is the only thing that decides <em>when</em>; the
 * subsystems decide <em>how</em>.
 *
 * <p>Native dialogs and shielded actions that arrive while it is unsafe are
 * parked and retried on later ticks until they run or grow too old.
 * Refused {@link MetaKind#shielded() shielded} actions still report END for
 * their shield.</p>
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class MetaActionRunner {

    /** Shielded actions wait this long for a safe moment before being refused. */
    private static final long SHIELDED_WAIT_MILLIS = 2_000L;

    /** Native modals wait this long at most, then are discarded as stale. */
    private static final long NATIVE_WAIT_MILLIS = 60_000L;

    /** Ticks after login before the follow-up title check, and how long that title stays. */
    private static final int LOGIN_TITLE_DELAY_TICKS = 100;
    /**
     * At 20 client ticks per second, the 100-tick delay is 5 seconds and this title lasts 60
     * seconds.
     */
    private static final int LOGIN_TITLE_TICKS = 1_200;

    /**
     * DONE means the action ran, was refused or was dropped; WAIT puts it back into WAITING for
     * the next tick.
     */
    private enum Outcome { DONE, WAIT }

    /** Actions parked for later, each tried again on every tick until it
     *  runs or goes stale. */
    private static final ArrayDeque<PendingMetaAction> WAITING = new ArrayDeque<>();
    /**
     * Counts every post tick, including ticks skipped by the guard below or during a staged crash.
     */
    private static long clientTicks;
    /**
     * -1 means no follow-up is pending; login sets it to LOGIN_TITLE_DELAY_TICKS.
     */
    private static int loginCountdown = -1;
    /**
     * Keeps a tick from entering its body while another is still in it; cleared in finally so a
     * throw cannot leave it stuck.
     */
    private static boolean running;

    private MetaActionRunner() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clientTicks++;
        // Nothing advances or drains while a staged crash runs, but the tick count still grows.
        if (running || StagedCrash.inProgress()) return;
        running = true;
        try {
            WindowTitleTrick.tick();
            TabListDouble.tick(clientTicks);
            DebugOverlayTamper.tick();
            ClipboardNotes.tick();
            loginFollowUp();
            drain();
        } catch (RuntimeException e) {
            // A failing effect is logged and must not take the game down.
            MiraLia.LOGGER.error("[SFO] Fourth Wall client tick failed", e);
        } finally {
            running = false;
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // reset does not touch loginCountdown, so the countdown is set after it.
        reset();
        loginCountdown = LOGIN_TITLE_DELAY_TICKS;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        loginCountdown = -1;
    }

    private static void reset() {
        // Parked actions are discarded here without refuse, so their shields get no END from this
        // path.
        WAITING.clear();
        WindowTitleTrick.stop();
        TabListDouble.onConnectionChange();
        DebugOverlayTamper.clear();
        ClipboardNotes.clear();
    }

    private static void drain() {
        ClientMetaState state = ClientMetaState.get();
        // Parked actions go ahead of newly received ones. WAITING is emptied first so an action
        // that returns WAIT is parked for the next tick, not retried within this one.
        List<PendingMetaAction> batch = new ArrayList<>(WAITING);
        WAITING.clear();
        while (!state.pending().isEmpty()) {
            batch.add(state.pending().poll());
        }

        for (PendingMetaAction action : batch) {
            // Actions from another session are dropped without refuse, so they send no END.
            if (action.sessionId() != state.sessionId()) continue; // stale
            Outcome outcome;
            try {
                outcome = handle(action);
            } catch (RuntimeException e) {
                // A single broken template must not take the Fourth Wall
                // with it, and it certainly must not take the game.
                MiraLia.LOGGER.error(
                        "[SFO] meta action {} failed", action.kind(), e);
                // A throwing action counts as refused, so a shielded one still reports END.
                refuse(action);
                outcome = Outcome.DONE;
            }
            if (outcome == Outcome.WAIT) {
                WAITING.add(action);
            }
            // A staged crash or a lost world ends this batch.
            if (StagedCrash.inProgress() || Minecraft.getInstance().level == null) {
                // Actions after this point are neither parked nor refused; they go with the local
                // batch.
                break;
            }
        }
    }

    /** Runs one action when safe, otherwise parks it. */
    private static Outcome handle(PendingMetaAction action) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // No world to act in.
            refuse(action);
            return Outcome.DONE;
        }

        // Age counts from arrival on the client, so time spent parked counts too. A shielded
        // action received 2,500 ms ago is refused.
        long age = Util.getMillis() - action.receivedMillis();
        MetaKind kind = action.kind();
        switch (kind) {
            // These kinds run at once, with no ClientSafety check.
            case TITLE_SPLASH -> TitleScreenTamper.queue(action.templateId());
            case WINDOW_TITLE -> text(action).ifPresent(
                    t -> WindowTitleTrick.start(t, action.durationTicks()));
            case TAB_DOUBLE -> TabListDouble.start(action.durationTicks(), action.seed());
            case TAB_CLEAR -> TabListDouble.clear();
            case DEBUG_PLUS_ONE -> DebugOverlayTamper.start(action.durationTicks());
            case CLIPBOARD -> text(action).ifPresent(ClipboardNotes::offer);
            case FAKE_TOAST -> FakeToasts.show(action.templateId());
            case NATIVE_MESSAGE, NATIVE_QUESTION, NATIVE_NOTIFY -> {
                // Disabled, or another dialog open: the action is dropped, not parked.
                if (!ClientConfig.metaNativeDialogs() || NativeDialogs.isOpen()) {
                    return Outcome.DONE;
                }
                // Notifications skip the safety check. Modals wait up to 60 s, then fall through
                // as DONE without being shown. Empty text shows nothing.
                if (kind == MetaKind.NATIVE_NOTIFY || ClientSafety.safe()) {
                    text(action).ifPresent(text -> NativeDialogs.show(action, text));
                } else if (age < NATIVE_WAIT_MILLIS) {
                    return Outcome.WAIT;
                }
            }
            case FREEZE, FAKE_CRASH, FAKE_DISCONNECT, LONG_SAVE -> {
                // A disabled shielded kind is refused at once and never parked.
                if (!allowedShielded(kind)) {
                    refuse(action);
                    return Outcome.DONE;
                }
                // Shielded effects also wait while a native dialog is open; after 2 s they are
                // refused with END.
                if (ClientSafety.safe() && !NativeDialogs.isOpen()) {
                    runShielded(action);
                } else if (age < SHIELDED_WAIT_MILLIS) {
                    return Outcome.WAIT;
                } else {
                    refuse(action);
                }
            }
            default -> {
            }
        }
        return Outcome.DONE;
    }

    /**
     * Only the four shielded kinds can pass; any other kind gets false.
     */
    private static boolean allowedShielded(MetaKind kind) {
        return switch (kind) {
            case FREEZE -> FakeFreeze.allowed();
            case FAKE_CRASH -> ClientConfig.metaFakeCrash();
            case FAKE_DISCONNECT, LONG_SAVE -> ClientConfig.metaFakeScreens();
            default -> false;
        };
    }

    private static void runShielded(PendingMetaAction action) {
        Minecraft mc = Minecraft.getInstance();
        // A shield id of 0 or less makes every ShieldReports call below send nothing.
        int shield = action.shieldId();
        // The shield is acknowledged before the effect runs.
        ShieldReports.ack(shield);
        switch (action.kind()) {
            case FREEZE -> {
                FakeFreeze.freeze();
                ShieldReports.end(shield);
            }
            case FAKE_CRASH -> {
                // If the staged crash did not start, the shield ends here.
                if (!StagedCrash.run()) {
                    ShieldReports.end(shield);
                }
            }
            // The fake disconnect lasts at least 200 ticks (10 s) even when a shorter duration is
            // sent. Both screens get the shield id, so END is not sent here for them.
            case FAKE_DISCONNECT -> mc.setScreen(new FakeDisconnectScreen(shield,
                    Math.max(200, action.durationTicks())));
            case LONG_SAVE -> mc.setScreen(new LongSaveScreen(shield, action.durationTicks()));
            default -> ShieldReports.end(shield);
        }
    }

    /**
     * Only shielded kinds carry a shield to end; other refusals are silent.
     */
    private static void refuse(PendingMetaAction action) {
        if (action.kind().shielded()) {
            ShieldReports.end(action.shieldId());
        }
    }

    private static Optional<String> text(PendingMetaAction action) {
        return MetaText.format(action.kind(), action.templateId(), action.args());
    }

    /**
     * Counts down after login while in a world; when it runs out, shows the
     * "you came back" window title if this world was flagged after a fake
     * crash.
     */
    private static void loginFollowUp() {
        // Runs once per login: the countdown advances only on ticks spent in a world.
        if (loginCountdown < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // With a delay of 100, this reaches 0 on the 100th in-world tick.
        if (--loginCountdown > 0) return;
        // Cleared even when there is no world key, so the check never repeats.
        loginCountdown = -1;
        Optional<String> key = StagedCrash.worldKey(mc);
        if (key.isEmpty()) return;
        if (ClientMetaState.get().consumeNextLoginFlag(key.get(), StagedCrash.FLAG_AFTER_CRASH)) {
            MetaText.plain(MetaTemplates.Title.YOU_CAME_BACK.langKey())
                    .ifPresent(t -> WindowTitleTrick.start(t, LOGIN_TITLE_TICKS));
        }
    }
}
