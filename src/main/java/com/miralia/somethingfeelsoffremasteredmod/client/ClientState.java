package com.miralia.somethingfeelsoffremasteredmod.client;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.LedgerEchoPayload;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;

/**
 * The client's mirror of the player's own descent record: their phase, the understudy stage and
 * tension band, the phase flags, the hearth, and the ledger echo (own chat, vocabulary, pet names,
 * deaths, most-placed block and favorite tool). Both sync payloads land here —
 * {@link DescentSyncPayload} and {@link LedgerEchoPayload}.
 *
 * <p>A pure store with a {@link #reset()} for logout/new-session; no client-tick logic.</p>
 */
public final class ClientState {
    private ClientState() {}

    /**
     * While false, every field below holds its reset default rather than a server value.
     */
    private static boolean synced;
    private static DescentPhase phase = DescentPhase.HOUSE_LIGHTS;
    private static float progress;
    private static UnderstudyStage understudyStage = UnderstudyStage.NONE;
    private static int tensionBand;
    private static int flags;
    private static Optional<GlobalPos> hearth = Optional.empty();
    private static long descentId;

    // ---- ledger echo mirror ---------------------------------------------------------------------
    private static LedgerEchoPayload echo; // null until the first LedgerEchoPayload
    private static long lastPhaseChangeMillis;
    private static DescentPhase previousPhase = DescentPhase.HOUSE_LIGHTS;

    static boolean apply(DescentSyncPayload payload) {
        DescentPhase next = DescentPhase.byId(payload.phase());
        // The first sync after a reset always counts as a change, even if it carries the default
        // phase. previousPhase then becomes HOUSE_LIGHTS.
        boolean changed = !synced || next != phase;
        if (changed) {
            previousPhase = phase;
            lastPhaseChangeMillis = Util.getMillis();
        }
        synced = true;
        phase = next;
        progress = payload.progress();
        understudyStage = UnderstudyStage.byOrdinal(payload.understudyStage());
        tensionBand = payload.tensionBand();
        flags = payload.flags();
        // A descent sync overwrites the hearth outright, including clearing it when the payload
        // has none.
        hearth = payload.hearth();
        descentId = payload.descentId();
        return changed;
    }

    /** Stores the latest echo; an echo carrying a hearth also refreshes the local hearth mirror. */
    static void apply(LedgerEchoPayload payload) {
        // The whole echo is replaced; every echo accessor below reads from this one object.
        echo = payload;
        // An echo without a hearth leaves the current one in place, so only a descent sync can
        // clear the hearth.
        if (payload.hearth().isPresent()) {
            hearth = payload.hearth();
        }
    }

    /** Full reset of all per-descent client state. */
    public static void reset() {
        // These values must match the field initialisers, so a reset client looks exactly like a
        // freshly loaded one.
        synced = false;
        phase = DescentPhase.HOUSE_LIGHTS;
        previousPhase = DescentPhase.HOUSE_LIGHTS;
        progress = 0f;
        understudyStage = UnderstudyStage.NONE;
        tensionBand = 0;
        flags = 0;
        hearth = Optional.empty();
        descentId = 0L;
        echo = null;
        lastPhaseChangeMillis = 0L;
    }

    /** False until this client has received at least one DescentSyncPayload this session. */
    public static boolean synced() {
        return synced;
    }

    public static DescentPhase phase() {
        return phase;
    }

    public static int phaseId() {
        return phase.id();
    }

    /** The phase before the most recent change. */
    public static DescentPhase previousPhase() {
        return previousPhase;
    }

    /**
     * {@link Util#getMillis()} of the most recent phase transition this client observed — 0 if
     * none yet this session.
     */
    public static long lastPhaseChangeMillis() {
        return lastPhaseChangeMillis;
    }

    /** The synced progress value as last received. */
    public static float progress() {
        return progress;
    }

    public static UnderstudyStage understudyStage() {
        return understudyStage;
    }

    public static int tensionBand() {
        return tensionBand;
    }

    public static int flags() {
        return flags;
    }

    /**
     * True if any bit of the mask is set, so a multi-bit mask means "any of these".
     */
    public static boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public static boolean falseDawn() {
        // Bit 1 is the same bit the debug overlay labels false_dawn.
        return has(DescentSyncPayload.FLAG_FALSE_DAWN);
    }

    public static boolean reversal() {
        // Bit 32 is the same bit the debug overlay labels reversal.
        return has(DescentSyncPayload.FLAG_REVERSAL);
    }

    /** The descent's hearth position, if one is set. */
    public static Optional<GlobalPos> hearth() {
        return hearth;
    }

    /** Id of the descent this mirror belongs to. */
    public static long descentId() {
        return descentId;
    }

    // ---- ledger echo accessors (client mirror) ------------------------------------------------

    /** The latest echo, or empty before any {@link LedgerEchoPayload} has arrived. */
    public static Optional<LedgerEchoPayload> echo() {
        return Optional.ofNullable(echo);
    }

    /** The player's own chat from the echo — empty until the echo arrives. */
    public static List<String> ownChat() {
        return echo == null ? List.of() : echo.ownChat();
    }

    /** The vocabulary from the echo — empty until the echo arrives. */
    public static List<String> vocabulary() {
        return echo == null ? List.of() : echo.vocabulary();
    }

    /** The pet names from the echo — empty until the echo arrives. */
    public static List<String> petNames() {
        return echo == null ? List.of() : echo.petNames();
    }

    /** The block they placed most — or empty (no echo yet, or nothing placed). */
    public static Optional<ResourceLocation> mostPlacedBlock() {
        // The NONE sentinel is mapped to empty, so callers never see it.
        return echo == null || echo.mostPlacedBlock().equals(LedgerEchoPayload.NONE)
                ? Optional.empty() : Optional.of(echo.mostPlacedBlock());
    }

    /** The tool they used most — or empty (no echo yet, or nothing used). */
    public static Optional<ResourceLocation> favoriteTool() {
        return echo == null || echo.favoriteTool().equals(LedgerEchoPayload.NONE)
                ? Optional.empty() : Optional.of(echo.favoriteTool());
    }

    public static int deaths() {
        // Before any echo this returns 0, which cannot be told apart from a player with no deaths.
        return echo == null ? 0 : echo.deaths();
    }

    public static Map<String, Integer> deathCauses() {
        return echo == null ? Map.of() : echo.deathCauses();
    }

    public static List<GlobalPos> deathPlaces() {
        return echo == null ? List.of() : echo.deathPlaces();
    }
}
