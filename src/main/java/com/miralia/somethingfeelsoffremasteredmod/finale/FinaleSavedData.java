/*
 * Keeps each player's finale session in world saved data, stored once per server on the
 * overworld's data storage under NAME and reached through get. Callers fetch or create a mutable
 * Session with sessionFor or session, change it through its setters, and must mark this object
 * dirty themselves, because only the methods on FinaleSavedData call setDirty. Session fields fall
 * into three groups (sequence, lead-up, extra), and each group has its own map codec.
 * SESSION_CODEC merges the three groups into one flat compound, and decoding rebuilds a Session
 * through the full constructor and then applyExtra. The saved data also holds nextStageSlot, a
 * counter that no reset method touches. save and load turn the session map into a list of player
 * and session entries and back.
 */
package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Finale ledger: per-player sessions.
 */
public final class FinaleSavedData extends SavedData {

    /**
     * Written under the "version" tag on every save.
     */
    public static final int VERSION = 1;
    /**
     * Storage key that get passes to computeIfAbsent.
     */
    public static final String NAME = "miralia_finale";

    /** Size limits for the session state. */
    public static final int MAX_LAST_LOOKS = 6;
    /**
     * Enforced by countUnscripted: the third act of the same kind is refused.
     */
    public static final int MAX_PER_UNSCRIPTED_KIND = 2;
    /**
     * Starting value for houseLightsStep, restored by begin and resetTrial. Five calls to
     * dimHouseLights bring it to zero.
     */
    public static final int HOUSE_LIGHT_STEPS = 5;
    /**
     * Cap enforced by addPendingPage, which drops the oldest page when the list is full.
     */
    public static final int MAX_PENDING_PAGES = 16;
    /**
     * Cap enforced by setResidentRoute, which keeps only the first eight positions.
     */
    public static final int MAX_RESIDENT_ROUTE = 8;

    /** Result of the trial. */
    public enum TrialResult {
        /**
         * Value before any trial is decided; begin and resetTrial return to it.
         */
        NONE,
        ON_BOOK,
        OFF_BOOK
    }

    /** How the finale ended. */
    public enum Outcome {
        /**
         * NONE means unfinished: finished() is true for every other value.
         */
        NONE,
        HOLDOVER,
        ENCORE,
        STRUCK
    }

    /** One last-look record: position, kind, and whether it was placed and visited. */
    public record LastLook(GlobalPos pos, String kind, boolean placed, boolean visited) {}

    /** A pending page: a key plus its arguments. */
    public record Page(String key, List<String> args) {
        /**
         * Copies args into an unmodifiable list, so later edits to the caller's list never reach a
         * stored page. List.copyOf throws on a null list or a null element.
         */
        public Page {
            args = List.copyOf(args);
        }
    }

    /**
     * Mutable state for one player. Its fields follow the three codec groups, and none of its
     * setters marks the owning saved data dirty.
     */
    public static final class Session {

        // ---- Sequence ----
        private Optional<FinaleStep> step = Optional.empty();
        /**
         * Game tick at which the current step was set. Only setStep and begin update it.
         */
        private long stepStartTick;
        /**
         * Set only by begin, to the same tick as stepStartTick.
         */
        private long startedGameTime;
        private boolean dryRun;
        private StrikeMode strikeMode = StrikeMode.NONE;
        private boolean deletionAllowed;
        private TrialResult trialResult = TrialResult.NONE;
        private int unscriptedActs;
        private final Map<String, Integer> unscriptedKinds;
        private int houseLightsStep = HOUSE_LIGHT_STEPS;
        /**
         * Never null: setStrike maps null to "".
         */
        private String levelId = "";

