package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * {@code native_warning}: sends a native notification or a native question from
 * the {@link MetaTemplates.Native} templates. Questions are only sent in a safe
 * state; their answers are recorded through {@link MetaRecords}.
 */
public final class NativeWarningEvent extends HorrorEvent {

    public static final String ID = "native_warning";

    /** Radius within which the player counts as alone for the JOINED template. */
    public static final double ALONE_RADIUS = 128.0;

    /** Last template per player, for variety across the 45-minute cooldown. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    /**
     * 2700 s is 45 minutes.
     */
    @Override public int cooldownSeconds() { return 2700; }
    @Override public float tensionDelta() { return 6f; }

    /** Personal when the door ledger shows a door left open today. */
    @Override public boolean personal(EventContext ctx) {
        return MetaRecords.doorLeftOpenToday(ctx.player());
    }

    @Override
    public boolean canRun(EventContext ctx) {
        // Uses the same candidate filter as run(), so a run that passes canRun only fails if the
        // send itself fails.
        return MetaSender.ready(ctx) && !candidates(ctx, null).isEmpty();
    }

    @Override
    public boolean run(EventContext ctx) {
        return pick(ctx, null).map(t -> send(ctx, t)).orElse(false);
    }

    /** Picks one weighted template from the candidates, avoiding the last one sent. */
    static Optional<MetaTemplates.Native> pick(EventContext ctx, MetaKind kindFilter) {
        List<MetaTemplates.Native> list = candidates(ctx, kindFilter);
        if (list.isEmpty()) {
            return Optional.empty();
        }
        Integer last = LAST.get(ctx.player().getUUID());
        // With a single candidate, the last template may repeat rather than nothing firing.
        // candidates() returns a new list, so removing from it is fine.
        if (list.size() > 1 && last != null) {
            list.removeIf(t -> t.id() == last);
        }
        // Templates of the highest available phase weigh three times as much.
        int maxPhase = list.stream().mapToInt(MetaTemplates.Native::phase).max().orElse(0);
        int total = 0;
        int[] weights = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            var t = list.get(i);
            // Example: one max-phase template, one lower-phase template, and DOOR_OPEN at a lower
            // phase give weights 3, 1 and 4, total 8. DOOR_OPEN at the max phase would weigh 6.
            weights[i] = (t.phase() == maxPhase ? 3 : 1)
                    // the open-door template gets extra weight
                    + (t == MetaTemplates.Native.DOOR_OPEN ? 3 : 0);
            total += weights[i];
        }
        // total is at least 1, because the list is non-empty and every weight is at least 1.
        int roll = ctx.random().nextInt(total);
        for (int i = 0; i < list.size(); i++) {
            roll -= weights[i];
            if (roll < 0) {
                return Optional.of(list.get(i));
            }
        }
        // Only reached if the weights stop summing to total.
        return Optional.of(list.get(list.size() - 1));
    }

    /** Every template this player can receive right now, per {@code kind} filter. */
    static List<MetaTemplates.Native> candidates(EventContext ctx, MetaKind kindFilter) {
        List<MetaTemplates.Native> out = new ArrayList<>();
        var player = ctx.player();
        boolean safe = ctx.safeState();
        for (var t : MetaTemplates.Native.values()) {
            if (kindFilter != null && t.kind() != kindFilter) continue;
            // A forced run ignores the phase limit.
            if (!ctx.forced() && t.phase() > ctx.phaseId()) continue;
            // anything other than a notification needs a safe state
            if (t.kind() != MetaKind.NATIVE_NOTIFY && !safe) continue;
            boolean met = switch (t) {
                // True when the player is the only one online or nobody is within ALONE_RADIUS
                // blocks.
                case JOINED -> player.server.getPlayerCount() <= 1
                        || ctx.aloneWithin(ALONE_RADIUS);
                case DOOR_OPEN -> MetaRecords.doorLeftOpenToday(player);
                default -> true;
            };
            if (!met) continue;
            // every argument must be sendable
            if (args(player, t).isEmpty()) continue;
            out.add(t);
        }
        return out;
    }

    /** The wire arguments template {@code template} fills; empty when one cannot be sent. */
    static Optional<List<MetaArg>> args(ServerPlayer player,
            MetaTemplates.Native template) {
        List<MetaArg> args = new ArrayList<>();
        for (var type : template.args()) {
            switch (type) {
                case SELF -> args.add(MetaArg.self());
                case WORLD -> {
                    var world = MetaSender.world(player);
                    if (world.isEmpty()) {
                        return Optional.empty();
                    }
                    args.add(world.get());
                }
                case VERSION -> args.add(MetaArg.version());
                // Any other argument type makes the whole template unsendable.
                default -> { return Optional.empty(); }
            }
        }
        return Optional.of(args);
    }

    /** Sends template {@code template}; opens the question first for native questions. */
    static boolean send(EventContext ctx, MetaTemplates.Native template) {
        var player = ctx.player();
        var args = args(player, template);
        if (args.isEmpty()) {
            return false;
        }
        if (template.kind() == MetaKind.NATIVE_QUESTION) {
            // Register the open question before the payload leaves.
            ServerPayloadHandlers.openQuestion(player, template.id());
        }
        boolean sent = MetaSender.send(player, template.kind(), template.id(),
                MetaSender.seed(ctx), 0, args.get());
        if (sent) {
            // The last template is only recorded after a successful send, so a failed send leaves
            // variety tracking unchanged.
            LAST.put(player.getUUID(), template.id());
        }
        return sent;
    }

    /** The answer arrives as a perception report tagged with the template id. */
    static void onAnswer(ServerPlayer player, int templateId, boolean yes) {
        // Answers with an unknown template id are ignored.
        MetaTemplates.Native.byId(templateId)
                .ifPresent(t -> MetaRecords.recordAnswer(player, yes, t.key()));
    }

    static void forget(UUID player) {
        LAST.remove(player);
    }
}
