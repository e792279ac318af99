package com.miralia.somethingfeelsoffremasteredmod.world.passage;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.ScratchedStoneBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.FlinchTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.director.TensionModel;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.RevertCondition;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.NameTypos;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * A looping corridor shown to a single player. The level itself is never
 * changed; the loop is drawn with per-player illusions. Version A is the first
 * lap of the real corridor, and the following {@link #COPIES} laps are painted
 * to look like it. Crossing the far plane teleports the player back one lap,
 * and each pass applies one more change to the layout.
 */
public final class ReturningPassage {
    /** Degrees away from the corridor axis that count as looking back. */
    public static final int LOOK_BACK_ANGLE = 150;
    /** Ticks the look-back has to be held to escape. */
    public static final int LOOK_TICKS = 60;
    /** Ticks the look-back has to be held once the player already knows the escape. */
    public static final int LOOK_TICKS_LEARNED = 100;
    /**
     * Turn angle at which a player who knows the escape gets a silhouette
     * placed behind them, once per loop.
     */
    public static final int TURN_START_ANGLE = 60;
    /** Number of passes during which the walls hold, if they hold at all. */
    public static final int WALLS_HOLD_PASSES = 2;

    /** Cap on how many illusion blocks this passage may show at once. */
    public static final int MAX_OWN_ILLUSIONS = 56;

    /**
     * Ticks allowed to reach planeA.
     */
    public static final int APPROACH_TIMEOUT = 1_200;
    /**
     * Ticks allowed between crossings once inside.
     */
    public static final int IDLE_TIMEOUT = 3_600;
    public static final double HOSTILE_RADIUS = 6.0;
    public static final double OTHER_PLAYER_RADIUS = 24.0;
    /** Angle from the player's view beyond which a position counts as unseen. */
    public static final double HIDDEN_ANGLE = 80.0;

    /** Plane distance (blocks) that counts as having stepped into the loop. */
    public static final double ARM_DISTANCE = 1.0;
    /** How many laps past the first are painted as copies of it. */
    static final int COPIES = 2;
    /** Starting volume of the tunnel pressure sound. */
    private static final float PRESSURE_START = 0.15f;
    /** Volume added per completed pass. */
    private static final float PRESSURE_STEP = 0.10f;
    /**
     * Volume cap, reached after 7 passes.
     */
    private static final float PRESSURE_MAX = 0.85f;
    /** Ticks after which the pressure sound is sent again. */
    private static final int PRESSURE_RENEW_TICKS = 2_000;
    /** Tension added for each pass. */
    private static final float TENSION_PER_PASS = 3f;

    /** Translation key prefix of the sign lines. */
    static final String SIGN_KEY_PREFIX = "miralia.passage.sign.";

    private final UUID playerId;
    private final ResourceKey<Level> dimension;
    private final PassageDetector.Corridor corridor;
    /** Corridor slice where the first lap (version A) starts. */
    private final int offset;
    private final int length;
    private final int maxPasses;
    /** Whether passes may use mod content; otherwise they fall back to an echo. */
    private final boolean full;
    private final boolean forced;
    /** Fixed when the loop is built. */
    private final boolean wallsHold;
    /**
     * Whether the player already knew the look-back escape when this loop was
     * built. Fixed here so it does not change while the loop is running.
     */
    private final boolean lookLearned;
    private final long startTick;
    private int passes;
    private boolean entered;
    private double lastAlong;
    private long lastCrossTick;

    /**
     * True at first, so the first forward crossing counts without backing off the plane.
     */
    private boolean armedForward = true;
    /**
     * Set only once the player is more than ARM_DISTANCE inside the first lap.
     */
    private boolean armedBack;
    private boolean turnOnlookerSent;
    /**
     * -1 while no pressure sustain is queued.
     */
    private int pressureCue = -1;
    private long pressureSince;
    private int ticks;
    /**
     * Insertion order keeps painting order and cap priority stable.
     */
    private final Map<Cell, BlockState> overrides = new LinkedHashMap<>();
    private final Map<Cell, BlockState> pendingNear = new LinkedHashMap<>();
    private final Map<Cell, List<Component>> signTexts = new HashMap<>();
    private final Map<BlockPos, Integer> shownIds = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> shownStates = new HashMap<>();
    /**
     * Positions left to the real world for the rest of the passage.
     */
    private final Set<BlockPos> touched = new HashSet<>();
    @Nullable
    private UUID understudy;
    private Level playerLevel;
    @Nullable
    private BlockPos pageOwed;
    private boolean pageDropped;

    ReturningPassage(ServerPlayer player, PassageDetector.Corridor corridor, int loopLength, int aOffset, int maxPasses,
            boolean full, boolean forced, boolean wallsHold, boolean lookLearned) {
        playerId = player.getUUID();
        dimension = player.level().dimension();
        this.corridor = corridor;
        length = loopLength;
        offset = aOffset;
        this.maxPasses = maxPasses;
        this.full = full;
        this.forced = forced;
        this.wallsHold = wallsHold;
        this.lookLearned = lookLearned;
        startTick = player.server.getTickCount();
        // The idle timeout counts from the start until the first crossing.
        lastCrossTick = startTick;
        lastAlong = corridor.along(player.getX(), player.getZ());
        playerLevel = player.level();
    }

    public UUID playerId() {
        return playerId;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public PassageDetector.Corridor corridor() {
        return corridor;
    }

    public int aOffset() {
        return offset;
    }

    public int loopLength() {
        return length;
    }

    public int maxPasses() {
        return maxPasses;
    }

    public int passes() {
        return passes;
    }

    public int currentPass() {
        return passes + 1;
    }

    public boolean fullLoop() { return full; }
    public boolean forced() { return forced; }

    /** Whether the player has crossed into the loop. */
    public boolean entered() { return entered; }

    public boolean wallsHold() { return wallsHold; }
    public boolean lookLearned() { return lookLearned; }

    /** Whether the walls still hold on the current pass. */
    public boolean wallsHoldNow() { return wallsHold && currentPass() <= WALLS_HOLD_PASSES; }

    /** Blocks currently shown on the player's path (debug + tests). */
    public int illusionCount() { return shownIds.size(); }

    /** Changed cells whose old state is still shown until they are out of view. */
    public int pendingCount() { return pendingNear.size(); }

    /** Whether an illusion is shown at this level position. */
    public boolean shows(BlockPos pos) { return shownIds.containsKey(pos); }

    /** The block state last sent to the client as an illusion at {@code pos}, if any. */
    public Optional<BlockState> shownAt(BlockPos pos) {
        return Optional.ofNullable(shownStates.get(pos));
    }

    @Nullable
    UUID understudy() {
        return understudy;
    }

    public BlockPos midpoint() {
        return corridor.at(offset + length / 2, 0, 0);
    }

    public double planeA() {
        return offset;
    }

    public double planeB() {
        return offset + length;
    }

    /** Draws the initial illusions. */
    void begin(ServerPlayer player) {
        apply(player);
    }

    /** Advance a player already standing in the loop. Returns an end reason once
     * the passage ends: a timeout, leaving the corridor, a threat or another
     * player nearby, looking back, or the final pass.
     *
     * <p>Crossing {@link #planeB} forward or {@link #planeA} backward, once armed
     * by moving away from that plane, teleports the player one lap back or
     * forward. */
    Optional<EndReason> tick(ServerPlayer player) {
        ticks++;
        long now = player.server.getTickCount();
        if (!player.isAlive()
                || player.isSpectator()
                || player.level().dimension() != dimension
                || player.isPassenger()
                || player.isSleeping()) {
            return Optional.of(EndReason.SILENT);
        }

        double along = corridor.along(player.getX(), player.getZ());
        // Walking off the corridor ends the passage quietly.
        if (leftCorridor(player, along)) {
            return Optional.of(EndReason.SILENT);
        }
        if (ticks % 10 == 0) {
            if (PassageDetector.hostileWithin(player, HOSTILE_RADIUS)) {
                return Optional.of(EndReason.SILENT);
            }
            // Unless hauntings are shared, another player nearby ends it.
            if (!ServerConfig.multiplayerSharedHauntings()
                    && !PassageDetector.alone(player, OTHER_PLAYER_RADIUS)) {
                return Optional.of(EndReason.SILENT);
            }
        }
        // Before entering, only the approach timeout applies. After entering, the idle timeout
        // counts from the last crossing, or from the start if there was none.
        if (!entered) {
            if (along >= planeA()) {
                entered = true;
                // The pressure sound starts as soon as the loop is entered.
                startPressure(player);
            } else if (now - startTick > APPROACH_TIMEOUT) {
                return Optional.of(EndReason.SILENT);
            }
        } else if (now - lastCrossTick > IDLE_TIMEOUT) {
            return Optional.of(EndReason.SILENT);
        }

        // Runs before the crossing checks, so a held look-back ends the passage even on a tick
        // that would wrap.
        Optional<EndReason> turned = watchLookBack(player);
        if (turned.isPresent()) {
            return turned;
        }

        if (entered) {
            if (along < planeB() - ARM_DISTANCE) {
                armedForward = true;
            }
            if (along > planeA() + ARM_DISTANCE) {
                armedBack = true;
            }
            // Crossing forward sends the player back one lap, so they always stay inside the first
            // lap. Example: offset 4, length 10 gives planes 4 and 14. At along 14.2 the player
            // lands at 4.2. Moving forward re-arms at once (4.2 < 13), but moving back needs along
            // > 5.0 first, so a small step back cannot bounce them forward again.
            if (armedForward && lastAlong < planeB() && along >= planeB()) {
                return cross(player, along, -length);
            }
            if (armedBack && lastAlong >= planeA() && along < planeA()) {
                return cross(player, along, length);
            }
        }
        lastAlong = along;
        // Pending changes are released once the player looks away from them.
        if (ticks % 2 == 0) {
            settleUnseen(player);
        }
        if (ticks % 20 == 0) {
            apply(player);
            tickUnderstudy(player);
            if (pressureCue >= 0 && now - pressureSince > PRESSURE_RENEW_TICKS) {
                raisePressure(player);
            }
        }
        return Optional.empty();
    }

    /**
     * Whether the player has left the corridor: too far before or past its
     * ends, beside its walls, or above or below its floor.
     */
    private boolean leftCorridor(ServerPlayer player, double along) {
        // HOSTILE_RADIUS also serves as how far before the corridor start the player may stand.
        if (along < -HOSTILE_RADIUS || along > corridor.length() + 2) {
            return true;
        }
        // Clamped so a position just outside the ends still reads a real slice.
        int slice = Mth.clamp(Mth.floor(along), 0, corridor.length() - 1);
        double across = corridor.across(player.getX(), player.getZ());
        if (across < corridor.lo()[slice] - 1 || across > corridor.hi()[slice] + 1) {
            return true;
        }
        // Too far below or above the corridor floor.
        double dy = player.getY() - corridor.base().getY();
        return dy < -1.5 || dy > 2.5;
    }

    private int lookHeld;

    /**
     * Counts how long the player has been facing back down the corridor. A
     * player who already knows the escape gets a silhouette behind them the
     * first time they turn past {@link #TURN_START_ANGLE}.
     */
    private Optional<EndReason> watchLookBack(ServerPlayer player) {
        // The difference is 0..180 degrees from the corridor's forward yaw; above 150 the player
        // faces back the way they came.
        float heading = Mth.degreesDifferenceAbs(player.getYRot(), corridor.axis().toYRot());
        if (lookLearned && entered && !turnOnlookerSent && heading > TURN_START_ANGLE) {
            turnOnlookerSent = true;
            // Two blocks back along the axis, facing forward.
            Vec3 behind = player.position().subtract(Vec3.atLowerCornerOf(corridor.axis().getNormal())
                    .scale(2.0));
            CueSender.queue(player, Cue.onlooker(behind, corridor.axis().toYRot(),
                    OnlookerForm.SILHOUETTE, Cue.OnlookerPose.IDLE, false, 6));
        }
        // Counts consecutive calls; any call below the angle starts the count again.
        lookHeld = heading > LOOK_BACK_ANGLE ? lookHeld + 1 : 0;
        int needed = lookLearned ? LOOK_TICKS_LEARNED : LOOK_TICKS;
        if (lookHeld >= needed) {
            // Looking back escapes once inside; before entering it just ends quietly.
            return Optional.of(entered ? EndReason.LOOK : EndReason.SILENT);
        }
        return Optional.empty();
    }

    private Optional<EndReason> cross(ServerPlayer player, double along, int shift) {
        passes++;
        lastCrossTick = player.server.getTickCount();
        MiraLia.LOGGER
                .debug("[SFO] {} passage pass {} of {} ({} {} blocks)",
                        player.getGameProfile().getName(), passes, maxPasses,
                        shift < 0 ? "wrapped back" : "wrapped forward", Math.abs(shift));
        if (passes >= maxPasses) {
            // The final pass does not wrap, so the position is kept as it is.
            lastAlong = along;
            return Optional.of(EndReason.SURVIVE);
        }
        // Pending changes belonged to the view before the teleport; drop them.
        pendingNear.clear();
        armedForward = false;
        armedBack = false;
        Direction axis = corridor.axis();
        double dx = axis.getStepX() * shift;
        double dz = axis.getStepZ() * shift;
        // With every axis relative, the client gets the jump as an offset from where it stands and
        // keeps its motion and view angles. The wrap is not felt as a teleport.
        player.connection.teleport(player.getX() + dx, player.getY(), player.getZ() + dz,
                player.getYRot(), player.getXRot(), RelativeMovement.ALL);
        // Matches lastAlong to the teleported position. Keeping the old value would make the next
        // tick see a jump across a plane and wrap a second time.
        lastAlong = along + shift;
        shiftUnderstudy(player, dx, dz);
        // Flinch watching starts only on the first pass.
        if (passes == 1) {
            FlinchTracker.watch(player, "passage", EventFamily.CHANGE);
        }
        onPass(player, currentPass());
        return Optional.empty();
    }

    // ---- passes ---------------------------------------------------------------

    /**
     * Applies the change chosen for this pass, redraws, plays the shift sound,
     * raises the pressure and adds tension. Without mod content every change
     * falls back to an echo.
     */
    void onPass(ServerPlayer player, int pass) {
        PassagePass change = PassagePass.forPass(pass);
        // Without full content, passes that need mod blocks or entities become an echo.
        if (change.usesModContent() && !full) {
            change = PassagePass.ECHO;
        }
        switch (change) {
            case MISSING_TORCH -> {
                // Take away the torch closest to the middle of the loop.
                removeOneTorch(false);
            }
            case WRONG_WALL -> torchesToWrongWall();
            case ORE_RETURNS -> oreReturns(player);
            case SPIKE_AND_SCRATCH -> spikeAndScratch(player);
            case SIGN -> sign(player);
            case UNDERSTUDY -> understudyAhead(player);
            default -> { }
        }
        apply(player);
        // Six blocks ahead along the axis and one block up.
        Vec3 ahead = player.position().add(Vec3.atLowerCornerOf(corridor.axis().getNormal()).scale(6)).add(0, 1, 0);
        CueSender.queue(player, Cue.sound(ModSounds.PASS_SHIFT, ahead, 0.25f));
        raisePressure(player);
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        TensionModel.addEvent(player, director, TENSION_PER_PASS);
    }

    private void setOverride(Cell cell, BlockState state) {
        // The first time a cell changes, its previous state stays pending
        // until the player no longer sees it.
        if (!pendingNear.containsKey(cell)) {
            // Must be read before the put below, so the pending value is what was shown before the
            // change. If a cell changes again before it settles, the oldest shown state is kept,
            // not the intermediate one.
            pendingNear.put(cell, layout(cell));
        }
        overrides.put(cell, state);
    }

    /** Starts the quiet tunnel pressure sound, if it is not already playing. */
    private void startPressure(ServerPlayer player) {
        if (pressureCue < 0) {
            pressureCue = CueSender.queue(player, Cue.sustain(ModSounds.TUNNEL_PRESSURE,
                    player.position(), PRESSURE_START, 1f, SoundSource.AMBIENT, 0, false, true));
            pressureSince = player.server.getTickCount();
        }
    }

    /** Replace the tunnel sustain with one that is louder and lower the more
     * passes have been made. */
    private void raisePressure(ServerPlayer player) {
        // Ends the old sustain before a new one is queued, so only one plays. This also starts the
        // sound when none is running.
        if (pressureCue >= 0) {
            CueSender.queue(player, Cue.end(pressureCue));
        }
        // Example: 3 passes give volume 0.45 and pitch 0.94. Volume reaches the 0.85 cap at 7
        // passes, and pitch reaches its 0.8 floor at 10.
        float volume = Math.min(PRESSURE_MAX, PRESSURE_START + PRESSURE_STEP * passes);
        float pitch = Math.max(0.8f, 1f - 0.02f * passes);
        pressureCue = CueSender.queue(player, Cue.sustain(ModSounds.TUNNEL_PRESSURE,
                player.position(), volume, pitch, SoundSource.AMBIENT, 0, false, true));
        pressureSince = player.server.getTickCount();
    }

    /** Replaces one torch of the first lap with air and returns its cell and
     * former state. With {@code nearest} the first torch found is taken,
     * otherwise the one closest to the middle of the loop. */
    @Nullable
    private Removed removeOneTorch(boolean nearest) {
        List<Cell> torches = torchCells();
        if (torches.isEmpty()) {
            return null;
        }
        // torchCells runs from k 0 up, so the first torch is the one nearest the lap start.
        Cell pick = torches.get(0);
        if (!nearest) {
            int mid = length / 2;
            for (Cell c : torches) {
                // Strict comparison: on a tie the lower k is kept. Example: length 10, torches at
                // k 2 and 8 keeps k 2.
                if (Math.abs(c.k() - mid) < Math.abs(pick.k() - mid)) {
                    pick = c;
                }
            }
        }
        BlockState torch = layout(pick);
        setOverride(pick, Blocks.AIR.defaultBlockState());
        return new Removed(pick, torch);
    }

    /** Moves every torch to the opposite side of the corridor. Without any
     * torch, one wall torch is placed in the middle of the loop. */
    private void torchesToWrongWall() {
        List<Cell> torches = torchCells();
        Map<Cell, BlockState> moved = new LinkedHashMap<>();
        for (Cell c : torches) {
            BlockState state = layout(c);
            Optional<Map.Entry<Cell, BlockState>> target = mirrored(c, state);
            setOverride(c, Blocks.AIR.defaultBlockState());
            target.ifPresent(t -> moved.put(t.getKey(), t.getValue()));
        }
        // Placement is a second loop because every torch is first cleared to air. Placing inside
        // the first loop would let a later torch's clearing erase a torch already moved onto that
        // cell. A target that held another torch now reads as air and can be filled.
        for (Map.Entry<Cell, BlockState> e : moved.entrySet()) {
            // Only place onto air or another torch.
            if (layout(e.getKey()).isAir() || isTorch(layout(e.getKey()))) {
                setOverride(e.getKey(), e.getValue());
            }
        }
        if (torches.isEmpty()) {
            int k = length / 2;
            int lo = sliceLo(k);
            Cell c = new Cell(k, lo, 1);
            if (layout(c).isAir() && PassageDetector.solid(playerLevel, corridor.at(offset + k, lo - 1, 1))) {
                // Stands on the lo edge at height 1, only where the block beyond that edge is
                // solid.
                setOverride(c, Blocks.WALL_TORCH.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, corridor.lateral()));
            }
        }
    }

    private Optional<Map.Entry<Cell, BlockState>> mirrored(Cell c, BlockState state) {
        Direction side = corridor.lateral();
        int lo = sliceLo(c.k());
        int hi = sliceHi(c.k());
        // Reflects across the slice. Example: lo 2, hi 5 maps lat 2 to 5 and 3 to 4. With lo 2, hi
        // 4, lat 3 maps onto itself.
        int mirrorLat = lo + hi - c.lat();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // A wall torch facing along the corridor has no opposite wall to move to.
            if (facing.getAxis() != side.getAxis()) {
                return Optional.empty();
            }
            BlockState flipped = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing.getOpposite());
            // The torch moves to the far wall edge and faces back, whatever lateral it stood at.
            int lat = facing == side ? hi : lo;
            return Optional.of(Map.entry(new Cell(c.k(), lat, c.dy()), flipped));
        }
        if (mirrorLat != c.lat()) {
            return Optional.of(Map.entry(new Cell(c.k(), mirrorLat, c.dy()), state));
        }
        // A standing torch on the corridor's centre line mirrors onto itself;
        // turn it into its wall variant instead.
        BlockState wall = wallVariant(state);
        if (wall == null) {
            return Optional.empty();
        }
        return Optional.of(Map.entry(new Cell(c.k(), lo, c.dy()),
                wall.setValue(BlockStateProperties.HORIZONTAL_FACING, side)));
    }

    @Nullable
    private static BlockState wallVariant(BlockState standing) {
        if (standing.is(Blocks.TORCH)) {
            return Blocks.WALL_TORCH.defaultBlockState();
        }
        if (standing.is(Blocks.SOUL_TORCH)) {
            return Blocks.SOUL_WALL_TORCH.defaultBlockState();
        }
        if (standing.is(Blocks.REDSTONE_TORCH)) {
            return Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                    .setValue(RedstoneTorchBlock.LIT,
                            standing.getValue(RedstoneTorchBlock.LIT));
        }
        // Any other torch block has no wall variant here, so it is removed with no replacement.
        return null;
    }

    /** Puts an ore the player actually mined into a wall of the loop. */
    private void oreReturns(ServerPlayer player) {
        // Prefer a wall with no torch nearby.
        Cell wall = findWall(player, true);
        if (wall == null) {
            return;
        }
        BlockState real = realA(player.serverLevel(), wall);
        BlockState ore = matchHost(minedOre(player), real);
        // Showing the block the wall already is would change nothing, so no override is made.
        if (ore.getBlock() != real.getBlock()) {
            setOverride(wall, ore);
        }
    }

    /**
     * The ore to show, chosen from the player's mining log in this dimension;
     * coal ore when there is none.
     */
    private BlockState minedOre(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        List<Ledger.OreRecord> ores = ledger.oreLog();
        BlockPos mid = midpoint();
        // Newest ore mined within 24 blocks, else within 128, else the newest at all.
        Ledger.OreRecord here = null;
        Ledger.OreRecord near = null;
        Ledger.OreRecord newest = null;
        // Walks the log from its end, so the first match in each radius is the latest entry. 24
        // and 128 blocks are compared squared, as 576 and 16384.
        for (int i = ores.size() - 1; i >= 0; i--) {
            Ledger.OreRecord ore = ores.get(i);
            if (ore.pos().dimension() != dimension || !usableOre(player, ore)) {
                continue;
            }
            if (newest == null) {
                newest = ore;
            }
            double distSq = ore.pos().pos().distSqr(mid);
            if (here == null && distSq <= 24 * 24) {
                here = ore;
            }
            if (near == null && distSq <= 128 * 128) {
                near = ore;
            }
        }
        Ledger.OreRecord best = here != null ? here : near != null ? near : newest;
        if (best != null) {
            return BuiltInRegistries.BLOCK.get(best.ore()).defaultBlockState();
        }
        return Blocks.COAL_ORE.defaultBlockState();
    }

    private static boolean usableOre(ServerPlayer player, Ledger.OreRecord ore) {
        Block block = BuiltInRegistries.BLOCK.get(ore.ore());
        // Only full, solid blocks without a block entity.
        return block != Blocks.AIR
                && block.defaultBlockState().isCollisionShapeFullBlock(player.level(), BlockPos.ZERO)
                && !block.defaultBlockState().hasBlockEntity();
    }

    /**
     * The variant of the ore that fits the host rock: the {@code deepslate_}
     * variant in deepslate or tuff, the plain one elsewhere, if that variant
     * is registered.
     */
    static BlockState matchHost(BlockState ore, BlockState host) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(ore.getBlock());
        String path = id.getPath();
        boolean deepHost = host.is(Blocks.DEEPSLATE) || host.is(Blocks.TUFF);
        String wanted = null;
        // Example: coal_ore in deepslate becomes deepslate_coal_ore, and deepslate_iron_ore in
        // stone becomes iron_ore. If the wanted id is not registered in the same namespace, the
        // ore is returned unchanged.
        if (deepHost && !path.startsWith("deepslate_")) {
            wanted = "deepslate_" + path;
        } else if (!deepHost && path.startsWith("deepslate_")) {
            wanted = path.substring("deepslate_".length());
        }
        if (wanted != null) {
            ResourceLocation other = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), wanted);
            Optional<Block> variant = BuiltInRegistries.BLOCK.getOptional(other);
            if (variant.isPresent()) {
                return variant.get().defaultBlockState();
            }
        }
        return ore;
    }

    private void spikeAndScratch(ServerPlayer player) {
        // Two slices past the middle, but never the last slice. Example: length 10 gives min(8, 6)
        // = 6; length 3 gives min(1, 2) = 1.
        int k = Math.min(length - 2, length / 2 + 1);
        int lat = (sliceLo(k) + sliceHi(k)) / 2;
        Cell floor = new Cell(k, lat, 0);
        if (layout(floor).isAir()) {
            setOverride(floor, ModBlocks.SPIKE_MARK.get().defaultBlockState()
                    .setValue(SpikeMarkBlock.FACING, corridor.axis()));
        }
        Cell wall = findWallNear(player, k);
        if (wall != null) {
            int deaths = player.getData(ModAttachments.LEDGER).deathCount();
            ScratchedStoneBlock block = ModBlocks.SCRATCHED_STONE.get();
            setOverride(wall, block.withMarks(deaths));
        }
    }

    /** Places a wall sign with the player's lines on the first free spot past
     * the middle of the loop that has a solid wall behind it, and owes a
     * script page on the floor in front of it. */
    private void sign(ServerPlayer player) {
        for (int step = 0; step < length - 4; step++) {
            // Starts two past the middle and wraps round. Example: length 10 tries k 7, 8, 9, 0,
            // 1, 2 (length - 4 steps).
            int k = Math.floorMod(length / 2 + 2 + step, length);
            int lo = sliceLo(k);
            Cell cell = new Cell(k, lo, 1);
            if (!layout(cell).isAir()) {
                continue;
            }
            BlockPos wall = corridor.at(offset + k, lo - 1, 1);
            if (PassageDetector.solid(player.level(), wall)) {
                BlockState sign = Blocks.OAK_WALL_SIGN.defaultBlockState()
                        .setValue(WallSignBlock.FACING, corridor.lateral());
                signTexts.put(cell, signLines(player));
                setOverride(cell, sign);
                // The page is owed once per passage; a later sign does not owe another after one
                // has dropped.
                if (!pageDropped) {
                    pageOwed = corridor.at(offset + k, (sliceLo(k) + sliceHi(k)) / 2, 0);
                }
                return;
            }
        }
    }

    /** Drops one real script page at {@code floor}, at most once per passage. */
    private void dropScriptPage(ServerPlayer player, BlockPos floor) {
        // Set before the load check, so a page owed onto an unloaded spot is forfeited, not
        // retried.
        pageDropped = true;
        ServerLevel level = player.serverLevel();
        if (!level.isLoaded(floor)) {
            return;
        }
        ItemStack page = ScriptPageWriter.create(player, player.getRandom());
        ItemEntity item = new ItemEntity(level,
                floor.getX() + 0.5, floor.getY() + 0.05, floor.getZ() + 0.5,
                page, 0, 0, 0);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /** The four sign lines: a fixed first line, a blank one and two lines keyed
     * to the player's habit, written in the player's chat style. */
    static List<Component> signLines(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        String habit = PassageManager.habitKey(ledger);
        Language language = Language.getInstance();
        String[] lines = {
                language.getOrDefault(SIGN_KEY_PREFIX + "line1"),
                "",
                language.getOrDefault(SIGN_KEY_PREFIX + habit + ".line1"),
                language.getOrDefault(SIGN_KEY_PREFIX + habit + ".line2")
        };
        ChatStyle style = ChatStyle.of(ledger);
        List<Component> out = new ArrayList<>(4);
        for (String line : lines) {
            out.add(Component.literal(style.apply(line)));
        }
        return out;
    }

    /**
     * How this player's own chat reads: whether lines start capitalised and
     * end with full stops or ellipses. Commands are ignored.
     */
    record ChatStyle(boolean capitalise, boolean stops, boolean ellipses) {
        static ChatStyle of(Ledger ledger) {
            List<Ledger.ChatLine> chat = ledger.chat();
            int lines = 0, capital = 0, stop = 0, ellipsis = 0;
            for (Ledger.ChatLine line : chat) {
                String text = line.text().strip();
                if (text.isEmpty() || text.startsWith("/")) {
                    continue;
                }
                lines++;
                char first = text.charAt(0);
                if (Character.isUpperCase(first)) {
                    capital++;
                }
                if (text.endsWith("...") || text.endsWith("\u2026")) {
                    ellipsis++;
                } else if (text.endsWith(".")) {
                    stop++;
                }
            }
            // Too little chat to judge: keep full stops, change nothing else.
            if (lines < 3) {
                return new ChatStyle(false, true, false);
            }
            // Capitalise when more than half the lines start with a capital. Keep stops when at
            // least 30% end in a stop or ellipsis. Use ellipses when at least 25% do. Example: 10
            // lines with 6 capitals, 2 stops and 1 ellipsis gives capitalise (12 > 10) and stops
            // (30 >= 30), but not ellipses (4 < 10).
            return new ChatStyle(capital * 2 > lines,
                    (stop + ellipsis) * 10 >= lines * 3,
                    ellipsis * 4 >= lines);
        }

        /** Re-dress one ready sign line in this player's style. */
        String apply(String line) {
            if (line.isEmpty()) {
                return line;
            }
            String out = line.strip();
            // Only a trailing full stop is re-styled. Other endings stay, and capitalising never
            // lowers a letter.
            if (out.endsWith(".") && !out.endsWith("...")) {
                out = out.substring(0, out.length() - 1);
                if (ellipses) {
                    out = out + "...";
                } else if (stops) {
                    out = out + ".";
                }
            }
            if (capitalise && !out.isEmpty()) {
                out = Character.toUpperCase(out.charAt(0)) + out.substring(1);
            }
            return out;
        }
    }

    /** Takes a torch away and spawns the understudy one lap ahead carrying it,
     * walking on down the corridor. If no understudy can be spawned, a
     * silhouette is shown a few blocks behind the player instead. */
    private void understudyAhead(ServerPlayer player) {
        Removed torch = removeOneTorch(true);
        ItemStack carried = new ItemStack(
                torch == null ? Items.TORCH : torch.state().getBlock().asItem());
        // A block without an item gives an empty stack; fall back to a torch.
        if (carried.isEmpty()) {
            carried = new ItemStack(Items.TORCH);
        }
        ServerLevel level = player.serverLevel();
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        UnderstudyStage stage = director.understudyStage();
        float yaw = corridor.axis().toYRot();
        if (ServerConfig.understudyEnabled() && stage != UnderstudyStage.NONE) {
            // The same slice in the next lap, kept within 2..length-1 and clamped to the corridor
            // end. Example: torch at k 4, offset 4, length 10 spawns at slice 18.
            int k = Mth.clamp(torch == null ? 3 : torch.cell().k(), 2, length - 1);
            int i = Math.min(corridor.length() - 1, offset + length + k);
            BlockPos feet = corridor.at(i, midLat(i), 0);
            UnderstudyEntity entity = ModEntities.UNDERSTUDY.get().create(level);
            if (entity != null) {
                String name = player.getGameProfile().getName();
                entity.setTarget(player.getUUID(), name,
                        stage == UnderstudyStage.STAND_IN
                                ? NameTypos.typo(name)
                                : null);
                entity.setStage(stage);
                entity.setShadow(stage == UnderstudyStage.PERFECT);
                // Hidden from everyone else from the start.
                entity.setPublic(false);
                entity.addTag(PassageManager.ENTITY_TAG);
                entity.setItemSlot(EquipmentSlot.MAINHAND, carried);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // Nothing the understudy wears can be dropped.
                    entity.setDropChance(slot, 0f);
                }
                entity.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, 0f);
                entity.setYHeadRot(yaw);
                entity.setYBodyRot(yaw);
                if (level.addFreshEntity(entity)) {
                    understudy = entity.getUUID();
                    walkOn(entity);
                    return;
                }
            }
        }
        // No understudy: a silhouette three blocks behind the player instead.
        double behind = corridor.along(player.getX(), player.getZ()) - 3.0;
        if (behind >= 0) {
            int i = Mth.clamp(Mth.floor(behind), 0, corridor.length() - 1);
            BlockPos feet = corridor.at(i, midLat(i), 0);
            CueSender.queue(player, Cue.onlooker(Vec3.atBottomCenterOf(feet), yaw,
                    OnlookerForm.SILHOUETTE, Cue.OnlookerPose.IDLE, false, 30));
        }
    }

    /** Sends the understudy down the corridor to the end of the last copy. */
    void walkOn(UnderstudyEntity entity) {
        // Laps 0 to COPIES end at offset + 3 * length, the end of the last copy.
        int target = Math.min(corridor.length() - 1, offset + 3 * length);
        BlockPos goal = corridor.at(target, midLat(target), 0);
        entity.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(),
                goal.getZ() + 0.5, 1.0);
    }

    /**
     * Moves the understudy by the same lap the player was teleported, so it
     * stays where the player left it relative to the loop.
     */
    private void shiftUnderstudy(ServerPlayer player, double dx, double dz) {
        if (understudyEntity(player) instanceof UnderstudyEntity entity && entity.isAlive()) {
            entity.teleportTo(entity.getX() + dx, entity.getY(), entity.getZ() + dz);
            walkOn(entity);
        }
    }

    /** Discards the understudy once it has finished walking and the player
     * cannot see it; forgets it once it is gone. */
    private void tickUnderstudy(ServerPlayer player) {
        if (understudy == null) {
            return;
        }
        if (understudyEntity(player) instanceof UnderstudyEntity entity && entity.isAlive()) {
            // Discarded only after the walk ends and out of the player's sight, so it never
            // vanishes in view.
            if (entity.getNavigation().isDone()
                    && !Sightlines.canSee(player, entity.getEyePosition())) {
                discardUnderstudy(player);
            }
        } else {
            // Gone or not loaded: forget it without discarding.
            understudy = null;
        }
    }

    void discardUnderstudy(ServerPlayer player) {
        if (understudyEntity(player) instanceof UnderstudyEntity entity) {
            entity.discard();
        }
        understudy = null;
    }

    @Nullable
    private Entity understudyEntity(ServerPlayer player) {
        if (understudy == null) {
            return null;
        }
        ServerLevel level = player.server.getLevel(dimension);
        return level == null ? null : level.getEntity(understudy);
    }

    @Nullable
    public UUID understudyId() {
        return understudy;
    }

    @Nullable
    UUID releaseUnderstudy() {
        UUID id = understudy;
        understudy = null;
        return id;
    }

    // ---- slices ---------------------------------------------------------------

    private int sliceLo(int k) {
        int i = Mth.clamp(offset + k, 0, corridor.length() - 1);
        return corridor.lo()[i];
    }

    private int sliceHi(int k) {
        int i = Mth.clamp(offset + k, 0, corridor.length() - 1);
        return corridor.hi()[i];
    }

    /**
     * Takes a corridor slice index, unlike sliceLo and sliceHi, which take a lap slice.
     */
    private int midLat(int slice) {
        int i = Mth.clamp(slice, 0, corridor.length() - 1);
        return (corridor.lo()[i] + corridor.hi()[i]) / 2;
    }

    private BlockState realA(Level level, Cell c) {
        return level.getBlockState(corridor.at(offset + c.k(), c.lat(), c.dy()));
    }

    /**
     * Changes win over the real first-lap block, read from the level last stored by apply.
     */
    private BlockState layout(Cell c) {
        BlockState override = overrides.get(c);
        if (override != null) {
            return override;
        }
        return realA(playerLevel, c);
    }

    private static boolean isTorch(BlockState state) {
        return state.getBlock() instanceof BaseTorchBlock;
    }

    private List<Cell> torchCells() {
        List<Cell> out = new ArrayList<>();
        for (int k = 0; k < length; k++) {
            // Uses the union with copy 1's slice, so torches in cells wider or taller than the
            // first lap's slice count too.
            for (Cell c : crossSection(k, 1)) {
                if (isTorch(layout(c))) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Whether the block has no fluid and no collision shape, so it can be walked through. */
    private static boolean nonCollidable(Level level, BlockPos pos, BlockState state) {
        return state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty();
    }

    // ---- cells ------------------------------------------------------------------

    /**
     * All cells of slice {@code k}, spanning the wider and taller of the first
     * lap's slice and the matching slice of copy {@code copy}.
     */
    private List<Cell> crossSection(int k, int copy) {
        int ia = Mth.clamp(offset + k, 0, corridor.length() - 1);
        int ib = Mth.clamp(offset + copy * length + k, 0, corridor.length() - 1);
        int lo = Math.min(corridor.lo()[ia], corridor.lo()[ib]);
        // Example: first lap lat 0..2, height 3, and copy lat -1..2, height 4 give lat -1..2, dy
        // 0..3, 16 cells.
        int hi = Math.max(corridor.hi()[ia], corridor.hi()[ib]);
        int h = Math.max(corridor.height()[ia], corridor.height()[ib]);
        List<Cell> cells = new ArrayList<>((hi - lo + 1) * h);
        for (int lat = lo; lat <= hi; lat++) {
            for (int dy = 0; dy < h; dy++) {
                cells.add(new Cell(k, lat, dy));
            }
        }
        return cells;
    }

    /** A plain wall cell, searched outward from the middle of the loop,
     * preferably one without a torch nearby. */
    @Nullable
    private Cell findWall(ServerPlayer player, boolean preferNoTorch) {
        int mid = length / 2;
        for (int step = 0; step < length; step++) {
            // Visits slices outward from the middle: step 0,1,2,3,4 give offsets 0,-1,+1,-2,+2.
            // Example: length 10 visits k 5,4,6,3,7, wrapping with floorMod. The side flips every
            // two steps (left, left, right, right, ...), so each slice is tried on one side only.
            int k = Math.floorMod(mid + ((step & 1) == 0 ? (step / 2) : -(step / 2 + 1)), length);
            Cell wall = wallCell(player, k, ((step & 2) == 0));
            if (wall == null) {
                continue;
            }
            if (!preferNoTorch || !hasTorchNear(k)) {
                return wall;
            }
        }
        // When every wall found has a torch near it, repeats once without that preference. The
        // inner call passes false, so it does not recurse again.
        return preferNoTorch ? findWall(player, false) : null;
    }

    @Nullable
    private Cell findWallNear(ServerPlayer player, int k) {
        for (int d = 0; d <= 3; d++) {
            for (int sign : new int[]{1, -1}) {
                int kk = k + d * sign;
                if (kk < 0 || kk >= length) {
                    continue;
                }
                Cell wall = wallCell(player, kk, true);
                // Fall back to the other wall.
                if (wall == null) {
                    wall = wallCell(player, kk, false);
                }
                if (wall == null || overrides.containsKey(wall)) {
                    continue;
                }
                return wall;
            }
        }
        return null;
    }

    @Nullable
    private Cell wallCell(ServerPlayer player, int k, boolean leftSide) {
        // One block beyond the slice edge, at height 1, read from the real level rather than from
        // the layout.
        int lat = leftSide ? sliceLo(k) - 1 : sliceHi(k) + 1;
        Cell c = new Cell(k, lat, 1);
        // Cells already changed are not reused.
        if (overrides.containsKey(c)) {
            return null;
        }
        BlockPos pos = corridor.at(offset + k, lat, 1);
        BlockState state = player.level().getBlockState(pos);
        return state.isCollisionShapeFullBlock(player.level(), pos) && !state.hasBlockEntity() ? c : null;
    }

    private boolean hasTorchNear(int k) {
        for (int kk = k - 1; kk <= k + 1; kk++) {
            if (kk < 0 || kk >= length) {
                continue;
            }
            for (Cell c : crossSection(kk, 1)) {
                if (isTorch(layout(c))) {
                    return true;
                }
            }
        }
        return false;
    }

    private BlockPos posA(Cell c) {
        return corridor.at(offset + c.k(), c.lat(), c.dy());
    }

    private boolean outOfSight(ServerPlayer player, BlockPos pos) {
        // More than 80 degrees from the view direction counts as unseen.
        return Sightlines.angleTo(player, Vec3.atCenterOf(pos)) > HIDDEN_ANGLE;
    }

    /** Release buffered near-field changes (and the owed page) once the
     * player no longer looks toward them. */
    private void settleUnseen(ServerPlayer player) {
        if (pendingNear.isEmpty() && pageOwed == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Iterator<Map.Entry<Cell, BlockState>> it = pendingNear.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Cell, BlockState> e = it.next();
            BlockPos pos = posA(e.getKey());
            if (outOfSight(player, pos)) {
                it.remove();
                // Out of view, the cell can switch to its new state unseen.
                show(player, level, pos, layout(e.getKey()), e.getKey());
            }
        }
        if (pageOwed != null && !pageDropped && outOfSight(player, pageOwed)) {
            BlockPos floor = pageOwed;
            pageOwed = null;
            dropScriptPage(player, floor);
        }
    }

    // ---- rendering ------------------------------------------------------------

    /**
     * Redraws the player's illusions: the changed and pending cells of the
     * first lap, the same changes in each copy, the copies painted to look like
     * the first lap, and walk-through blocks past the copies hidden.
     */
    void apply(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        playerLevel = level;
        Set<Cell> near = new LinkedHashSet<>(overrides.keySet());
        near.addAll(pendingNear.keySet());
        for (Cell c : near) {
            // Cells still pending show their old state until settleUnseen finds them out of view.
            // The copies below take the new state at once, because the player always stands in the
            // first lap.
            BlockState want = pendingNear.containsKey(c) ? pendingNear.get(c) : layout(c);
            show(player, level, posA(c), want, c);
        }
        for (int copy = 1; copy <= COPIES; copy++) {
            for (Map.Entry<Cell, BlockState> e : overrides.entrySet()) {
                Cell c = e.getKey();
                int i = offset + copy * length + c.k();
                if (i < corridor.length()) {
                    show(player, level, corridor.at(i, c.lat(), c.dy()), e.getValue(), c);
                }
            }
        }
        for (int copy = 1; copy <= COPIES; copy++) {
            for (int k = 0; k < length; k++) {
                int i = offset + copy * length + k;
                if (i >= corridor.length()) {
                    break;
                }
                for (Cell c : crossSection(k, copy)) {
                    // Changed cells were painted in the loop above. Skipping them keeps this pass
                    // from overwriting a change with the first lap's real block.
                    if (overrides.containsKey(c)) {
                        continue;
                    }
                    BlockPos pa = posA(c);
                    BlockPos pb = corridor.at(i, c.lat(), c.dy());
                    BlockState realA = level.getBlockState(pa);
                    BlockState realB = level.getBlockState(pb);
                    // Only walk-through blocks are copied from the first lap. Anywhere either side
                    // has a collision shape, the copy shows its own real block, which matches the
                    // level, so show() reverts any illusion there. Collision in the copies
                    // therefore always matches what the server simulates, and the player never
                    // walks into an invisible wall or through a painted one.
                    BlockState want = nonCollidable(level, pa, realA) && nonCollidable(level, pb, realB)
                            ? realA : realB;
                    show(player, level, pb, want, null);
                }
            }
        }
        // Past the copies, walk-through blocks are hidden.
        for (int i = offset + 3 * length; i < corridor.length(); i++) {
            for (int lat = corridor.lo()[i]; lat <= corridor.hi()[i]; lat++) {
                for (int dy = 0; dy < corridor.height()[i]; dy++) {
                    BlockPos pos = corridor.at(i, lat, dy);
                    BlockState real = level.getBlockState(pos);
                    if (!real.isAir() && nonCollidable(level, pos, real)) {
                        show(player, level, pos, Blocks.AIR.defaultBlockState(), null);
                    }
                }
            }
        }
    }

    private void show(ServerPlayer player, ServerLevel level, BlockPos pos,
                      BlockState want, @Nullable Cell cell) {
        if (touched.contains(pos)) {
            return;
        }
        BlockState real = level.getBlockState(pos);
        Integer id = shownIds.get(pos);
        // The illusion may have been reverted elsewhere; forget the stale id so it is treated as a
        // new illusion.
        if (id != null && IllusionManager.get(player, id).isEmpty()) {
            shownIds.remove(pos);
            shownStates.remove(pos);
            id = null;
        }
        // The real block already matches: drop any illusion here.
        if (want == real) {
            if (id != null) {
                IllusionManager.revert(player, id);
                shownIds.remove(pos);
                shownStates.remove(pos);
            }
            return;
        }
        // Already showing this exact state; sending it again would only add traffic.
        if (id != null && shownStates.get(pos) == want) {
            return;
        }
        // New illusions stop at the cap; a later apply retries.
        if (id == null && shownIds.size() >= MAX_OWN_ILLUSIONS) {
            return;
        }
        Optional<Integer> shown = IllusionManager.show(player, pos, want, RevertCondition.neverReal());
        if (shown.isPresent()) {
            // Stored immutable so a position that is later mutated cannot corrupt the maps.
            shownIds.put(pos.immutable(), shown.get());
            shownStates.put(pos.immutable(), want);
            List<Component> text = cell == null ? null : signTexts.get(cell);
            if (text != null) {
                sendSignText(player, level, pos, want, text);
            }
        } else if (id != null) {
            // The new state could not be shown; remove the old illusion too.
            IllusionManager.revert(player, id);
            shownIds.remove(pos);
            shownStates.remove(pos);
        }
    }

    /** The illusion packet only sets the block state, so the text of an
     * illusory wall sign is sent to this player as block entity data. */
    private static void sendSignText(ServerPlayer player, ServerLevel level, BlockPos pos,
                                     BlockState state, List<Component> lines) {
        if (!(state.getBlock() instanceof WallSignBlock)) {
            return;
        }
        SignText text = new SignText();
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            text = text.setMessage(i, lines.get(i));
        }
        // If encoding fails, the error is logged and the sign shows without text.
        Optional<Tag> encoded = SignText.DIRECT_CODEC.encodeStart(
                        level.registryAccess().createSerializationContext(NbtOps.INSTANCE), text)
                .resultOrPartial(MiraLia.LOGGER::error);
        if (encoded.isEmpty()) {
            return;
        }
        // A detached sign entity, never added to the level, used only to build this player's
        // packet.
        SignBlockEntity sign = new SignBlockEntity(pos.immutable(), state);
        CompoundTag tag = sign.getUpdateTag(level.registryAccess());
        tag.put("front_text", encoded.get());
        // Waxed, so the client does not try to open an edit screen for it.
        tag.putBoolean("is_waxed", true);
        sign.setLevel(level);
        player.connection.send(ClientboundBlockEntityDataPacket.create(sign, (be, access) -> tag));
    }

    /** Leaves a position the player interacted with to the real world from now on. */
    void touch(BlockPos pos) {
        // Later show calls leave this position alone for the rest of the passage.
        touched.add(pos.immutable());
        shownIds.remove(pos);
        shownStates.remove(pos);
    }

    /** Reverts every shown illusion and ends the pressure sound. */
    void cleanup(ServerPlayer player) {
        for (Integer id : List.copyOf(shownIds.values())) {
            IllusionManager.revert(player, id);
        }
        shownIds.clear();
        shownStates.clear();
        endPressure(player);
    }

    /** Hands the shown illusions to the caller without reverting them and ends
     * the pressure sound. */
    Map<BlockPos, Integer> release(ServerPlayer player) {
        // The caller takes the ids; the maps are cleared so a later cleanup reverts nothing.
        Map<BlockPos, Integer> out = new LinkedHashMap<>(shownIds);
        shownIds.clear();
        shownStates.clear();
        endPressure(player);
        return out;
    }

    private void endPressure(ServerPlayer player) {
        if (pressureCue >= 0) {
            CueSender.queue(player, Cue.end(pressureCue));
            pressureCue = -1;
        }
    }

    /** Test-debug: the block the loop lays out at lap slice {@code i}, lateral
     * {@code lat}, height {@code dy}. */
    public BlockState layoutAt(ServerPlayer player, int i, int lat, int dy) {
        playerLevel = player.level();
        return layout(new Cell(i, lat, dy));
    }

    /** Test-debug: the sign lines placed at that cell, if any. */
    public Optional<List<Component>> signAt(int i, int lat, int dy) {
        return Optional.ofNullable(signTexts.get(new Cell(i, lat, dy)));
    }

    /** Test-only: apply a pass's change without walking the loop. */
    void debugPass(ServerPlayer player, int pass) {
        // Raises passes so the pressure matches the pass, but never lowers it.
        passes = Math.max(passes, pass - 1);
        onPass(player, pass);
    }

    /** Test-only: settle the pending changes as if the player had looked away. */
    public void debugSettle(ServerPlayer player) {
        // Drops the pending old states without waiting, so apply shows the new ones at once.
        pendingNear.clear();
        apply(player);
    }

    public enum EndReason {
        /**
         * Non-escapes use -1; escapes use 0, 1 or 2.
         */
        BREAK(0), LOOK(1), SURVIVE(2), SILENT(-1), COMMAND(-1);

        private final int escapeKind;

        EndReason(int escapeKind) {
            this.escapeKind = escapeKind;
        }

        public int escapeKind() {
            return escapeKind;
        }

        public boolean isEscape() {
            return escapeKind >= 0;
        }

        /** Only escapes linger. */
        public boolean lingers() {
            return isEscape();
        }
    }

    /** A cell of the loop, as offsets from the start of the lap so every copy
     * matches. */
    record Cell(int k, int lat, int dy) {
    }

    /**
     * A removed cell and the state it had before.
     */
    private record Removed(Cell cell, BlockState state) {
    }
}