        // ---- Lead-up ----
        private int postponedNights;
        /**
         * -1 means no postponement yet. postpone compares the day against it, so a first call on
         * any day other than -1 counts.
         */
        private long lastPostponedDay = -1L;
        private boolean declined;
        private Outcome outcome = Outcome.NONE;
        private boolean forcedHoldover;
        private Optional<GlobalPos> propBed = Optional.empty();
        private Optional<GlobalPos> finaleGhostLight = Optional.empty();
        /**
         * Held at no more than MAX_LAST_LOOKS entries by putLastLook.
         */
        private final List<LastLook> lastLooks;
        private long lastLooksDay = -1L;
        /**
         * -1 marks the value as unset, which is also the codec default.
         */
        private long progressCompleteActiveTicks = -1L;

        // ---- Extra: stage, gallery, warning wait, reminders ----
        private int stageSlot = -1;
        private boolean galleryBuilt;
        private boolean skipWarningWait;
        private int closingDusks;
        private long lastHomeDay = -1L;
        private long closingSeenDay = -1L;
        private long warningSeenDay = -1L;
        private long lastReminderDay = -1L;
        private Optional<GlobalPos> stageAnchor = Optional.empty();

        // ---- Extra: resident bed, route and pending pages ----
        private Optional<GlobalPos> residentBed = Optional.empty();
        /**
         * Final and edited in place, so the getter returns the live list.
         */
        private final List<GlobalPos> residentRoute = new ArrayList<>();
        private final List<Page> pendingPages = new ArrayList<>();

        /** Fresh session with default values. */
        public Session() {
            // Gives every constructor field the same fallback that the codecs use for a missing
            // scalar or optional field. The extra fields are not constructor parameters and keep
            // their initializers.
            this(
                    Optional.empty(), 0L, 0L, false, StrikeMode.NONE, false,
                    TrialResult.NONE, 0, new LinkedHashMap<>(), HOUSE_LIGHT_STEPS, "",
                    0, -1L, false, Outcome.NONE, false,
                    Optional.empty(), Optional.empty(), new ArrayList<>(), -1L, -1L
            );
        }

        /**
         * Full constructor used when decoding. It covers only the sequence and lead-up fields;
         * applyExtra fills the extra group afterwards.
         */
        Session(
                Optional<FinaleStep> step,
                long stepStartTick,
                long startedGameTime,
                boolean dryRun,
                StrikeMode strikeMode,
                boolean deletionAllowed,
                TrialResult trialResult,
                int unscriptedActs,
                Map<String, Integer> unscriptedKinds,
                int houseLightsStep,
                String levelId,
                int postponedNights,
                long lastPostponedDay,
                boolean declined,
                Outcome outcome,
                boolean forcedHoldover,
                Optional<GlobalPos> propBed,
                Optional<GlobalPos> finaleGhostLight,
                List<LastLook> lastLooks,
                long lastLooksDay,
                long progressCompleteActiveTicks
        ) {
            this.step = step;
            this.stepStartTick = stepStartTick;
            this.startedGameTime = startedGameTime;
            this.dryRun = dryRun;
            this.strikeMode = strikeMode;
            this.deletionAllowed = deletionAllowed;
            this.trialResult = trialResult;
            this.unscriptedActs = unscriptedActs;
            // Copies into a fresh LinkedHashMap, so countUnscripted can write to it even when the
            // decoded map is immutable.
            this.unscriptedKinds = new LinkedHashMap<>(unscriptedKinds);
            this.houseLightsStep = houseLightsStep;
            this.levelId = levelId;
            this.postponedNights = postponedNights;
            this.lastPostponedDay = lastPostponedDay;
            this.declined = declined;
            this.outcome = outcome;
            this.forcedHoldover = forcedHoldover;
            this.propBed = propBed;
            this.finaleGhostLight = finaleGhostLight;
            // The result must be mutable, because putLastLook sets and adds entries in this final
            // list in place.
            this.lastLooks = LedgerCodecs.mutableTail(lastLooks, MAX_LAST_LOOKS);
            this.lastLooksDay = lastLooksDay;
            this.progressCompleteActiveTicks = progressCompleteActiveTicks;
        }

        // ---- Sequence ----
        public Optional<FinaleStep> step() {
            return step;
        }

