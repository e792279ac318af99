package com.miralia.somethingfeelsoffremasteredmod.core.illusion;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "miralia")
public final class IllusionManager {

    /** Hard cap on live illusions per player (oldest reverts first). */
    public static final int MAX_PER_PLAYER = 64;
    /** How often (ticks) every player's illusions are condition-checked. */
    public static final int CHECK_TICKS = 10;
    /** Look-direction half-angle for "now looking at it" (degrees). */
    public static final double LOOK_ANGLE = 20.0;
    /** Range for "now looking at it" (blocks). */
    public static final double LOOK_RANGE = 64.0;
    /** Generous in-view cone for plain "still seen" tracking (degrees). */
    public static final double VIEW_HALF_ANGLE = 60.0;
    /**
     * Range for plain "still seen" tracking (blocks); compared squared, so 9216.
     */
    public static final double VIEW_RANGE = 96.0;
    /** Longest a gaze can hold back a due revert (ticks). */
    public static final int MAX_HOLD_TICKS = 200;

    /** Chance a second-look becomes real world state once taught. */
    public static final float KEEP_REAL_CHANCE = 0.33333334F;
    /** Second-look encounters at which the keep-real becomes certain. */
    public static final int KEEP_REAL_CERTAIN_AT = 4;

    public static final String KEPT_KEY_PREFIX = "illusion.real.";
    public static final String TAUGHT_KEY_PREFIX = "illusion.taught.";

    private enum Verdict { KEEP, REVERT, SECOND_LOOK }

    /** Per-player second-look count within one phase key; kept in memory only. */
    private record SecondLooks(String phaseKey, int count) { }

    /**
     * Per player, in creation order; eviction depends on that order.
     */
    private static final Map<UUID, LinkedHashMap<Integer, Illusion>> LIVE = new HashMap<>();
    private static final Map<UUID, SecondLooks> SECOND_LOOKS = new HashMap<>();
    /**
     * One counter for all players, so ids are unique across players until the int wraps.
     */
    private static int nextId = 1;

    private IllusionManager() { }

    /** Server bootstrap: staggered condition checks for every player. */
    public static void bootstrap() {
        // Each player is checked every CHECK_TICKS (10) ticks, half a second at 20 ticks per
        // second.
        ServerScheduler.perPlayer(CHECK_TICKS, "illusion.revert_checks", IllusionManager::check);
    }

    // Creation ——————————————————————————————————————————————

    /**
     * Paints a fake BLOCK state at {@code pos} client-side only: one packet,
     * no world write. Refuses (empty) when illusions are disabled, the player
     * is a fake/disconnected connection, the chunk is not in their tracking
     * view, or the fake's collision class differs from the real block's.
     * Never saved to the world — vanilla chunk saves only serialize real state.
     */
    public static Optional<Integer> show(ServerPlayer player, BlockPos pos, BlockState fake,
                                         RevertCondition... conditions) {
        ServerLevel level = player.serverLevel();
        if (!ServerConfig.illusionsEnabled() || !canReceive(player, pos)) return Optional.empty();
        BlockState real = level.getBlockState(pos);
        // BlockState instances are shared per block and property set, so identity comparison is
        // enough to detect "the fake is already the real state".
        if (real == fake || !sameCollisionClass(level, pos, real, fake)) return Optional.empty();

        Illusion illusion = register(player, pos, Illusion.Kind.BLOCK, fake, List.of(), true,
                real, 0, conditions);
        player.connection.send(new ClientboundBlockUpdatePacket(pos, fake));
        return Optional.of(illusion.id());
    }

