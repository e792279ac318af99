package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.RevertCondition;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Vocabulary;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;

/**
 * <b>The Editor</b> — a sign she has written is edited while she is not looking.
 *
 * <p>The escalation of <i>what</i> changes:
 * <ul>
 *   <li><b>up to 2</b> punctuation drift.
 *   <li><b>3</b> the possessive, a question where a statement was, or a word from her vocabulary.
 *   <li><b>4–5</b> a fact from her ledger, else a phase-3 edit.
 *   <li><b>6 on</b> first person.
 * </ul>
 *
 * <p>From Phase 3 a pencil scratch is heard first and the edit lands a little later. The edit is
 * occasionally real, when tampering is enabled and allowed; otherwise it is a deniable illusion.
 */
public final class EditorEvent extends HorrorEvent {

    public static final String ID = "editor";

    /** Distance band, in blocks, for a target sign. */
    static final double MIN_DISTANCE = 4;
    static final double MAX_DISTANCE = 48;

    /** View cone angle the sign must be outside of. */
    static final double HIDDEN_ANGLE = 70;

    /** Phase 3+: the scratch telegraphs the edit before the edit lands. */
    static final int SCRATCH_LEAD_TICKS = 40;

    /** Chance of a real edit instead of an illusion. */
    static final float REAL_CHANCE = 0.34F;