        /** True while a step is set and it is neither HOLDOVER nor THE_STRIKE. */
        public boolean running() {
            // For example, CURTAIN_UP gives true, while an empty step, HOLDOVER or THE_STRIKE
            // gives false. resetForNewDescent keeps only sessions for which this is true.
            return step.isPresent()
                    && step.get() != FinaleStep.HOLDOVER
                    && step.get() != FinaleStep.THE_STRIKE;
        }

        public void setStep(@Nullable FinaleStep step, long now) {
            // A null step empties the Optional, so running() becomes false; the tick is stamped
            // either way.
            this.step = Optional.ofNullable(step);
            stepStartTick = now;
        }

        public long stepStartTick() {
            return stepStartTick;
        }

        public long startedGameTime() {
            return startedGameTime;
        }

        public void begin(long now, boolean dryRun) {
            // Restarts at CURTAIN_UP and stamps both ticks with now. It clears the sequence
            // fields, outcome and the stage-related extras. Postponements, declined,
            // forcedHoldover, beds, last looks, day markers, route and pending pages are kept.
            // Resetting outcome makes finished() false again.
            step = Optional.of(FinaleStep.CURTAIN_UP);
            stepStartTick = now;
            startedGameTime = now;
            this.dryRun = dryRun;
            strikeMode = StrikeMode.NONE;
            deletionAllowed = false;
            trialResult = TrialResult.NONE;
            unscriptedActs = 0;
            unscriptedKinds.clear();
            houseLightsStep = HOUSE_LIGHT_STEPS;
            levelId = "";
            outcome = Outcome.NONE;
            stageSlot = -1;
            galleryBuilt = false;
            skipWarningWait = false;
            stageAnchor = Optional.empty();
        }

        public boolean dryRun() {
            return dryRun;
        }

        public void resetTrial() {
            // Clears only the trial counters and the lights. Step, strike mode and levelId stay as
            // they are.
            trialResult = TrialResult.NONE;
            unscriptedActs = 0;
            unscriptedKinds.clear();
            houseLightsStep = HOUSE_LIGHT_STEPS;
        }

        public StrikeMode strikeMode() {
            return strikeMode;
        }

        public boolean deletionAllowed() {
            return deletionAllowed;
        }

        public void setStrike(StrikeMode mode, boolean deletionAllowed, String levelId) {
            this.strikeMode = mode;
            this.deletionAllowed = deletionAllowed;
            this.levelId = levelId == null ? "" : levelId;
        }

        public TrialResult trialResult() {
            return trialResult;
        }

        public void setTrialResult(TrialResult result) {
            this.trialResult = result;
        }

        public int unscriptedActs() {
            return unscriptedActs;
        }

        /** Counts an unscripted act if its kind budget remains; returns whether it was accepted. */
        public boolean countUnscripted(String kind) {
            // Example: for kind "x", the first call raises the count from 0 to 1 and the second
            // from 1 to 2. The third finds n = 2 ≥ 2 and returns false, leaving both counters
            // unchanged.
            int n = unscriptedKinds.getOrDefault(kind, 0);
            if (n >= MAX_PER_UNSCRIPTED_KIND) {
                return false;
            }
            unscriptedKinds.put(kind, n + 1);
            unscriptedActs += 1;
            return true;
        }

        /**
         * Live map: writing to it directly skips the per-kind cap.
         */
        public Map<String, Integer> unscriptedKinds() {
            return unscriptedKinds;
        }

        public int houseLightsStep() {
            return houseLightsStep;
        }

        /** Dims the house lights one step, not below zero; returns the new step. */
        public int dimHouseLights() {
            // 5 becomes 4, and so on down to 0; further calls stay at 0.
            houseLightsStep = Math.max(0, houseLightsStep - 1);
            return houseLightsStep;
        }

        public String levelId() {
            return levelId;
        }

        // ---- Lead-up ----
        public int postponedNights() {
            return postponedNights;
        }

        public long lastPostponedDay() {
            return lastPostponedDay;
        }

