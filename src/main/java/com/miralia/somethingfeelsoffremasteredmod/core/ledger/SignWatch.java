package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Turns a player's own sign edits into ledger records.
 *
 * <p>Each edit is polled until the player no longer holds the sign's edit
 * lock: polled every {@code POLL_TICKS} while they are still writing (capped
 * by {@code MAX_EDIT_TICKS}), then the text is diffed against what was there
 * before. Props and signs that vanish mid-edit end the session unrecorded.
 */
public final class SignWatch {

    private static final int POLL_TICKS = 20;
    /**
     * 6000 ticks, five minutes at 20 ticks a second.
     */
    private static final int MAX_EDIT_TICKS = 20 * 60 * 5;

    private SignWatch() {}

    /**
     * One session per player and sign. Record equality on both fields makes a repeat watch() a
     * no-op.
     */
    private static final Set<Session> ACTIVE = new HashSet<>();
    private record Session(UUID player, GlobalPos where) {}

    /** Start watching a sign the player has begun to edit. */
    public static void watch(ServerPlayer player, BlockPos pos) {
        if (!ServerConfig.ledgerRecordSigns()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return;

        // immutable() keeps the key fixed if the caller later mutates a mutable position.
        Session session = new Session(player.getUUID(), GlobalPos.of(level.dimension(), pos.immutable()));
        if (!ACTIVE.add(session)) return;           // already watching this one

        // Snapshot taken now, before the player's edits reach the sign.
        List<String> before = lines(sign);
        MinecraftServer server = player.server;
        ServerScheduler.later(1, () -> poll(server, session, before, 1));   // let the packet land first
    }

    private static void poll(MinecraftServer server, Session session,
                             List<String> before, int elapsed) {
        ServerPlayer player = server.getPlayerList().getPlayer(session.player());
        ServerLevel level = server.getLevel(session.where().dimension());
        BlockPos pos = session.where().pos();
        if (player == null || level == null || !level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)
                || PropTracker.isProp(level, pos)) {
            // Player gone, sign gone or unloaded, or a prop: nothing to read.
            ACTIVE.remove(session);
            return;
        }

        boolean editing = session.player().equals(sign.getPlayerWhoMayEdit());
        // elapsed runs 1, 21, 41, … and stops rescheduling once it reaches MAX_EDIT_TICKS.
        if (editing && elapsed < MAX_EDIT_TICKS) {
            ServerScheduler.later(POLL_TICKS, () -> poll(server, session, before, elapsed + POLL_TICKS));
            return;
        }
        ACTIVE.remove(session);

        if (elapsed <= 1 || editing) return;        // never seen editing, or still editing at the cap

        record(player, session.where(), before, lines(sign));
    }

    /**
     * Always eight entries: front lines 0–3, then back lines 4–7, each clipped to 90 characters.
     * authored() and the first-sign front slice depend on this order.
     */
    public static List<String> lines(SignBlockEntity sign) {
        List<String> lines = new ArrayList<>(8);
        for (SignText text : new SignText[] { sign.getFrontText(), sign.getBackText() }) {
            for (int i = 0; i < 4; i++) {
                lines.add(Ledger.clip(text.getMessage(i, false).getString(), 90));
            }
        }
        return lines;
    }

    /**
     * Keeps lines changed in this edit, plus unchanged lines that match the player's earlier
     * record for this sign. All other lines become "". Example: before [a, b], after [a, c],
     * previous [] gives ["", c]. Returns empty if nothing changed or every kept line is blank.
     */
    public static Optional<List<String>> authored(List<String> before, List<String> after,
                                                  List<String> previous) {
        if (after.equals(before)) return Optional.empty();
        List<String> out = new ArrayList<>(after.size());
        for (int i = 0; i < after.size(); i++) {
            String line = after.get(i);
            boolean changed = i >= before.size() || !line.equals(before.get(i));
            boolean mine = changed || (i < previous.size() && line.equals(previous.get(i)));
            out.add(mine ? line : "");
        }
        return out.stream().allMatch(String::isBlank) ? Optional.empty() : Optional.of(out);
    }

    private static void record(ServerPlayer player, GlobalPos where,
                               List<String> before, List<String> after) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Earlier record for this sign, or an empty list if the player has none.
        List<String> previous = ledger.signs().stream()
                .filter(s -> s.pos().equals(where))
                .findFirst().map(Ledger.SignRecord::lines).orElse(List.of());

        Optional<List<String>> written = authored(before, after, previous);
        if (written.isEmpty()) return;
        List<String> lines = written.get();

        long day = DayClock.dayIndex();

        ledger.works().recordSign(new Ledger.SignRecord(where, lines, day));

        // The first sign keeps its non-blank front lines, or all lines if the front is blank.
        List<String> front = lines.subList(0, Math.min(4, lines.size())).stream()
                .filter(l -> !l.isBlank()).toList();
        ledger.firsts().recordFirstSign(new Ledger.FirstSign(
                front.isEmpty() ? lines : front, where, day));

        // Only lines new to this sign feed the vocabulary.
        for (String line : lines) {
            // Matches against any line of the earlier record, not only the same position.
            if (!line.isBlank() && !previous.contains(line)) {
                Vocabulary.feed(ledger, line, Vocabulary.WEIGHT_SIGN);
            }
        }
    }

    /** Drop every active session. */
    public static void clearAll() {
        ACTIVE.clear();
    }
}
