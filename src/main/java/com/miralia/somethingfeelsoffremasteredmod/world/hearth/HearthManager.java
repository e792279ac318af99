package com.miralia.somethingfeelsoffremasteredmod.world.hearth;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.SleepTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Resolves each player's hearth.
 *
 * <p>The resolver is a pure query in {@link #compute}; the manager wraps it with a server-side 5 s cache,
 * per-player refresh, the front-door feed, and push invalidation from {@link #onSetSpawn}. Callers ask for the
 * player and read {@link HearthAnchor}.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>the explicit home override,</li>
 *   <li>the dominant bed among the ledger's recent counted sleeps, provided it still exists,</li>
 *   <li>a vanilla respawn bed,</li>
 *   <li>haunt-as-hearth: the centre of the player's most-sampled ledger night-cell, with a Y taken from a mark
 *       inside it when there is one, otherwise from the heightmap of a loaded column, otherwise a fallback,</li>
 *   <li>the world spawn as the floor.</li>
 * </ol>
 *
 * @see HearthAnchor
 * @see HearthDoor
 */
@EventBusSubscriber(modid = "miralia")
public final class HearthManager {

    /** Re-resolve every 5 s — never per tick. */
    public static final int REFRESH_TICKS = 100;
    /** How many of the recent sleeps must be in one bed before it outranks the vanilla spawn point. */
    public static final int BED_MIN_SLEEPS = 3;
    /** Samples a night-cell needs before it can be anyone's home rather than a place the weather went wrong. */
    public static final int HAUNT_MIN_SAMPLES = 12;

    /**
     * Static members only; never instantiated.
     */
    private HearthManager() {}

    /** Per-player cache entry. */
    private static final class Entry {
        /** The cached answer; {@code null} only before the first resolve. */
        HearthAnchor anchor;
        /** Server tick of the last resolve. */
        long computedTick;
        /** Set by the push hooks; cleared by the next resolve or sweep. */
        boolean dirty = true;
        /** The door found by the last scan; only trusted while {@link #scannedFor} is the current anchor. */
        @Nullable BlockPos scannedDoor;
        /**
         * The anchor position the stored scannedDoor was found for.
         */
        @Nullable GlobalPos scannedFor;

        /** The resolved front door. */
        @Nullable GlobalPos door;
        /** The anchor last seen by a sweep — used to detect moves. */
        @Nullable HearthAnchor echoed;
    }

    /**
     * Keyed by player UUID. Concurrent, because spawn checks iterate it while queries add to it.
     */
    private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();
    private static boolean bootstrapped;

    /**
     * Idempotent wiring of the director hooks, the periodic refresh and the counted-sleep invalidation.
     */
    public static void bootstrap() {
        // A repeat call returns before any hook or schedule is registered a second time.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;

        // The two questions DirectorHooks already knows how to ask, answered from here.
        DirectorHooks.setHearthLookup(player -> resolve(player).map(HearthAnchor::pos));
        // A missing hearth counts as not safe.
        DirectorHooks.setHearthSafeKind(player -> resolve(player).map(a -> a.kind().safeSignal()).orElse(false));

        // Re-resolve every 5 s, never per tick.
        ServerScheduler.perPlayer(REFRESH_TICKS, "hearth.refresh", HearthManager::refresh);

        // A counted sleep may change which bed dominates the ledger.
        SleepTracker.onCountedSleep((player, bed, hour) -> invalidate(player));
    }

    // ---- queries (cheap, callable from any phase) --------------------------------------------------------

    /**
     * The player's current hearth, resolved from the 5 s cache — or a fresh resolve if the entry is dirty, old or
     * (defensively) in the future.
     *
     * @param player a server player
     * @return the resolved anchor, or empty for a fake player
     */
    public static Optional<HearthAnchor> resolve(ServerPlayer player) {
        if (player instanceof FakePlayer) {
            return Optional.empty();
        }
        Entry entry = CACHE.computeIfAbsent(player.getUUID(), k -> new Entry());
        long now = player.server.getTickCount();
        // A changed explicit override must beat the 5 s cache. Comparing the overrides directly (not just their
        // presence) also covers `set` → `set`.
        if (entry.dirty || entry.anchor == null || now - entry.computedTick >= REFRESH_TICKS
                || now < entry.computedTick || overrideChanged(player, entry.anchor)) {
            entry.anchor = compute(player);
            entry.computedTick = now;
            entry.dirty = false;
        }
        // compute always returns an anchor, so this is present for every non-fake player.
        return Optional.ofNullable(entry.anchor);
    }

    /**
     * Whether the explicit home override has changed since {@code cached} was resolved. Compares the override
     * directly — never just its presence — so a re-set to a different anchor is caught too.
     *
     * @param player the player
     * @param cached the anchor currently in the cache, in whatever source it came from
     * @return {@code true} if the cache must be discarded and re-resolved
     */
    private static boolean overrideChanged(ServerPlayer player, HearthAnchor cached) {
        Optional<GlobalPos> override = player.getData(ModAttachments.LEDGER).home().hearthOverride();
        if (override.isPresent()) {
            // With an override present, recompute if the cached anchor did not come from an
            // override or points elsewhere.
            return !cached.override() || !cached.pos().equals(override.get());
        }
        // With no override, recompute only if the cached anchor came from one that has since been
        // cleared.
        return cached.override();
    }

    /** @return which source the player's hearth came from, if any. */
    public static Optional<HearthAnchor.Kind> kind(ServerPlayer player) {
        return resolve(player).map(HearthAnchor::kind);
    }

    /** @return the hearth, but only when it is a real bed. */
    public static Optional<HearthAnchor> bed(ServerPlayer player) {
        return resolve(player).filter(a -> a.kind().realBed());
    }

    /**
     * The resolved front door, refreshed when the cached hearth no longer matches the last scanned anchor.
     *
     * @param player a server player
     * @return the door, or empty before the first resolve or if nothing convincing could be found
     */
    public static Optional<GlobalPos> door(ServerPlayer player) {
        Optional<HearthAnchor> anchor = resolve(player);
        Entry entry = CACHE.get(player.getUUID());
        // entry is null only for a fake player, which resolve never caches. For everyone else,
        // resolve always yields an anchor, since compute returns one on every path.
        if (entry != null && anchor.isPresent()
                && (entry.scannedFor == null || !entry.scannedFor.equals(anchor.get().pos()))) {
            // The anchor moved since the last scan; refresh now instead of waiting for the next sweep.
            refresh(player);
        }
        // The door comes from the last refresh and may be empty when nothing convincing was found.
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.door);
    }

    /**
     * Whether a block position lies inside the player's hearth.
     *
     * @param player the player
     * @param level a server level in this dimension
     * @param pos a position that is about to be named in dialogue or used as a target
     * @return {@code true} if the position is inside the hearth
     */
    public static boolean inHearth(ServerPlayer player, Level level, BlockPos pos) {
        // Without a hearth, nothing is inside it.
        return resolve(player).map(a -> a.contains(level.dimension(), pos)).orElse(false);
    }

    /** @return the server level named by the anchor, if it exists. */
    public static Optional<ServerLevel> level(MinecraftServer server, HearthAnchor anchor) {
        // A dimension that no longer exists yields empty.
        return Optional.ofNullable(server.getLevel(anchor.dimension()));
    }

    /**
     * Whether the hearth's safe signal is in effect: the config allows it, the anchor's kind carries it, and the
     * descent is no further than {@link DescentPhase#OBSERVED}.
     *
     * @param server  the running server
     * @param anchor  a hearth anchor
     * @return {@code true} while the hearth still reads as safe
     */
    public static boolean safeSignalActive(MinecraftServer server, HearthAnchor anchor) {
        // Phases compare by id, so every phase up to and including OBSERVED passes.
        return ServerConfig.hearthSafeSignal()
                && anchor.kind().safeSignal()
                && DescentManager.phase(server).id() <= DescentPhase.OBSERVED.id();
    }

    // ---- push invalidation + forced refresh --------------------------------------------------------------

    /** Marks the cache entry dirty; the next {@link #resolve} recomputes. */
    public static void invalidate(ServerPlayer player) {
        Entry entry = CACHE.get(player.getUUID());
        if (entry != null) {
            entry.dirty = true;
        }
    }

    /**
     * Resolves now — so the effect is visible immediately rather than up to five seconds later — and sends a
     * ledger echo and a sync.
     *
     * @param player a server player
     */
    public static void refreshNow(ServerPlayer player) {
        invalidate(player);
        refresh(player);
        DescentManager.sendLedgerEcho(player, true);
        DescentManager.requestSync(player);
    }

    // ---- resolution ----------------------------------------------------------------------------------------

    /** The pure resolver. Reads the ledger, the server spawn data and (briefly) the beds' blocks — writes nothing. */
    static HearthAnchor compute(ServerPlayer player) {
        MinecraftServer server = player.server;
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Ledger.Home home = ledger.home();

        // 1. The explicit override always wins. It counts as a bed only when a bed is at or just below it in a
        //    loaded chunk; otherwise it is a haunt.
        Optional<GlobalPos> override = home.hearthOverride();
        if (override.isPresent()) {
            GlobalPos pos = override.get();
            ServerLevel level = server.getLevel(pos.dimension());
            // An unloaded override chunk, or a missing dimension, makes the override a HAUNT,
            // never a BED. The bed may sit at the position or one block below it.
            boolean bed = level != null && level.isLoaded(pos.pos())
                    && (level.getBlockState(pos.pos()).is(BlockTags.BEDS)
                            || level.getBlockState(pos.pos().below()).is(BlockTags.BEDS));
            // The true flag marks the anchor as coming from an override, which is what
            // overrideChanged reads.
            return new HearthAnchor(pos, bed ? HearthAnchor.Kind.BED : HearthAnchor.Kind.HAUNT, true);
        }

        // 2. The most-slept-in recorded bed, if it still stands.
        Optional<GlobalPos> bed = topBed(home.recentSleeps());
        if (bed.isPresent() && bedExists(server, bed.get())) {
            return new HearthAnchor(bed.get(), HearthAnchor.Kind.BED, false);
        }

        // 3. A vanilla respawn bed.
        BlockPos respawn = player.getRespawnPosition();
        if (respawn != null) {
            // immutable() keeps a possibly mutable position out of the anchor.
            GlobalPos pos = GlobalPos.of(player.getRespawnDimension(), respawn.immutable());
            ServerLevel level = server.getLevel(pos.dimension());
            // Check the block only while its chunk is loaded; otherwise accept an unforced spawn in a dimension
            // where beds work.
            boolean respawnBedValid = level != null
                    && (level.isLoaded(respawn) ? level.getBlockState(respawn).is(BlockTags.BEDS)
                            : (!player.isRespawnForced() && level.dimensionType().bedWorks()));
            if (respawnBedValid) {
                return new HearthAnchor(pos, HearthAnchor.Kind.RESPAWN_BED, false);
            }
        }

        // 4. Haunt-as-hearth: the most-sampled night-cell is, in the absence of anything truer, home.
        Optional<HearthAnchor> haunt = haunt(player, ledger);
        if (haunt.isPresent()) {
            return haunt.get();
        }

        // 5. The floor: the shared world spawn.
        ServerLevel overworld = server.overworld();
        // The last resort is always the overworld's shared spawn, so compute never returns null.
        return new HearthAnchor(
                GlobalPos.of(overworld.dimension(), overworld.getSharedSpawnPos().immutable()),
                HearthAnchor.Kind.WORLD_SPAWN, false);
    }

    /**
     * The most-frequent bed in the rolling window, if it was counted enough times to be a pattern; a tie breaks
     * towards the most recent use.
     *
     * @param recent her sleeps, oldest first
     * @return the dominant bed, or empty
     */
    static Optional<GlobalPos> topBed(List<Ledger.SleepRecord> recent) {
        // Counts keep first-seen order. The outcome does not depend on it, because ties resolve by
        // last index.
        Map<GlobalPos, Integer> counts = new LinkedHashMap<>();
        Map<GlobalPos, Integer> lastIndex = new HashMap<>();
        for (int i = 0; i < recent.size(); i++) {
            GlobalPos pos = recent.get(i).pos();
            counts.merge(pos, 1, Integer::sum);
            lastIndex.put(pos, i);
        }
        GlobalPos best = null;
        int bestCount = 0;
        int bestIndex = -1;
        for (Map.Entry<GlobalPos, Integer> e : counts.entrySet()) {
            int count = e.getValue();
            int index = lastIndex.get(e.getKey());
            // Ties go to the bed used most recently, because distinct beds never share a last
            // index. Example: sleeps [A,B,A,B,C,A,B] give A=3 and B=3, with last indices A=5 and
            // B=6, so B wins.
            if (count > bestCount || (count == bestCount && index > bestIndex)) {
                best = e.getKey();
                bestCount = count;
                bestIndex = index;
            }
        }
        // Below three counted sleeps no bed qualifies. An empty list leaves bestCount at 0, so a
        // null best is never wrapped.
        return bestCount >= BED_MIN_SLEEPS ? Optional.of(best) : Optional.empty();
    }

    /**
     * Whether the bed still stands, checked only where it costs nothing: in a loaded chunk, the block is looked
     * at; in an unloaded one, the benefit of the doubt is taken.
     *
     * @param server the server
     * @param pos the recorded bed
     * @return {@code false} only when the bed is provably gone or its dimension is missing
     */
    public static boolean bedExists(MinecraftServer server, GlobalPos pos) {
        ServerLevel level = server.getLevel(pos.dimension());
        if (level == null) {
            return false;
        }
        // isLoaded is tested first, so the block is only read in a loaded chunk. An unloaded chunk
        // answers true.
        return !level.isLoaded(pos.pos())
                || level.getBlockState(pos.pos()).is(BlockTags.BEDS);
    }

    /**
     * The centre of the most-sampled ledger night-cell, with a Y resolved by {@link #hauntY}.
     *
     * @param player the player
     * @param ledger her ledger
     * @return the haunt anchor, or empty when her night-cells are too thin to name or the dimension is missing
     */
    private static Optional<HearthAnchor> haunt(ServerPlayer player, Ledger ledger) {
        Ledger.NightCell best = null;
        for (Ledger.NightCell cell : ledger.nightCells()) {
            // Cells under 12 samples never qualify. With equal samples, the strict comparison
            // keeps the first cell in iteration order.
            if (cell.samples() >= HAUNT_MIN_SAMPLES && (best == null || cell.samples() > best.samples())) {
                best = cell;
            }
        }
        if (best == null) {
            return Optional.empty();
        }
        ServerLevel level = player.server.getLevel(best.dimension());
        if (level == null) {
            return Optional.empty();
        }
        long key = best.cell();
        // The Y of 0 is only a placeholder. hauntY supplies the real height.
        BlockPos centre = Ledger.cell16Centre(key, 0);
        int y = hauntY(player, ledger, level, best, centre);
        return Optional.of(new HearthAnchor(GlobalPos.of(best.dimension(), centre.atY(y)), HearthAnchor.Kind.HAUNT, false));
    }

    /**
     * @param player the player
     * @param ledger her ledger
     * @param level the haunt's dimension
     * @param cell the chosen night-cell
     * @param centre the cell's shared XZ centre
     * @return a Y for the haunt anchor
     */
    private static int hauntY(ServerPlayer player, Ledger ledger, ServerLevel level, Ledger.NightCell cell, BlockPos centre) {
        // The longest-held mark inside the cell beats every guess.
        Ledger.Mark best = null;
        for (Ledger.Mark mark : ledger.marks()) {
            // Only a mark in the same dimension and the same 16-block cell counts. Among equal
            // seconds, the first one seen is kept.
            if (mark.pos().dimension().equals(cell.dimension())
                    && Ledger.cell16Key(mark.pos().pos()) == cell.cell()
                    && (best == null || mark.seconds() > best.seconds())) {
                best = mark;
            }
        }
        if (best != null) {
            return best.pos().pos().getY();
        }
        // Only a loaded column may be measured.
        if (level.isLoaded(centre)) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre.getX(), centre.getZ());
        }
        // The player's own Y in that dimension, otherwise the sea level.
        return player.level().dimension().equals(cell.dimension()) ? player.getBlockY() : level.getSeaLevel();
    }

    // ---- refresh --------------------------------------------------------------------------------------------

    /**
     * One player's refresh sweep: resolve, find the front door, write it into the ledger, and — when the hearth
     * has moved since the previous sweep — echo the ledger and sync. The first sweep only establishes the
     * baseline.
     */
    private static void refresh(ServerPlayer player) {
        // Fake players are skipped here as in resolve, so they never get a cache entry.
        if (player instanceof FakePlayer) {
            return;
        }
        Entry entry = CACHE.computeIfAbsent(player.getUUID(), k -> new Entry());
        // Unlike resolve, a sweep always recomputes, whatever the cache age.
        entry.anchor = compute(player);
        entry.computedTick = player.server.getTickCount();
        entry.dirty = false;

        HearthAnchor anchor = entry.anchor;
        HearthAnchor before = entry.echoed;
        // The first sweep counts as moved so a scan is attempted, but the echo below is suppressed
        // because there is no earlier anchor to compare against.
        boolean moved = before == null || !anchor.samePlace(before);
        // Recorded before the dimension check, so a missing dimension still updates the baseline
        // for the next sweep.
        entry.echoed = anchor;

        ServerLevel level = player.server.getLevel(anchor.dimension());
        if (level == null) {
            // Without a level there can be no door, so a stale one is not served.
            entry.door = null;
            return; // the anchor outlived its dimension — degrade, don't throw
        }

        // The front door. The scan only runs where the hearth area is loaded, and re-runs only when the hearth
        // moved or was never scanned for this anchor.
        boolean rescan = moved
                || entry.scannedFor == null || !entry.scannedFor.equals(anchor.pos());
        // Scans only in a loaded hearth area. Otherwise scannedFor keeps the old anchor, so the
        // next sweep and door() still see a mismatch and retry.
        if (rescan && HearthArea.isLoaded(level, anchor.blockPos())) {
            entry.scannedDoor = HearthDoor.scanNearest(level, anchor.blockPos()).orElse(null);
            entry.scannedFor = anchor.pos();
        }
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Optional<GlobalPos> door = HearthDoor
                .resolve(level, anchor, ledger, entry.scannedFor != null && entry.scannedFor.equals(anchor.pos()) ? entry.scannedDoor : null)
                .map(p -> GlobalPos.of(anchor.dimension(), p));
        entry.door = door.orElse(null);

        // Write the resolved door to the ledger only when it differs.
        if (!ledger.home().frontDoor().equals(door)) {
            ledger.home().setFrontDoor(door.orElse(null));
        }

        // Echo and sync only on a real move after the baseline. Login removes the entry, so the
        // first sweep after login stays silent too.
        if (moved && before != null) {
            MiraLia.LOGGER.debug("[SFO] Hearth of {} is now {} {}",
                    player.getGameProfile().getName(), anchor.kind(), anchor.blockPos().toShortString());
            DescentManager.sendLedgerEcho(player, false);
            DescentManager.requestSync(player);
        }
    }

    // ---- interop surfaces -------------------------------------------------------------------------------------

    /**
     * Every cached hearth anchor, all players.
     *
     * @return the resolved anchors currently held; empty until the first resolve
     */
    public static Collection<HearthAnchor> cachedAnchors() {
        // Entries created by computeIfAbsent can briefly hold no anchor, so nulls are filtered.
        // The result is a snapshot list.
        return CACHE.values().stream().map(e -> e.anchor).filter(java.util.Objects::nonNull).toList();
    }

    // ---- hearth-adjacent spawn suppression -------------------------------------------------------------------

    /**
     * Fails natural monster spawns within 24 blocks of any cached safe-signal hearth in the same dimension, while
     * the safe signal is enabled and the descent is no further than {@link DescentPhase#OBSERVED}.
     */
    @SubscribeEvent
    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        // The cheap checks run first. With nothing cached, there is no hearth to protect.
        if (event.getSpawnType() != MobSpawnType.NATURAL
                || event.getEntityType().getCategory() != MobCategory.MONSTER
                || CACHE.isEmpty()) {
            return;
        }
        ServerLevel level = event.getLevel().getLevel();
        MinecraftServer server = level.getServer();
        if (!ServerConfig.hearthSafeSignal()
                || DescentManager.phase(server).id() > DescentPhase.OBSERVED.id()) {
            return;
        }
        BlockPos pos = event.getPos();
        for (Entry entry : CACHE.values()) {
            HearthAnchor anchor = entry.anchor;
            if (anchor == null || !anchor.kind().safeSignal() || !anchor.dimension().equals(level.dimension())) {
                continue;
            }
            // The distance is squared and measured in all three axes. Example: dx=20, dz=13, dy=0
            // gives 400+169=569, which is within 576, so the spawn fails.
            if (anchor.blockPos().distSqr(pos) <= 24.0 * 24.0) {
                // One matching hearth is enough, so the loop stops at the first.
                event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
                return;
            }
        }
    }

    // ---- push invalidation ------------------------------------------------------------------------------------

    /**
     * Setting or moving the spawn point invalidates the hearth. {@code PlayerSetSpawnEvent} fires before the new
     * spawn is written, so the dirty flag is deferred one tick.
     */
    @SubscribeEvent
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Deferred one tick because the new spawn is not yet written when the event fires.
            ServerScheduler.later(1, () -> invalidate(player));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The vanilla spawn point just loaded — the sharpest moment to recompute.
            CACHE.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeps the cache limited to players who are online.
        CACHE.remove(event.getEntity().getUUID());
    }

    /** Nothing cached about a stopped server may survive it. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the entries. The bootstrapped flag is not reset here.
        CACHE.clear();
    }
}