        /** Counts a postponement, at most one per day index. */
        public int postpone(long dayIndex) {
            // Same-day calls are no-ops: postpone(7) twice gives 1 then 1, and postpone(8) then
            // gives 2. Days need not be consecutive to count.
            if (dayIndex != lastPostponedDay) {
                lastPostponedDay = dayIndex;
                postponedNights += 1;
            }
            return postponedNights;
        }

        public boolean declined() {
            return declined;
        }

        public void setDeclined(boolean declined) {
            this.declined = declined;
        }

        public Outcome outcome() {
            return outcome;
        }

        public void setOutcome(Outcome outcome) {
            this.outcome = outcome;
        }

        /**
         * Depends only on outcome, not on step.
         */
        public boolean finished() {
            return outcome != Outcome.NONE;
        }

        public boolean forcedHoldover() {
            return forcedHoldover;
        }

        public void setForcedHoldover(boolean forcedHoldover) {
            this.forcedHoldover = forcedHoldover;
        }

        public Optional<GlobalPos> propBed() {
            return propBed;
        }

        public void setPropBed(@Nullable GlobalPos pos) {
            this.propBed = Optional.ofNullable(pos);
        }

        public Optional<GlobalPos> finaleGhostLight() {
            return finaleGhostLight;
        }

        public void setFinaleGhostLight(@Nullable GlobalPos pos) {
            this.finaleGhostLight = Optional.ofNullable(pos);
        }

        public List<LastLook> lastLooks() {
            return lastLooks;
        }

        /** Adds or updates a last-look by position, within the budget. */
        public void putLastLook(LastLook look) {
            // Matches by position only. An existing entry is replaced at its index even when the
            // list is full.
            for (int j = 0; j < lastLooks.size(); j++) {
                if (lastLooks.get(j).pos().equals(look.pos())) {
                    lastLooks.set(j, look);
                    return;
                }
            }
            // A new position arriving when six entries exist is dropped; no older entry is
            // evicted.
            if (lastLooks.size() < MAX_LAST_LOOKS) {
                lastLooks.add(look);
            }
        }

        public long lastLooksDay() {
            return lastLooksDay;
        }

        public void setLastLooksDay(long day) {
            this.lastLooksDay = day;
        }

        public long progressCompleteActiveTicks() {
            return progressCompleteActiveTicks;
        }

        public void setProgressCompleteActiveTicks(long ticks) {
            this.progressCompleteActiveTicks = ticks;
        }

        // ---- Extra ----
        public int stageSlot() {
            return stageSlot;
        }

        public void setStageSlot(int slot) {
            this.stageSlot = slot;
        }

        public boolean galleryBuilt() {
            return galleryBuilt;
        }

        public void setGalleryBuilt(boolean built) {
            this.galleryBuilt = built;
        }

        public boolean skipWarningWait() {
            return skipWarningWait;
        }

        public void setSkipWarningWait(boolean skip) {
            this.skipWarningWait = skip;
        }

        public int closingDusks() {
            return closingDusks;
        }

        public int countClosingDusk() {
            // Pre-increment: the first call returns 1.
            return ++closingDusks;
        }

        public long lastHomeDay() {
            return lastHomeDay;
        }

        public void setLastHomeDay(long day) {
            this.lastHomeDay = day;
        }

        public long closingSeenDay() {
            return closingSeenDay;
        }

        public void setClosingSeenDay(long day) {
            this.closingSeenDay = day;
        }

        public long warningSeenDay() {
            return warningSeenDay;
        }

        public void setWarningSeenDay(long day) {
            this.warningSeenDay = day;
        }

        public long lastReminderDay() {
            return lastReminderDay;
        }

        public void setLastReminderDay(long day) {
            this.lastReminderDay = day;
        }

        public Optional<GlobalPos> stageAnchor() {
            return stageAnchor;
        }

        public void setStageAnchor(@Nullable GlobalPos pos) {
            this.stageAnchor = Optional.ofNullable(pos);
        }

