package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Typed access to the ledger keys the meta effects read and write.
 */
public final class MetaRecords {

    /** value: 1 = the player answered yes, 0 = no; extra: day index; text: template key. */
    public static final String FLAG_NATIVE_ANSWER = "META_NATIVE_ANSWER";
    /** value: day index, extra: descent id, text: "pending" until they come back. */
    public static final String FLAG_FAKE_CRASH = "META_FAKE_CRASH";
    /** value: running door_left_open tally, extra: day when it last rose, -1 if settled. */
    public static final String FLAG_DOOR_WATCH = "META_DOOR_WATCH";
    /** value: fakes sent, extra: descent id, text: comma list of template ids used there. */
    public static final String FLAG_CLIPBOARD = "META_CLIPBOARD";

    /** what the crash record holds until the player returns */
    static final String PENDING = "pending";

    private MetaRecords() {}

    static Ledger ledger(ServerPlayer player) {
        return player.getData(ModAttachments.LEDGER);
    }

    // ------------------------------------------------- native toast answers

    /** True / false once they answered a native toast, empty before. */
    public static Optional<Boolean> lastNativeAnswer(ServerPlayer player) {
        // Any stored value other than 1 reads as no.
        return ledger(player).flag(FLAG_NATIVE_ANSWER).map(f -> f.value() == 1);
    }

    // --------------------------------------------------------------- crashes

    /** Whether a fake crash has been recorded. */
    public static boolean fakeCrashHappened(ServerPlayer player) {
        return ledger(player).hasFlag(FLAG_FAKE_CRASH);
    }

    /** Whether the recorded fake crash belongs to this descent. */
    public static boolean fakeCrashHappened(ServerPlayer player, long descentId) {
        // A record from an earlier descent reads false here.
        return ledger(player).flag(FLAG_FAKE_CRASH)
                .filter(f -> f.extra() == descentId).isPresent();
    }

    // ---------------------------------------------------------------- doors

    /** The door_left_open tally rose today. */
    public static boolean doorLeftOpenToday(ServerPlayer player) {
        return ledger(player).flag(FLAG_DOOR_WATCH)
                .filter(f -> f.value() > 0 && f.extra() == DayClock.dayIndex())
                .isPresent();
    }

    // ---------------------------------------------------- ledger-side writers

    static void recordAnswer(ServerPlayer player, boolean yes, String templateKey) {
        ledger(player).setFlag(FLAG_NATIVE_ANSWER,
                new Ledger.Flag(yes ? 1 : 0, DayClock.dayIndex(), templateKey, ""));
    }

    static void recordFakeCrash(ServerPlayer player, long descentId) {
        ledger(player).setFlag(FLAG_FAKE_CRASH,
                new Ledger.Flag(DayClock.dayIndex(), descentId, PENDING, ""));
    }

    /** @return true if they had a pending fake crash to come back from. */
    static boolean takeCrashReturn(ServerPlayer player) {
        Ledger ledger = ledger(player);
        Optional<Ledger.Flag> flag = ledger.flag(FLAG_FAKE_CRASH);
        // Only a pending record counts. Clearing it makes the next call return false, so each
        // return is taken once.
        if (flag.isEmpty() || !PENDING.equals(flag.get().text())) return false;
        Ledger.Flag f = flag.get();
        // Only the text is cleared. Day, descent id and text2 are kept.
        ledger.setFlag(FLAG_FAKE_CRASH, new Ledger.Flag(f.value(), f.extra(), "", f.text2()));
        return true;
    }

    /** Poll the door_left_open tally and remember the day it last rose. */
    static void watchDoors(ServerPlayer player) {
        Ledger ledger = ledger(player);
        int tally = ledger.tally("door_left_open");
        Optional<Ledger.Flag> flag = ledger.flag(FLAG_DOOR_WATCH);
        // The first poll only sets a baseline with -1, so an existing tally never counts as a rise
        // today.
        if (flag.isEmpty()) {
            ledger.setFlag(FLAG_DOOR_WATCH, new Ledger.Flag(tally, -1, "", ""));
        } else if (tally > flag.get().value()) {
            ledger.setFlag(FLAG_DOOR_WATCH, new Ledger.Flag(tally, DayClock.dayIndex(), "", ""));
        } else if (tally < flag.get().value()) {
            // The tally went down: rebase without marking today.
            ledger.setFlag(FLAG_DOOR_WATCH, new Ledger.Flag(tally, -1, "", ""));
        }
    }

    /** Fakes sent this descent. */
    static int clipboardSent(ServerPlayer player, long descentId) {
        // A record from another descent counts as 0.
        return ledger(player).flag(FLAG_CLIPBOARD)
                .filter(f -> f.extra() == descentId)
                .map(f -> (int) f.value()).orElse(0);
    }

    /** Whether the template id has been used this descent. */
    static boolean clipboardUsed(ServerPlayer player, long descentId, int id) {
        return ledger(player).flag(FLAG_CLIPBOARD)
                .filter(f -> f.extra() == descentId)
                .map(f -> ("," + f.text() + ",").contains("," + id + ","))
                .orElse(false);
    }

    static void recordClipboard(ServerPlayer player, long descentId, int id) {
        Ledger ledger = ledger(player);
        Optional<Ledger.Flag> flag = ledger.flag(FLAG_CLIPBOARD)
                .filter(f -> f.extra() == descentId);
        // A record from another descent is replaced, and the count restarts at 1.
        long count = flag.map(Ledger.Flag::value).orElse(0L) + 1;
        String used = flag.map(Ledger.Flag::text).orElse("");
        used = used.isEmpty() ? String.valueOf(id) : used + "," + id;
        // Past 120 characters the list restarts with just this id, which frees the older ids. The
        // count is kept.
        if (used.length() > 120) used = String.valueOf(id);
        ledger.setFlag(FLAG_CLIPBOARD, new Ledger.Flag(count, descentId, used, ""));
    }

    /** Forget the used template ids, keeping the sent count. */
    static void resetClipboardRotation(ServerPlayer player, long descentId) {
        Ledger ledger = ledger(player);
        // Does nothing unless the record belongs to this descent.
        ledger.flag(FLAG_CLIPBOARD).filter(f -> f.extra() == descentId)
                .ifPresent(f -> ledger.setFlag(FLAG_CLIPBOARD,
                        new Ledger.Flag(f.value(), f.extra(), "", "")));
    }
}
