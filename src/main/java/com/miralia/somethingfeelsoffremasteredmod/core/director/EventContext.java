package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>single</b> context an event sees. Wraps the player, the world, the cross-system hooks
 * ({@link DirectorHooks}), the ledger and the director record, so events are written against one
 * stable API.
 */
public final class EventContext {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final Ledger ledger;
    private final PlayerDirectorState director;
    private final DescentPhase phase;
    private final ArchetypeModel.Blend blend;
    private final RandomSource random;
    private final boolean forced;
    private final long now;

    /**
     * The phase, blend and clock are captured once here, so a context keeps them as of its
     * construction. In contrast, progress() and intensity() read live values.
     */
    private EventContext(ServerPlayer player, boolean forced) {
        this.player = player;
        this.level = player.serverLevel();
        this.ledger = player.getData(ModAttachments.LEDGER);
        this.director = player.getData(ModAttachments.DIRECTOR);
        this.phase = DescentManager.phase(player.server);
        this.blend = ArchetypeModel.Blend.of(director);
        this.random = player.getRandom();
        this.forced = forced;
        this.now = ledger.activeTicks();
    }

    /** Build a context for a player. {@code forced} bypasses the sight and safe-state gates. */
    public static EventContext of(ServerPlayer player, boolean forced) {
        return new EventContext(player, forced);
    }

    // ── identity / world ─────────────────────────────────────────────────────────────────────────
    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    public MinecraftServer server() {
        return player.server;
    }

    public Ledger ledger() {
        return ledger;
    }

    public PlayerDirectorState director() {
        return director;
    }

    // ── phase / state / intensity ────────────────────────────────────────────────────────────────
    public DescentPhase phase() {
        return phase;
    }

    public int phaseId() {
        return phase.id();
    }

    public ArchetypeModel.Blend blend() {
        return blend;
    }

    public RandomSource random() {
        return random;
    }

    public boolean forced() {
        return forced;
    }

    /** The player's active-play clock from the ledger. */
    public long now() {
        return now;
    }

    public double progress() {
        return DescentManager.progress(player.server);
    }

    public double intensity() {
        return DescentManager.intensity();
    }

    /** The day-clock's current day index. */
    public long dayIndex() {
        return DayClock.dayIndex();
    }

    /** Whether the day-clock reports night. */
    public boolean isNight() {
        return DayClock.isNight();
    }

    // ── day-anchored one-shots ───────────────────────────────────────────────────────────────────

    /** Whether a day-anchored event already fired on the current day. */
    public boolean usedToday(String eventId) {
        // Keys look like "day.<id>.<dayIndex>", for example "day.knock.12".
        return director.hasOneShot(dayKey(eventId, DayClock.dayIndex()));
    }

    /** Mark a day-anchored event fired for the current day, clearing its keys for other days. */
    public void markUsedToday(String eventId) {
        // "fired today" is the existence of {@code day.<id>.<today>}; prune this event's other
        // {@code day.<id>.*} keys so the set can't grow forever
        String prefix = "day." + eventId + ".";
        director.oneShots().removeIf(k -> k.startsWith(prefix));
        director.markOneShot(dayKey(eventId, DayClock.dayIndex()));
    }

    static String dayKey(String eventId, long day) {
        return "day." + eventId + "." + day;
    }

    /** The player's hearth, or empty — see {@link DirectorHooks}. */
    public Optional<GlobalPos> hearth() {
        return DirectorHooks.hearth(player);
    }

    /** Whether the player is inside the area around their hearth. */
    public boolean atHome() {
        return DirectorHooks.isInHearth(player);
    }

    /** Whether no other (non-spectator) player is within {@code radius}. */
    public boolean aloneWithin(double radius) {
        for (ServerPlayer other : level.players()) {
            // The radius is compared squared: a radius of 16 checks 256. Only players in this
            // level are considered.
            if (other != player && !other.isSpectator() && other.distanceToSqr(player) <= radius * radius) {
                return false;
            }
        }
        return true;
    }

    /** Whether the ledger has the {@code CONFIRMATION_DONE} flag. */
    public boolean confirmationDone() {
        return ledger.hasFlag("CONFIRMATION_DONE");
    }

    /**
     * Whether home tampering has started for this player. Always true in HOLDOVER or from progress
     * 0.46; never before REHEARSAL. Otherwise true when KEEPER is the dominant archetype, or when
     * "went home" makes up the majority of the player's recorded reactions.
     */
    public boolean homeTamperingStarted() {
        // This check runs first, so HOLDOVER or late progress overrides the REHEARSAL gate below.
        if (phase == DescentPhase.HOLDOVER || progress() >= HOME_TAMPERING_PROGRESS) {
            return true;
        }
        if (phase.id() < DescentPhase.REHEARSAL.id()) {
            return false;
        }
        // (1) KEEPER is the dominant archetype
        if (director.dominantArchetype().filter(a -> a == Archetype.KEEPER).isPresent()) {
            return true;
        }
        // (2) the majority of reactions are "went home"
        int total = 0;
        for (Ledger.Reaction r : Ledger.Reaction.values()) {
            total += ledger.reactions().total(r);
        }
        // This needs a strict majority: 3 of 5 passes and 2 of 4 fails. With no reactions recorded
        // it is false.
        return total > 0 && ledger.reactions().total(Ledger.Reaction.WENT_HOME) * 2 > total;
    }