        public Optional<GlobalPos> residentBed() {
            return residentBed;
        }

        public void setResidentBed(@Nullable GlobalPos pos) {
            this.residentBed = Optional.ofNullable(pos);
        }

        public List<GlobalPos> residentRoute() {
            return residentRoute;
        }

        public void setResidentRoute(List<GlobalPos> route) {
            // Example: a route of ten keeps indices 0 to 7. The copy is taken before clear, so
            // passing this session's own residentRoute() still works; otherwise clear would empty
            // the source too.
            List<GlobalPos> copy = new ArrayList<>(route.size() > MAX_RESIDENT_ROUTE
                    ? route.subList(0, MAX_RESIDENT_ROUTE) : route);
            residentRoute.clear();
            residentRoute.addAll(copy);
        }

        public List<Page> pendingPages() {
            return pendingPages;
        }

        /** Appends a page; once the cap is reached the oldest page is dropped. */
        public void addPendingPage(Page page) {
            // With 16 pages, adding a 17th removes index 0 and then appends, so the size stays 16.
            if (pendingPages.size() >= MAX_PENDING_PAGES) {
                pendingPages.remove(0);
            }
            pendingPages.add(page);
        }

        void applyExtra(Extra e) {
            // Overwrites every extra field. Route and pages go through their capped setters, so
            // oversized decoded lists are trimmed. For example, 20 decoded pages leave pages 5 to
            // 20, the newest 16.
            stageSlot = e.stageSlot();
            galleryBuilt = e.galleryBuilt();
            skipWarningWait = e.skipWarningWait();
            closingDusks = e.closingDusks();
            lastHomeDay = e.lastHomeDay();
            closingSeenDay = e.closingSeenDay();
            warningSeenDay = e.warningSeenDay();
            lastReminderDay = e.lastReminderDay();
            stageAnchor = e.stageAnchor();
            residentBed = e.residentBed();
            setResidentRoute(e.residentRoute());
            pendingPages.clear();
            e.pendingPages().forEach(this::addPendingPage);
        }

        /**
         * Copies both lists with List.copyOf, so the encoder works on a fixed snapshot rather than
         * the live lists.
         */
        Extra extra() {
            return new Extra(stageSlot, galleryBuilt, skipWarningWait, closingDusks, lastHomeDay,
                    closingSeenDay, warningSeenDay, lastReminderDay, stageAnchor, residentBed,
                    List.copyOf(residentRoute),
                    List.copyOf(pendingPages));
        }
    }

    // ---- codecs ----

    private record Sequence(
            Optional<FinaleStep> step,
            long stepStartTick,
            long startedGameTime,
            boolean dryRun,
            StrikeMode strikeMode,
            boolean deletionAllowed,
            TrialResult trialResult,
            int unscriptedActs,
            Map<String, Integer> unscriptedKinds,
            int houseLightsStep,
            String levelId
    ) {
    }