    /**
     * Paints text on a {@link SignBlockEntity} client-side only (a synthetic
     * BE data packet carrying modified NBT — the real block-entity data is
     * never touched, so vanilla saves the real text).
     */
    public static Optional<Integer> showSign(ServerPlayer player, BlockPos pos, List<String> lines,
                                             boolean frontText, RevertCondition... conditions) {
        ServerLevel level = player.serverLevel();
        if (!ServerConfig.illusionsEnabled() || !canReceive(player, pos)) return Optional.empty();
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return Optional.empty();

        SignText fakeText = withLines(sign.getText(frontText), lines);
        Optional<Tag> encoded = SignText.DIRECT_CODEC
                .encodeStart(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), fakeText)
                .resultOrPartial(MiraLia.LOGGER::error);
        if (encoded.isEmpty()) return Optional.empty();

        // Only the chosen face is replaced, so the other face and the rest of the sign data still
        // reach the client as they really are.
        CompoundTag tag = sign.getUpdateTag(level.registryAccess());
        tag.put(frontText ? "front_text" : "back_text", encoded.get());

        Illusion illusion = register(player, pos, Illusion.Kind.SIGN, null, lines, frontText,
                level.getBlockState(pos), signHash(sign.getText(frontText)), conditions);
        // The packet is built from the prepared tag instead of the sign's own data, which is what
        // keeps the fake text off the server side.
        player.connection.send(ClientboundBlockEntityDataPacket.create(
                sign, (be, access) -> tag));
        return Optional.of(illusion.id());
    }

    /** Connection and availability preconditions for any illusion packet. */
    private static boolean canReceive(ServerPlayer player, BlockPos pos) {
        // Fake players have no real client, and a closed connection cannot take the packet.
        if (player instanceof FakePlayer || player.connection == null
                || player.hasDisconnected()) return false;
        ServerLevel level = player.serverLevel();
        // Without tracking, the client would drop the packet or the chunk would later arrive
        // carrying real state anyway.
        return level.isLoaded(pos)
                && player.getChunkTrackingView().contains(new ChunkPos(pos));
    }

    /** Copies {@code lines} onto {@code text} (padded with empty lines). */
    private static SignText withLines(SignText text, List<String> lines) {
        for (int i = 0; i < 4; i++) {
            // Missing or null lines become empty; lines beyond the fourth are ignored.
            String line = i < lines.size() && lines.get(i) != null ? lines.get(i) : "";
            text = text.setMessage(i, Component.literal(line));
        }
        return text;
    }

    /** Order-sensitive content hash of a sign face's unfiltered messages. */
    private static int signHash(SignText text) {
        int hash = 1;
        for (Component line : text.getMessages(false)) {
            // Same scheme as List.hashCode; with four empty lines (each hashing to 0) the result
            // is 31, 961, 29791, then 923521.
            hash = 31 * hash + line.getString().hashCode();
        }
        return hash;
    }

    private static Illusion register(ServerPlayer player, BlockPos pos, Illusion.Kind kind,
                                     BlockState fake, List<String> lines, boolean front,
                                     BlockState real, int realSignHash,
                                     RevertCondition[] conditions) {
        LinkedHashMap<Integer, Illusion> map = LIVE.computeIfAbsent(
                player.getUUID(), k -> new LinkedHashMap<>());
        // One illusion per position per kind: repainting replaces the old record.
        for (Illusion existing : List.copyOf(map.values())) {
            if (existing.pos().equals(pos) && existing.kind() == kind) map.remove(existing.id());
        }
        // Eviction relies on LinkedHashMap insertion order, so the first value is the oldest
        // illusion; revert removes it from the map, so the loop always shrinks and ends at
        // MAX_PER_PLAYER - 1 before the new record is added.
        while (map.size() >= MAX_PER_PLAYER) {
            Illusion oldest = map.values().iterator().next();
            revert(player, oldest.id());
        }
        int id = nextId++;
        if (nextId <= 0) nextId = 1; // skip 0 on (theoretical) wraparound
        Illusion illusion = new Illusion(id, player.getUUID(), player.level().dimension(), pos,
                kind, fake, lines, front, real, realSignHash, Arrays.asList(conditions),
                player.server.getTickCount(), CueSender.source());
        map.put(id, illusion);
        return illusion;
    }

    /** Same collision class = both shapes empty, or both full 1×1×1 cubes. */
    public static boolean sameCollisionClass(ServerLevel level, BlockPos pos,
                                             BlockState a, BlockState b) {
        VoxelShape sa = a.getCollisionShape(level, pos);
        VoxelShape sb = b.getCollisionShape(level, pos);
        // If either shape is empty both must be; air over stone is refused, while air over a torch
        // (no collision) is allowed.
        if (sa.isEmpty() || sb.isEmpty()) return sa.isEmpty() && sb.isEmpty();
        return a.isCollisionShapeFullBlock(level, pos) && b.isCollisionShapeFullBlock(level, pos);
    }

    // Queries & operator revert ——————————————————————————————

    public static List<Illusion> list(ServerPlayer player) {
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        // A copy, so callers can revert while iterating over it.
        return map == null ? List.of() : new ArrayList<>(map.values());
    }

    public static Optional<Illusion> get(ServerPlayer player, int id) {
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        return map == null ? Optional.empty() : Optional.ofNullable(map.get(id));
    }

    /** True if the player currently has a live illusion at {@code pos}. */
    public static boolean has(ServerPlayer player, BlockPos pos) {
        // Only illusions in the player's current dimension count.
        return list(player).stream().anyMatch(i -> i.pos().equals(pos)
                && i.dimension() == player.level().dimension());
    }

    public static int count(ServerPlayer player) {
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        return map == null ? 0 : map.size();
    }

    /**
     * Reverts one illusion: sends the truth for its tile and drops the record.
     * @return true if an illusion with that id existed.
     */
    public static boolean revert(ServerPlayer player, int id) {
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        Illusion illusion = map == null ? null : map.remove(id);
        if (illusion == null) return false;
        resendReal(player, illusion);
        return true;
    }

    /** Reverts every illusion at {@code pos}; returns how many. */
    public static int revertAt(ServerPlayer player, BlockPos pos) {
        int n = 0;
        for (Illusion illusion : list(player)) {
            if (illusion.pos().equals(pos) && revert(player, illusion.id())) n++;
        }
        return n;
    }

    /** Reverts everything for the player. */
    public static int revertAll(ServerPlayer player) {
        int n = 0;
        for (Illusion illusion : list(player)) {
            if (revert(player, illusion.id())) n++;
        }
        return n;
    }

    // Second-look keep-real ——————————————————————————————————

    /** True if this player kept an illusion real during the current phase. */
    public static boolean keptRealThisPhase(ServerPlayer player) {
        return keptRealThisPhase(player.getData(ModAttachments.DIRECTOR), keptKey(player));
    }

    /** Matches the kept one-shot itself or any dot-suffixed variant of it. */
    private static boolean keptRealThisPhase(PlayerDirectorState director, String key) {
        // The trailing dot keeps sibling keys apart: with key "illusion.real.ff.3", a one-shot
        // "illusion.real.ff.3.x" matches but "illusion.real.ff.30" does not.
        return director.hasOneShot(key) || director.hasOneShotWithPrefix(key + ".");
    }

    /**
     * Ends an illusion's lie on the client: the real state plus, if present,
     * the real block entity's update packet.
     */
    private static void resendReal(ServerPlayer player, Illusion illusion) {
        // Sending while the player is in another dimension would overwrite the same coordinates in
        // the wrong world on the client.
        if (player.level().dimension() != illusion.dimension()
                || player.connection == null || player.hasDisconnected()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = illusion.pos();
        if (!level.isLoaded(pos)) return;
        player.connection.send(new ClientboundBlockUpdatePacket(level, pos));
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            // The block-entity packet restores real sign text; the block update alone does not
            // carry it.
            Packet<ClientGamePacketListener> update = be.getUpdatePacket();
            if (update != null) player.connection.send(update);
        }
    }

    // Condition evaluation (the per-player staggered tick) ————

    private static void check(ServerPlayer player) {
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        if (map == null || map.isEmpty()) return;
        long now = player.server.getTickCount();
        ServerLevel level = player.serverLevel();

        for (Illusion illusion : List.copyOf(map.values())) {
            if (!map.containsKey(illusion.id())) continue; // nested revert already took it
            if (illusion.dimension() != level.dimension()) {
                // The client is no longer showing this dimension, so the record is dropped without
                // any packet.
                map.remove(illusion.id());
                continue;
            }
            // Unloaded tiles are skipped, not reverted, so the illusion waits until its chunk
            // loads again.
            if (!level.isLoaded(illusion.pos())) continue; // unloaded: not evaluated this round
            if (realChanged(level, illusion)) {
                map.remove(illusion.id()); // someone else moved reality under us: stop the lie
                continue;
            }
            Verdict verdict = evaluate(player, level, illusion, now);
            // A successful keep-real has already removed the record; a failed one falls through,
            // and since SECOND_LOOK is not KEEP the illusion is reverted.
            if (verdict == Verdict.SECOND_LOOK && tryKeepReal(player, illusion)) continue;
            if (verdict != Verdict.KEEP) revert(player, illusion.id());
        }
        // Empty maps are removed so LIVE only holds players with live illusions.
        if (map.isEmpty()) LIVE.remove(player.getUUID());
    }

    /** True when real reality under the illusion no longer matches what we lied about. */
    private static boolean realChanged(ServerLevel level, Illusion illusion) {
        if (level.getBlockState(illusion.pos()) != illusion.realAtCreation()) return true;
        if (illusion.kind() == Illusion.Kind.SIGN) {
            return !(level.getBlockEntity(illusion.pos()) instanceof SignBlockEntity sign)
                    || signHash(sign.getText(illusion.frontText())) != illusion.realSignHash();
        }
        return false;
    }

    private static Verdict evaluate(ServerPlayer player, ServerLevel level, Illusion illusion, long now) {
        Vec3 centre = Vec3.atCenterOf(illusion.pos());
        double dist2 = player.getEyePosition().distanceToSqr(centre);
        double angle = Sightlines.angleTo(player, centre);
        // The cheap angle and distance tests run first so the sightline check only runs for
        // candidates.
        boolean inView = angle <= VIEW_HALF_ANGLE && dist2 <= VIEW_RANGE * VIEW_RANGE
                && Sightlines.canSee(player, centre, VIEW_HALF_ANGLE, VIEW_RANGE);
        // Looking always implies in view, with a narrower angle and shorter range than plain view
        // tracking.
        boolean looking = inView && angle <= LOOK_ANGLE && dist2 <= LOOK_RANGE * LOOK_RANGE;

        boolean due = false;
        boolean secondLook = false;
        for (RevertCondition condition : illusion.conditions()) {
            switch (condition.type()) {
                case LOOK_AWAY_THEN_BACK -> {
                    if (illusion.seenOnce && !inView
                            && now - illusion.lastInViewTick >= condition.value() * 20.0) {
                        secondLook = true;
                    }
                }
                case DISTANCE -> {
                    // Compared squared to skip a square root: a value of 16 reverts once the eye
                    // is more than 256 squared blocks (16 blocks) from the centre.
                    if (dist2 > condition.value() * condition.value()) due = true;
                }
                case TIMEOUT -> {
                    // Unlike LOOK_AWAY_THEN_BACK, TIMEOUT compares its value directly in ticks
                    // against the creation tick.
                    if (now - illusion.createdTick() >= condition.value()) due = true;
                }
                case OTHER_PLAYER_NEAR -> {
                    double r2 = condition.value() * condition.value();
                    for (ServerPlayer other : level.players()) {
                        if (other != player && !other.isSpectator()
                                && other.distanceToSqr(centre) <= r2) return Verdict.REVERT;
                    }
                }
            }
        }
        // These updates run after the conditions, so LOOK_AWAY_THEN_BACK is judged against the
        // tick of the previous round, not this one.
        if (inView) illusion.lastInViewTick = now;
        if (looking) {
            illusion.seenOnce = true;
            illusion.lastLookTick = now;
        }
        // SECOND_LOOK returns before the gaze-hold reset below, so heldSince survives a
        // second-look round that ends without a keep-real.
        if (secondLook) return Verdict.SECOND_LOOK; // keep-real gets first say
        if (due) {
            // Gaze-hold: don't revert while the player is looking right at it.
            if (looking) {
                // The hold starts at the first looking tick while due and lasts MAX_HOLD_TICKS;
                // held from tick 1000, the illusion reverts at tick 1200 even if the gaze never
                // breaks.
                if (illusion.heldSince < 0) illusion.heldSince = now;
                if (now - illusion.heldSince < MAX_HOLD_TICKS) return Verdict.KEEP;
            }
            return Verdict.REVERT;
        }
        // Any round where nothing is due ends the current hold, so the next hold gets a full
        // MAX_HOLD_TICKS again.
        illusion.heldSince = -1; // each gaze hold starts its own grace period
        return Verdict.KEEP;
    }

    // Second-look keep-real ——————————————————————————————————

    private static String keptKey(ServerPlayer player) {
        return KEPT_KEY_PREFIX + phaseSuffix(player);
    }

    private static String taughtKey(ServerPlayer player) {
        return TAUGHT_KEY_PREFIX + phaseSuffix(player);
    }

    /** {@code <descentId hex>.<phase id>} — the phase scope both flags are keyed by. */
    private static String phaseSuffix(ServerPlayer player) {
        // A descent id of 255 gives "ff." followed by the phase id, so a new descent or a new
        // phase yields fresh kept and taught keys.
        return Long.toHexString(DescentManager.descentId(player.server))
                + "." + DescentManager.phase(player.server).id();
    }

    /**
     * The player looked back at the illusion: the illusion may become the world.
     * Gated hard — teaching pass, then a dice roll (certain by the
     * {@value #KEEP_REAL_CERTAIN_AT}th second look), real edits within the
     * player's cap and the shared block-edit budget, and no other player
     * watching the spot. At most one keep-real per phase.
     */
    static boolean tryKeepReal(ServerPlayer player, Illusion illusion) {
        if (!illusion.mayBecomeReal() || !ServerConfig.tamperingEnabled()) return false;
        DescentPhase phase = DescentManager.phase(player.server);
        // No keep-real during these two phases, whatever the count.
        if (phase == DescentPhase.HOUSE_LIGHTS || phase == DescentPhase.INTERMISSION) return false;
        if (DirectorHooks.finaleActive(player) || ShieldManager.isShielded(player)) return false;

        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        String key = keptKey(player);
        if (keptRealThisPhase(director, key)) return false; // one per phase — no exceptions

        SecondLooks looks = SECOND_LOOKS.get(player.getUUID());
        int count;
        if (looks != null && looks.phaseKey().equals(key)) {
            count = looks.count() + 1;
        } else {
            // Fresh tracking for this phase; surviving only on the taught
            // flag means last phase's count can never carry over.
            count = director.hasOneShot(taughtKey(player)) ? 2 : 1;
        }
        // The count is stored before any gate below, so second looks rejected by the edit gate or
        // the roll still move the player toward certainty.
        SECOND_LOOKS.put(player.getUUID(), new SecondLooks(key, count));

        // The first second look of a phase only sets the taught flag; the world is never changed
        // on it.
        if (count < 2) {
            // Teaching pass: nothing made real.
            director.markOneShot(taughtKey(player));
            return false;
        }

        ServerLevel level = player.serverLevel();
        EventContext ctx = EventContext.of(player, false);
        if (!realEditAllowed(player, level, ctx, illusion)) return false;
        // Counts 2 and 3 keep real with about a one-in-three chance; from count 4 on, the roll is
        // skipped. The edit gate runs first, so a refused spot never consumes a roll.
        if (count < KEEP_REAL_CERTAIN_AT && player.getRandom().nextFloat() >= KEEP_REAL_CHANCE) {
            return false; // lost the roll: the illusion keeps lying
        }
        if (!makeReal(player, level, illusion)) return false;

        // The lie is now the truth: drop the record and mark the phase as spent.
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        if (map != null) map.remove(illusion.id());
        director.markOneShot(key);
        ctx.tryRealEdit();

        String detail = illusion.kind() == Illusion.Kind.SIGN
                ? illusion.signLines().stream().filter(l -> l != null && !l.isBlank())
                        .findFirst().orElse("")
                : illusion.fakeState()
                        .map(s -> net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                .getKey(s.getBlock()).toString())
                        .orElse("");
        ctx.logReal(TamperLog.Kind.ILLUSION_KEPT, illusion.pos(), detail);
        MiraLia.LOGGER.debug(
                "[SFO] {} illusion {} at {} was kept real (phase {})",
                player.getGameProfile().getName(), illusion.id(),
                illusion.pos().toShortString(), phase.id());
        return true;
    }

    /**
     * The real-edit gate: edit cap, ghost-light protection, tampering budget,
     * home-area and prop guards, plus illusion-specific structural guards —
     * block entities, fluids and multi-block parts are off-limits — and no
     * other player may see the spot.
     */
    private static boolean realEditAllowed(ServerPlayer player, ServerLevel level,
                                           EventContext ctx, Illusion illusion) {
        BlockPos pos = illusion.pos();
        if (!level.isLoaded(pos) || ctx.realEditsLeft() <= 0
                || ctx.ghostLightProtects(pos)
                || BlockEditBudget.remaining(BlockEditBudget.Channel.TAMPERING) <= 0) return false;
        var hearth = DirectorHooks.hearth(player);
        boolean atHome = hearth.map(h -> DirectorHooks.isInHearthArea(
                h, h.dimension() == level.dimension(), pos)).orElse(false);
        // Inside the hearth area nothing is made real until home tampering has started.
        if (atHome && !ctx.homeTamperingStarted()) return false;
        if (PropTracker.isProp(level, pos)) return false;

        if (illusion.kind() == Illusion.Kind.BLOCK) {
            BlockState real = level.getBlockState(pos);
            BlockState fake = illusion.fakeState().orElse(null);
            // Block entities on either side are refused, since a swap would lose or invent their
            // data.
            if (fake == null || real.hasBlockEntity() || fake.hasBlockEntity()
                    || level.getBlockEntity(pos) != null) return false; // no block entities either side
            // Before confirmation only vanilla fakes may become real.
            if (!ctx.confirmationDone() && !isVanilla(fake)) return false;
            if (!real.getFluidState().isEmpty() || !fake.getFluidState().isEmpty()) return false;
            if (isMultiBlockPart(real) || isMultiBlockPart(fake)) return false;
            // A fake that could not stay in place is refused; air needs no support.
            if (!fake.isAir() && !fake.canSurvive(level, pos)) return false;
        } else {
            if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)
                    || sign.getPlayerWhoMayEdit() != null) return false;
        }

        Vec3 centre = Vec3.atCenterOf(pos);
        for (ServerPlayer other : level.players()) {
            // Any other non-spectator player who can see the spot blocks the edit, so the change
            // is never witnessed by someone who was not shown the lie.
            if (other != player && !other.isSpectator() && Sightlines.canSee(other, centre)) {
                return false;
            }
        }
        return true;
    }

    /** True for blocks whose multi-block invariants break when half is swapped. */
    private static boolean isMultiBlockPart(BlockState state) {
        // Swapping one half of a door, bed or double chest would leave the other half unmatched.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)
                || state.hasProperty(BlockStateProperties.CHEST_TYPE);
    }

    private static boolean isVanilla(BlockState state) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(state.getBlock());
        return "minecraft".equals(id.getNamespace());
    }

    /**
     * Makes the illusion real: a budgeted sign text edit for signs, otherwise
     * a prop swap when both states are solid, or an ambient placement when
     * either side is air.
     */
    private static boolean makeReal(ServerPlayer player, ServerLevel level, Illusion illusion) {
        BlockPos pos = illusion.pos();
        UUID owner = player.getUUID();
        if (illusion.kind() == Illusion.Kind.SIGN) {
            if (level.getBlockEntity(pos) instanceof SignBlockEntity sign
                    && BlockEditBudget.take(BlockEditBudget.Channel.TAMPERING)) {
                SignText text = withLines(sign.getText(illusion.frontText()), illusion.signLines());
                sign.setText(text, illusion.frontText());
                return true;
            }
            return false;
        }
        // BLOCK records always reach here with a fake state, since realEditAllowed refuses a
        // missing one.
        BlockState fake = illusion.fakeState().orElse(Blocks.AIR.defaultBlockState());
        BlockState real = level.getBlockState(pos);
        // Air on either side is a placement or removal rather than a swap of two solid states.
        if (real.isAir() || fake.isAir()) {
            return PropTracker.placeAmbient(level, pos, fake, owner, BlockEditBudget.Channel.TAMPERING);
        }
        return PropTracker.swap(level, pos, fake, owner, BlockEditBudget.Channel.TAMPERING);
    }

    // Lifecycle ——————————————————————————————————————————————

    private static void dropChunk(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        LinkedHashMap<Integer, Illusion> map = LIVE.get(player.getUUID());
        if (map == null) return;
        // No revert packet is needed: a freshly sent chunk already holds real state, and an
        // unwatched chunk is no longer shown.
        map.values().removeIf(i -> i.dimension() == level.dimension()
                && new ChunkPos(i.pos()).equals(chunk));
    }

    /** A freshly sent chunk carries real state, so its illusions are gone on the client. */
    @SubscribeEvent
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        dropChunk(event.getPlayer(), event.getLevel(), event.getPos());
    }

    /** A chunk leaving the player's view drops its illusions too. */
    @SubscribeEvent
    public static void onChunkUnwatch(ChunkWatchEvent.UnWatch event) {
        dropChunk(event.getPlayer(), event.getLevel(), event.getPos());
    }

    /** Touching the block reverts your own illusion there. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // The key check skips building a list for players without illusions.
        if (event.getEntity() instanceof ServerPlayer player
                && LIVE.containsKey(player.getUUID())) {
            revertAt(player, event.getPos());
        }
    }

    /** Using the block reverts your own illusion there. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && LIVE.containsKey(player.getUUID())) {
            revertAt(player, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropped without packets; the client is leaving and keeps none of this state.
        LIVE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        LIVE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LIVE.clear();
        // SECOND_LOOKS is otherwise only replaced, never removed; stale entries are ignored
        // because they carry an old phase key.
        SECOND_LOOKS.clear();
    }

    // Test hooks ————————————————————————————————————————————

    /** Forces an immediate condition check for one player. */
    public static void checkNow(ServerPlayer player) {
        check(player);
    }

    /**
     * Simulates the illusion having been seen and looked away from
     * {@code ticksAgo} ticks before now.
     * @return true if an illusion with that id existed.
     */
    public static boolean simulateLookedAway(ServerPlayer player, int id, int ticksAgo) {
        Optional<Illusion> illusion = get(player, id);
        illusion.ifPresent(i -> {
            // Negative ticksAgo is clamped to 0, meaning "seen and looked away just now".
            long then = player.server.getTickCount() - Math.max(0, ticksAgo);
            i.seenOnce = true;
            i.lastLookTick = then;
            i.lastInViewTick = then;
        });
        return illusion.isPresent();
    }

    /** Clears the second-look tracking and the taught flag. */
    public static void resetSecondLooks(ServerPlayer player) {
        SECOND_LOOKS.remove(player.getUUID());
        player.getData(ModAttachments.DIRECTOR).clearOneShot(taughtKey(player));
    }
}