    record Target(BlockPos pos, boolean front, List<String> lines) {}

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.WORDS; }
    @Override public EventKind kind() { return EventKind.MIXED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 2; }

    @Override public int cooldownSeconds() { return 1800; }
    @Override public float tensionDelta() { return 4; }

    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // Refused only when both illusions and tampering are off; either one alone is enough.
        if (!ServerConfig.illusionsEnabled() && !ServerConfig.tamperingEnabled()) return false;
        return findTarget(ctx).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        Optional<Target> maybeTarget = findTarget(ctx);
        if (maybeTarget.isEmpty()) return false;
        Target target = maybeTarget.get();
        List<String> rewritten = rewrite(ctx, target);
        // rewrite pads the lines too, so this compares like with like. An unchanged result means
        // there is no edit, and the event reports failure.
        if (rewritten.equals(SignEditor.pad(target.lines()))) return false; // nothing to show

        ServerPlayer player = ctx.player();
        if (ctx.phaseId() >= 3) {
            // The scratch first; the edit lands once the lead time has passed.
            ctx.cue(Cue.sound(ModSounds.PENCIL_SCRATCH, Vec3.atCenterOf(target.pos()), 0.55F));
            UUID uuid = player.getUUID();
            boolean forced = ctx.forced();
            ServerScheduler.later(SCRATCH_LEAD_TICKS, () -> {
                // The player is looked up again by UUID after SCRATCH_LEAD_TICKS (40 ticks, two
                // seconds at the normal tick rate). The edit is dropped if she has left or is no
                // longer in the scratch's level.
                ServerPlayer online = player.server.getPlayerList().getPlayer(uuid);
                if (online == null || online.hasDisconnected() || online.level() != player.level()) return;
                // The source is set only around apply and cleared in finally, so an exception
                // cannot leave it set for later cues.
                CueSender.setSource(ID);
                try {
                    // Target and rewritten were fixed when this was scheduled; apply rechecks that
                    // the sign is loaded, unclaimed and unseen.
                    apply(EventContext.of(online, forced), target, rewritten);
                } finally {
                    CueSender.setSource(null);
                }
            });
            // Reports success once the edit is scheduled, whether or not it later lands.
            return true;
        }
        return apply(ctx, target, rewritten);
    }

    /**
     * The edit the event means to show. Shared by the real path and the illusion so that they are
     * the same edit.
     */
    static List<String> rewrite(EventContext ctx, Target target) {
        RandomSource rng = ctx.random();
        List<String> lines = SignEditor.pad(target.lines());
        int phase = ctx.phaseId();

        Optional<List<String>> out;
        if (phase <= 2) {
            out = SignEditor.punctuationDrift(lines, rng);
        } else if (phase == 3) {
            // A possessive, a question, or a word from her vocabulary.
            out = phase3(ctx, lines, rng);
        } else if (phase <= 5) {
            // A fact from the ledger, else a phase-3 edit.
            out = SignEditor.fact(ctx.ledger(), rng).or(() -> phase3(ctx, lines, rng));
        } else {
            boolean inHearthArea = ctx.hearth()
                    .map(h -> DirectorHooks.isInHearthArea(h, h.dimension() == ctx.level().dimension(), target.pos()))
                    .orElse(false);
            out = Optional.of(SignEditor.firstPerson(lines, ctx.player().getGameProfile().getName(),
                    inHearthArea));
        }
        // The fallbacks are punctuation drift, then the lines unchanged, which makes run give up.
        // From Phase 6 a first-person edit is always present.
        return out.or(() -> SignEditor.punctuationDrift(lines, rng)).orElse(lines);
    }

    private static Optional<List<String>> phase3(EventContext ctx, List<String> lines, RandomSource rng) {
        List<Optional<List<String>>> options = new ArrayList<>();
        options.add(SignEditor.possessive(lines));
        options.add(SignEditor.question(lines));
        // The vocabulary pick is given the first non-blank line.
        options.add(SignEditor.vocabulary(lines, Vocabulary.favourite(ctx.ledger(),
                lines.stream().filter(s -> !s.isBlank()).findFirst().orElse("")), rng));
        // Weighted toward the possessive.
        if (options.get(0).isPresent() && rng.nextFloat() < 0.6F) return options.get(0);
        // When the 60% roll fails, the possessive can still be drawn here. With all three options
        // present it wins 0.6 + 0.4/3, about 73% overall.
        List<List<String>> present = new ArrayList<>();
        for (Optional<List<String>> o : options) o.ifPresent(present::add);
        return present.isEmpty() ? Optional.empty() : Optional.of(present.get(rng.nextInt(present.size())));
    }

    /**
     * Applies the edit while the sign is unseen: a real rewrite when allowed, otherwise a
     * deniable illusion.
     */
    static boolean apply(EventContext ctx, Target target, List<String> rewritten) {
        ServerLevel level = ctx.level();
        if (!level.isLoaded(target.pos())) return false;
        // A sign that some player may edit is left alone.
        if (!(level.getBlockEntity(target.pos()) instanceof SignBlockEntity sign)
                || sign.getPlayerWhoMayEdit() != null) return false;

        // Forced runs skip the unseen check. Otherwise a sign inside the HIDDEN_ANGLE cone gets no
        // edit, real or illusory.
        if (!ctx.forced() && Sightlines.inViewCone(ctx.player(), Vec3.atCenterOf(target.pos()), HIDDEN_ANGLE)) return false;

        // The real edit is tried first; the illusion is the fallback for every refusal.
        if (tryReal(ctx, sign, target, rewritten)) return true;
        return IllusionManager.showSign(ctx.player(), target.pos(), rewritten, target.front(),
                RevertCondition.deniable()).isPresent();
    }

    /** The rare genuine block edit, logged with the original lines. */
    private static boolean tryReal(EventContext ctx, SignBlockEntity sign, Target target, List<String> rewritten) {
        if (!ServerConfig.tamperingEnabled()) return false;
        // At most one real edit per realKey, and none once a real edit has been kept this phase.
        if (ctx.director().hasOneShot(realKey(ctx)) || IllusionManager.keptRealThisPhase(ctx.player())) return false;
        // Unforced, a real edit goes ahead with chance REAL_CHANCE, about one in three.
        if (!ctx.forced() && ctx.random().nextFloat() >= REAL_CHANCE) return false;

        boolean inHearthArea = ctx.hearth()
                .map(h -> DirectorHooks.isInHearthArea(h, h.dimension() == ctx.level().dimension(), target.pos()))
                .orElse(false);
        // Signs in the hearth area are only really edited once home tampering has started.
        if (inHearthArea && !ctx.homeTamperingStarted()) return false;
        if (!ctx.mayEditReal(target.pos())) return false;
        // This comes last, so it is reached only after every other check has passed.
        if (!ctx.tryRealEdit()) return false;

        // Write the rewritten lines onto the chosen side.
        SignText text = sign.getText(target.front());
        for (int i = 0; i < 4; i++) {
            // All four lines are written, and any that rewritten lacks become empty.
            text = text.setMessage(i, Component.literal(i < rewritten.size() ? rewritten.get(i) : ""));
        }
        if (!sign.setText(text, target.front())) return false;

        // The edit is real now; drop any illusion at this sign.
        IllusionManager.revertAt(ctx.player(), target.pos());
        ctx.director().markOneShot(realKey(ctx));
        // The original lines are logged joined by "|".
        ctx.logReal(TamperLog.Kind.SIGN_REWRITTEN, target.pos(), String.join("|", target.lines()));
        return true;
    }

    /** One real edit per descent and phase. */
    private static String realKey(EventContext ctx) {
        // For example, descent id 255 in phase 4 gives "illusion.real.ff.4.editor".
        return "illusion.real." + Long.toHexString(DescentManager.descentId(ctx.server())) + "." + ctx.phaseId()
                + ".editor";
    }

    /** A loaded, unclaimed, unseen sign from the ledger with something on it, starting at a random one. */
    static Optional<Target> findTarget(EventContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();

        List<Ledger.SignRecord> signs = ctx.ledger().signs();
        if (signs.isEmpty()) return Optional.empty();

        // Starts at a random record and wraps around, so each sign is tried once; e.g. 5 signs
        // from start 3 visit 3, 4, 0, 1, 2.
        int start = ctx.random().nextInt(signs.size());
        for (int n = 0; n < signs.size(); n++) {
            Ledger.SignRecord record = signs.get((start + n) % signs.size());
            GlobalPos where = record.pos();
            if (where.dimension() != level.dimension()) continue;

            BlockPos pos = where.pos();
            double d2 = pos.distToCenterSqr(player.position());
            // The squared band is 16 to 2304, i.e. 4 to 48 blocks from the sign's centre.
            if (d2 < MIN_DISTANCE * MIN_DISTANCE || d2 > MAX_DISTANCE * MAX_DISTANCE) continue;
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) continue;
            if (sign.getPlayerWhoMayEdit() != null) continue;
            // A sign already showing an illusion to this player is skipped.
            if (IllusionManager.has(player, pos)) continue;
            if (!ctx.forced() && Sightlines.inViewCone(player, Vec3.atCenterOf(pos), HIDDEN_ANGLE)) continue;

            List<String> front = read(sign, true);
            List<String> back = read(sign, false);
            // The front is used if any of its lines is non-blank. Otherwise the back is used, and
            // a blank back skips the sign.
            boolean useFront = front.stream().anyMatch(s -> !s.isBlank());
            List<String> lines = useFront ? front : back;
            if (lines.stream().allMatch(String::isBlank)) continue;

            // An immutable copy, since the target is kept for the delayed edit.
            return Optional.of(new Target(pos.immutable(), useFront, lines));
        }
        return Optional.empty();
    }

    private static List<String> read(SignBlockEntity sign, boolean front) {
        List<String> out = new ArrayList<>(4);
        SignText text = sign.getText(front);
        for (int i = 0; i < 4; i++) {
            // false asks for the unfiltered text.
            out.add(text.getMessage(i, false).getString());
        }
        return out;
    }
}