    /**
     * Sequence group. lenientOptionalFieldOf gives the stated default when a field is missing or
     * fails to parse. "step" has no default, so a missing step decodes as an empty Optional.
     */
    private static final MapCodec<Sequence> SEQUENCE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LedgerCodecs.lenientEnum(FinaleStep.class, FinaleStep.CURTAIN_UP)
                    .lenientOptionalFieldOf("step").forGetter(Sequence::step),
            Codec.LONG.lenientOptionalFieldOf("step_start_tick", 0L).forGetter(Sequence::stepStartTick),
            Codec.LONG.lenientOptionalFieldOf("started_game_time", 0L).forGetter(Sequence::startedGameTime),
            Codec.BOOL.lenientOptionalFieldOf("dry_run", false).forGetter(Sequence::dryRun),
            LedgerCodecs.lenientEnum(StrikeMode.class, StrikeMode.NONE)
                    .lenientOptionalFieldOf("strike_mode", StrikeMode.NONE).forGetter(Sequence::strikeMode),
            Codec.BOOL.lenientOptionalFieldOf("deletion_allowed", false).forGetter(Sequence::deletionAllowed),
            LedgerCodecs.lenientEnum(TrialResult.class, TrialResult.NONE)
                    .lenientOptionalFieldOf("trial_result", TrialResult.NONE).forGetter(Sequence::trialResult),
            Codec.INT.lenientOptionalFieldOf("unscripted_acts", 0).forGetter(Sequence::unscriptedActs),
            LedgerCodecs.mapField("unscripted_kinds", Codec.STRING, Codec.INT)
                    .forGetter(Sequence::unscriptedKinds),
            Codec.INT.lenientOptionalFieldOf("house_lights_step", HOUSE_LIGHT_STEPS)
                    .forGetter(Sequence::houseLightsStep),
            Codec.STRING.lenientOptionalFieldOf("level_id", "").forGetter(Sequence::levelId)
    ).apply(i, Sequence::new));

    /**
     * Carrier for the lead-up group of SESSION_CODEC.
     */
    private record LeadUp(
            int postponedNights,
            long lastPostponedDay,
            boolean declined,
            Outcome outcome,
            boolean forcedHoldover,
            Optional<GlobalPos> propBed,
            Optional<GlobalPos> finaleGhostLight,
            List<LastLook> lastLooks,
            long lastLooksDay,
            long progressCompleteActiveTicks
    ) {
    }

    /**
     * pos uses fieldOf and is required, so an entry without a valid pos fails to decode; the other
     * fields fall back to defaults.
     */
    private static final Codec<LastLook> LAST_LOOK_CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(LastLook::pos),
            Codec.STRING.lenientOptionalFieldOf("kind", "").forGetter(LastLook::kind),
            Codec.BOOL.lenientOptionalFieldOf("placed", false).forGetter(LastLook::placed),
            Codec.BOOL.lenientOptionalFieldOf("visited", false).forGetter(LastLook::visited)
    ).apply(i, LastLook::new));

    /**
     * Lead-up group. Its defaults match the fallbacks the no-arg Session constructor passes.
     */
    private static final MapCodec<LeadUp> LEAD_UP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.lenientOptionalFieldOf("postponed_nights", 0).forGetter(LeadUp::postponedNights),
            Codec.LONG.lenientOptionalFieldOf("last_postponed_day", -1L).forGetter(LeadUp::lastPostponedDay),
            Codec.BOOL.lenientOptionalFieldOf("declined", false).forGetter(LeadUp::declined),
            LedgerCodecs.lenientEnum(Outcome.class, Outcome.NONE)
                    .lenientOptionalFieldOf("outcome", Outcome.NONE).forGetter(LeadUp::outcome),
            Codec.BOOL.lenientOptionalFieldOf("forced_holdover", false).forGetter(LeadUp::forcedHoldover),
            GlobalPos.CODEC.lenientOptionalFieldOf("prop_bed").forGetter(LeadUp::propBed),
            GlobalPos.CODEC.lenientOptionalFieldOf("finale_ghost_light").forGetter(LeadUp::finaleGhostLight),
            LedgerCodecs.listField("last_looks", LAST_LOOK_CODEC).forGetter(LeadUp::lastLooks),
            Codec.LONG.lenientOptionalFieldOf("last_looks_day", -1L).forGetter(LeadUp::lastLooksDay),
            Codec.LONG.lenientOptionalFieldOf("progress_complete_active_ticks", -1L).forGetter(LeadUp::progressCompleteActiveTicks)
    ).apply(i, LeadUp::new));

    /**
     * Carrier for the extra group, built by Session.extra and consumed by applyExtra.
     */
    private record Extra(
            int stageSlot,
            boolean galleryBuilt,
            boolean skipWarningWait,
            int closingDusks,
            long lastHomeDay,
            long closingSeenDay,
            long warningSeenDay,
            long lastReminderDay,
            Optional<GlobalPos> stageAnchor,
            Optional<GlobalPos> residentBed,
            List<GlobalPos> residentRoute,
            List<Page> pendingPages
    ) {
    }

    /**
     * key is required; a missing args field decodes as an empty list.
     */
    private static final Codec<Page> PAGE_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("key").forGetter(Page::key),
            LedgerCodecs.lenientList(Codec.STRING).lenientOptionalFieldOf("args", List.<String>of())
                    .forGetter(Page::args)
    ).apply(i, Page::new));

    /**
     * Extra group. Its defaults match the Session field initializers, such as -1 for stage_slot
     * and the day markers.
     */
    private static final MapCodec<Extra> EXTRA_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.lenientOptionalFieldOf("stage_slot", -1).forGetter(Extra::stageSlot),
            Codec.BOOL.lenientOptionalFieldOf("gallery_built", false).forGetter(Extra::galleryBuilt),
            Codec.BOOL.lenientOptionalFieldOf("skip_warning_wait", false).forGetter(Extra::skipWarningWait),
            Codec.INT.lenientOptionalFieldOf("closing_dusks", 0).forGetter(Extra::closingDusks),
            Codec.LONG.lenientOptionalFieldOf("last_home_day", -1L).forGetter(Extra::lastHomeDay),
            Codec.LONG.lenientOptionalFieldOf("closing_seen_day", -1L).forGetter(Extra::closingSeenDay),
            Codec.LONG.lenientOptionalFieldOf("warning_seen_day", -1L).forGetter(Extra::warningSeenDay),
            Codec.LONG.lenientOptionalFieldOf("last_reminder_day", -1L).forGetter(Extra::lastReminderDay),
            GlobalPos.CODEC.lenientOptionalFieldOf("stage_anchor").forGetter(Extra::stageAnchor),
            GlobalPos.CODEC.lenientOptionalFieldOf("resident_bed").forGetter(Extra::residentBed),
            LedgerCodecs.listField("resident_route", GlobalPos.CODEC).forGetter(Extra::residentRoute),
            LedgerCodecs.listField("pending_pages", PAGE_CODEC).forGetter(Extra::pendingPages)
    ).apply(i, Extra::new));

    /**
     * Session has 33 fields, more than one RecordCodecBuilder group accepts (at most 16). So three
     * map codecs write their keys side by side into one compound. The key names differ across
     * groups, so none overwrite each other. The getter lambdas read Session's private fields
     * directly.
     */
    private static final Codec<Session> SESSION_CODEC = RecordCodecBuilder.create(i -> i.group(
            SEQUENCE_CODEC.forGetter(s -> new Sequence(
                    s.step, s.stepStartTick, s.startedGameTime, s.dryRun, s.strikeMode,
                    s.deletionAllowed, s.trialResult, s.unscriptedActs, s.unscriptedKinds,
                    s.houseLightsStep, s.levelId
            )),
            LEAD_UP_CODEC.forGetter(s -> new LeadUp(
                    s.postponedNights, s.lastPostponedDay, s.declined, s.outcome, s.forcedHoldover,
                    s.propBed, s.finaleGhostLight, s.lastLooks, s.lastLooksDay,
                    s.progressCompleteActiveTicks
            )),
            EXTRA_CODEC.forGetter(Session::extra)
    ).apply(i, (sequence, leadUp, extra) -> {
        // The full constructor has no extra-group parameters, so applyExtra has to run before the
        // session is returned.
        Session session = new Session(
                sequence.step, sequence.stepStartTick, sequence.startedGameTime, sequence.dryRun,
                sequence.strikeMode, sequence.deletionAllowed, sequence.trialResult,
                sequence.unscriptedActs, sequence.unscriptedKinds, sequence.houseLightsStep,
                sequence.levelId, leadUp.postponedNights, leadUp.lastPostponedDay, leadUp.declined,
                leadUp.outcome, leadUp.forcedHoldover, leadUp.propBed, leadUp.finaleGhostLight,
                leadUp.lastLooks, leadUp.lastLooksDay, leadUp.progressCompleteActiveTicks
        );
        session.applyExtra(extra);
        return session;
    }));

    /**
     * Pairs a player with a session, so sessions can be encoded as a list instead of a UUID-keyed
     * map.
     */
    private record Entry(UUID player, Session session) {
    }

    private static final Codec<Entry> ENTRY_CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("player").forGetter(Entry::player),
            SESSION_CODEC.fieldOf("session").forGetter(Entry::session)
    ).apply(i, Entry::new));

    private static final Codec<List<Entry>> ENTRIES_CODEC = LedgerCodecs.lenientList(ENTRY_CODEC);

    /**
     * Insertion-ordered, so save writes sessions in the order they were added or loaded.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Increases on every allocation and is never lowered by reset, resetAll or resetForNewDescent,
     * so slot numbers are not handed out twice.
     */
    private int nextStageSlot;

    /** Allocates the next stage slot. */
    public int allocateStageSlot() {
        // Post-increment: the first call returns 0 and the next returns 1. setDirty makes the new
        // counter persist.
        int slot = nextStageSlot++;
        setDirty();
        return slot;
    }

    public static SavedData.Factory<FinaleSavedData> factory() {
        // New data comes from the no-arg constructor and stored data from load; no data-fix type
        // is given.
        return new SavedData.Factory<>(FinaleSavedData::new, FinaleSavedData::load, null);
    }

    public static FinaleSavedData get(MinecraftServer server) {
        // Always resolved on the overworld, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    public Optional<Session> session(UUID player) {
        // Read-only lookup: an absent player gives an empty Optional and nothing is created.
        return Optional.ofNullable(sessions.get(player));
    }

    /** Returns the mutable session, creating a fresh one if absent. */
    public Session sessionFor(UUID player) {
        // Marks dirty only when a session is created. Later edits through the returned Session
        // need their own setDirty.
        Session session = sessions.get(player);
        if (session == null) {
            session = new Session();
            sessions.put(player, session);
            setDirty();
        }
        return session;
    }

    public Map<UUID, Session> sessions() {
        return sessions;
    }

    public void reset(UUID player) {
        // Marks dirty only if a session was actually removed.
        if (sessions.remove(player) != null) {
            setDirty();
        }
    }

    public void resetAll() {
        sessions.clear();
        setDirty();
    }

    /**
     * Descent reset: drops every session that is not currently running.
     */
    public void resetForNewDescent() {
        // Keeps only sessions whose running() is true and marks dirty even when nothing was
        // removed.
        sessions.values().removeIf(s -> !s.running());
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registryLookup) {
        tag.putInt("version", VERSION);
        tag.putInt("next_stage_slot", nextStageSlot);
        List<Entry> snapshot = new ArrayList<>();
        // Each Entry wraps the live Session, which is encoded right away below.
        sessions.forEach((player, session) -> snapshot.add(new Entry(player, session)));
        // resultOrPartial logs any error and keeps a partial result if one exists. With no result
        // at all, "sessions" is left out and the next load starts with no sessions.
        ENTRIES_CODEC.encodeStart(NbtOps.INSTANCE, snapshot)
                .resultOrPartial(MiraLia.LOGGER::error)
                .ifPresent(t -> tag.put("sessions", t));
        return tag;
    }

    public static FinaleSavedData load(CompoundTag tag, HolderLookup.Provider registryLookup) {
        FinaleSavedData data = new FinaleSavedData();
        // getInt returns 0 for a missing tag, and Math.max turns a negative stored value into 0.
        data.nextStageSlot = Math.max(0, tag.getInt("next_stage_slot"));
        Tag list = tag.get("sessions");
        // A missing "sessions" tag leaves the map empty. If a player appears twice in the list,
        // the later entry overwrites the earlier one through put.
        if (list != null) {
            ENTRIES_CODEC.parse(NbtOps.INSTANCE, list).resultOrPartial(MiraLia.LOGGER::error)
                    .ifPresent(entries -> entries.forEach(e -> data.sessions.put(e.player(), e.session())));
        }
        return data;
    }
}