    // ── perceive cues ────────────────────────────────────────────────────────────────────────────
    /** Queue a cue to this player via {@link CueSender#queue}. */
    public int cue(Cue cue) {
        return CueSender.queue(player, cue);
    }

    /** Queue a shared cue via {@link CueSender#queueShared}. */
    public int cueShared(Cue cue) {
        return CueSender.queueShared(player, cue);
    }

    /** Whether no player can see {@code point}; always true when {@code forced}. */
    public boolean unobserved(Vec3 point) {
        // The forced flag short-circuits before any sightline test.
        return forced || Sightlines.isUnobserved(level, point);
    }

    public boolean unobserved(BlockPos pos) {
        return unobserved(Vec3.atCenterOf(pos));
    }

    // ── placement safety ─────────────────────────────────────────────────────────────────────────

    public static final long HOUR = 72000L; // 1 h of active play

    /** Ghost-light ward radius. */
    public static final double GHOST_LIGHT_RADIUS = 12.0;

    /** The progress from which home tampering is always on. */
    public static final double HOME_TAMPERING_PROGRESS = 0.46;

    /**
     * The map is static and keyed by UUID, so every context for a player shares one hourly budget.
     */
    private static final Map<UUID, ArrayDeque<Long>> REAL_EDITS = new HashMap<>();

    /**
     * Whether a REAL block edit is allowed at {@code pos} <em>right now</em>: tampering is enabled,
     * the chunk is loaded and the per-hour edit budget isn't spent; unless {@code forced}, no
     * ghost-light ward may cover {@code pos} and no player may see it. A forced edit bypasses the ward
     * and sight checks, never the budget.
     */
    public boolean mayEditReal(BlockPos pos) {
        // The budget check also sheds expired stamps as a side effect.
        if (!ServerConfig.tamperingEnabled() || !level.isLoaded(pos) || realEditsLeft() <= 0) {
            return false;
        }
        // A forced edit skips the ward and sight checks but has already passed the budget check.
        return forced || (!ghostLightProtects(pos) && Sightlines.isUnobserved(level, pos));
    }

    /** Whether a ghost-light ward lies within {@link #GHOST_LIGHT_RADIUS} of {@code pos}. */
    public boolean ghostLightProtects(BlockPos pos) {
        // wards only hold from SOMETHING_FEELS_OFF through REHEARSAL
        int ph = phase.id();
        // The phase window is inclusive at both ends, compared by phase id.
        return ph >= DescentPhase.SOMETHING_FEELS_OFF.id()
                && ph <= DescentPhase.REHEARSAL.id()
                && GhostLightIndex.get(level).anyWithin(pos, GHOST_LIGHT_RADIUS);
    }

    /** Real edits still allowed this hour under the config budget. */
    public int realEditsLeft() {
        ArrayDeque<Long> edits = REAL_EDITS.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // shed edits older than an hour — and any stamp from the future (activeTicks went backwards),
        // which would otherwise keep this player's budget closed
        while (!edits.isEmpty() && (now - edits.peekFirst() >= HOUR || edits.peekFirst() > now)) {
            edits.pollFirst();
        }
        // This never goes negative, even if the configured budget drops below the number of recent
        // edits.
        return Math.max(0, ServerConfig.tamperingMaxRealEditsPerHour() - edits.size());
    }

    /** Spend a real edit from the hour budget. @return {@code false} once the budget is spent. */
    public boolean tryRealEdit() {
        if (realEditsLeft() <= 0) {
            return false;
        }
        // realEditsLeft has just created the deque, so get is non-null. Several edits from one
        // context share the same stamp.
        REAL_EDITS.get(player.getUUID()).addLast(now);
        return true;
    }

    /** The server's tamper log. */
    public TamperLog tamperLog() {
        return TamperLog.get(player.server);
    }

    /** Log a real edit at {@code pos} to the tamper log and report it to {@link CueSender#witnessReal}. */
    public void logReal(TamperLog.Kind kind, BlockPos pos, String detail) {
        tamperLog().log(player.getUUID(), kind, level.dimension(), pos, detail);
        CueSender.witnessReal(level, pos);
    }

    // ── state gating ─────────────────────────────────────────────────────────────────────────────
    /** Whether the player is shielded. */
    public boolean shielded() {
        return ShieldManager.isShielded(player);
    }

    /**
     * Whether the player is in a calm, safe state to receive a scare ({@code forced} bypasses it):
     * no container open, out of combat, above half health, on the ground, and not in lava or water,
     * gliding, riding or sleeping.
     */
    public boolean safeState() {
        if (forced) {
            return true;
        }
        // The open-menu test only passes when no container screen replaces the player's own
        // inventory.
        return player.containerMenu == player.inventoryMenu
                && StageManager.ticksSinceCombat(player) >= 200 // ~10 s out of combat
                && player.getHealth() > player.getMaxHealth() * 0.5f
                && player.onGround()
                && !player.isInLava()
                && !player.isInWater()
                && !player.isFallFlying()
                && !player.isPassenger()
                && !player.isSleeping();
    }
}
