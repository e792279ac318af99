/*
 * Runs one game test that sets up a mock survival player and a few blocks in an empty template,
 * then walks the Hearth resolution and several Change beats in a fixed order, each step checking
 * world and ledger state right after the previous one changed it. Failures are collected as
 * messages instead of thrown, so later stages still run and the final revert can be judged. The
 * bed placed first is reused by the sleep check, and the torch, chest, mark and grass edits are
 * all undone together by one revert near the end. The cleanup in the finally block clears the
 * override and removes the player before the test reports success or the first five problems.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeInfo;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeReverts;
import com.miralia.somethingfeelsoffremasteredmod.events.change.SecondBedEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Checks the Hearth and the Change in one run with a mock player:
 *  1. Without beds and counted sleeps the Hearth is the world spawn;
 *     with three counted sleeps in the same bed, that bed becomes the Hearth.
 *  2. A Hearth override wins over the bed.
 *  3. torch_shift moves a placed wall torch to a neighbouring spot.
 *  4. wrong_slot reorders the items in an opened chest without losing any.
 *  5. spike_mark is held back before the Confirmation and placed after it;
 *     worn_ground turns the grass under a long-walked cell into a path.
 *  6. second_bed makes the own bed refuse sleep on the night it appears.
 *  7. Reverting all changes restores torch, items, mark, ground and the second bed.
 * The test cleans up after itself (revert for the edits, override removed, player removed).
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class HearthChangeGameTests {

    /**
     * Template name shared by the annotation below; the test builds everything it needs itself, so
     * the structure only provides bounds.
     */
    public static final String EMPTY = "empty";

    /**
     * The whole body runs within this one call and ends with succeed or fail, so the tick timeout
     * only bounds a hang.
     */
    @GameTest(template = EMPTY, batch = "sfo_hearth_change", timeoutTicks = 400)
    public static void hearthAndChange(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The UUID is derived from the fixed name with nameUUIDFromBytes, so every run gets the
        // same player UUID and the same attached ledger key.
        ServerPlayer player = mockPlayer(helper, "sfo-hearth-change");
        // Every ledger edit below writes straight into this player's attachment, which is why the
        // test resets the relevant parts before relying on them.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Gathering messages lets a failing stage be reported without skipping the stages after
        // it.
        List<String> problems = new ArrayList<>();
        long day = 0L;
        AABB bounds = helper.getBounds();
        // All positions below are offsets from the minimum corner of the test bounds, floored to a
        // block.
        BlockPos origin = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        try {
            // === 1. No beds: the Hearth is the world spawn ===
            BlockPos foot = origin.offset(1, 1, 2);
            // The head sits one block south of the foot because the bed faces south and a bed's
            // head lies in its facing direction.
            BlockPos head = origin.offset(1, 1, 3);
            BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
            // Each half is set on its own because setBlock places a single block state, not the
            // whole bed.
            level.setBlock(foot, bed.setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_ALL);
            level.setBlock(head, bed.setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_ALL);
            // Put the descent into the phase the beats are tested in and reset the ledger state.
            DescentManager.setPhase(level.getServer(), DescentPhase.HOUSE_LIGHTS);
            // Clearing this flag puts the spike_mark stage into its before-Confirmation state.
            ledger.clearFlag("CONFIRMATION_DONE");
            // Override, sleeps, beds, night cells, marks and container habits are all emptied so
            // the resolutions below depend only on what this test adds.
            ledger.home().setHearthOverride(null);
            ledger.home().recentSleeps().clear();
            ledger.home().beds().clear();
            ledger.routine().nightCells().clear();
            ledger.routine().marks().clear();
            ledger.habits().containers().clear();
            // Drops the cached anchor; it is repeated after every ledger change so resolve
            // recomputes instead of returning a stale Hearth.
            HearthManager.invalidate(player);

            Optional<HearthAnchor> anchor = HearthManager.resolve(player);
            check(problems, anchor.isPresent() && anchor.get().kind() == HearthAnchor.Kind.WORLD_SPAWN,
                    "no beds, no nights: the Hearth should be the world spawn, got " + anchor
                            + " (bed head " + head + ")");

            // Three counted sleeps in the same bed - and it becomes the Hearth.
            GlobalPos bedPos = GlobalPos.of(level.dimension(), head);
            // Three calls for the same bed, with second arguments 0, 1 and 2 and a fixed third
            // argument of 22.
            for (int i = 0; i < 3; i++) ledger.home().countSleep(bedPos, i, 22);
            HearthManager.invalidate(player);
            anchor = HearthManager.resolve(player);
            // The expected position is the head, because the sleeps were counted at the head's
            // GlobalPos.
            check(problems, anchor.isPresent() && anchor.get().kind() == HearthAnchor.Kind.BED
                            && anchor.get().blockPos().equals(head),
                    "three counted sleeps: the Hearth should be that bed, got " + anchor);

            // === 2. The override wins ===
            GlobalPos far = GlobalPos.of(level.dimension(), head.offset(4000, 0, 4000));
            // A position 4000 blocks east and south in the same dimension; the resolved anchor
            // must carry it with the override flag and kind HAUNT.
            ledger.home().setHearthOverride(far);
            HearthManager.invalidate(player);
            anchor = HearthManager.resolve(player);
            check(problems,
                    anchor.isPresent() && anchor.get().override()
                            && anchor.get().pos().equals(far)
                            && anchor.get().kind() == HearthAnchor.Kind.HAUNT,
                    "the override should win, got " + anchor);

            // === 3. torch_shift: a real torch, a real move ===
            // A stone wall for the torch to hang on.
            for (int x = 2; x <= 4; x++) {
                // Stone at x 2 to 4 on z 0 backs the torch at (3,1,1) and both side cells (2,1,1)
                // and (4,1,1), so a torch moved one step west or east still has a wall behind it.
                level.setBlock(origin.offset(x, 1, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            BlockPos torch = origin.offset(3, 1, 1);
            level.setBlock(torch, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH),
                    Block.UPDATE_ALL);
            // Post the placement as the player's own so it is recorded.
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, torch), level.getBlockState(torch.north()), player));
            // The result must be DELIVERED; any other value fails this stage.
            StageManager.TriggerResult shift = StageManager.trigger(player, "torch_shift", true);
            // A move counts only if the original cell is now air and a wall torch stands in the
            // west or east neighbour.
            boolean moved = level.getBlockState(torch).isAir()
                    && (level.getBlockState(torch.west()).is(Blocks.WALL_TORCH)
                        || level.getBlockState(torch.east()).is(Blocks.WALL_TORCH));
            check(problems, shift == StageManager.TriggerResult.DELIVERED && moved,
                    "torch_shift: " + shift + ", moved " + moved + ", torch "
                            + level.getBlockState(torch) + ", wall " + level.getBlockState(torch.north()));

            // === 4. wrong_slot: an opened chest gets its slots reordered ===
            BlockPos chestPos = origin.offset(0, 1, 4);
            level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            // The cast relies on setBlock having created a chest block entity at this position.
            ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(chestPos);
            chest.setItem(0, new ItemStack(Items.DIRT, 5));
            chest.setItem(1, new ItemStack(Items.COBBLESTONE, 3));
            // Count an opening of the chest as a habit.
            ledger.habits().countContainerOpen(GlobalPos.of(level.dimension(), chestPos),
                    ResourceLocation.withDefaultNamespace("chest"));
            StageManager.TriggerResult slot = StageManager.trigger(player, "wrong_slot", true);
            int dirt = 0;
            int cobble = 0;
            // Summing over every slot checks that items were moved, not lost: a correct reorder
            // still totals 5 dirt and 3 cobblestone.
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack s = chest.getItem(i);
                dirt += s.is(Items.DIRT) ? s.getCount() : 0;
                cobble += s.is(Items.COBBLESTONE) ? s.getCount() : 0;
            }
            // Changed means at least one of the two filled slots no longer holds its original
            // item.
            boolean changed = !chest.getItem(0).is(Items.DIRT) || !chest.getItem(1).is(Items.COBBLESTONE);
            check(problems, slot == StageManager.TriggerResult.DELIVERED && changed && dirt == 5 && cobble == 3,
                    "wrong_slot: " + slot + ", changed " + changed + ", dirt " + dirt + ", cobble " + cobble);

            // === 5. spike_mark: held back before the Confirmation, placed after it ===
            BlockPos markPos = origin.offset(2, 1, 2);
            // A mark with value 120 on the cell the spike should later appear in, recorded for day
            // 0.
            ledger.routine().addMark(GlobalPos.of(level.dimension(), markPos), 120, 0.0F, day);
            // Before the flag is set the beat must not report DELIVERED and the cell must stay
            // air.
            StageManager.TriggerResult early = StageManager.trigger(player, "spike_mark", true);
            check(problems, early != StageManager.TriggerResult.DELIVERED && level.getBlockState(markPos).isAir(),
                    "spike_mark must wait for the Confirmation (law 2), got " + early
                            + ", " + level.getBlockState(markPos));
            ledger.setFlag("CONFIRMATION_DONE");
            StageManager.TriggerResult spike = StageManager.trigger(player, "spike_mark", true);
            check(problems,
                    spike == StageManager.TriggerResult.DELIVERED
                            && level.getBlockState(markPos).is(ModBlocks.SPIKE_MARK.get()),
                    "spike_mark: " + spike + ", " + level.getBlockState(markPos));
            // Cleared again so the remaining beats run in the before-Confirmation state.
            ledger.clearFlag("CONFIRMATION_DONE");

            // === 6. worn_ground: a path under a long-walked cell ===
            BlockPos grass = origin.offset(4, 0, 4);
            // The grass sits at y 0 so the marked cell for this stage is the block above it at y
            // 1.
            level.setBlock(grass, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // A mark of 600 ticks on the cell above the grass.
            ledger.routine().addMark(GlobalPos.of(level.dimension(), grass.above()), 600, 0.0F, day);
            // Success needs both a DELIVERED result and the grass turned into a dirt path.
            StageManager.TriggerResult worn = StageManager.trigger(player, "worn_ground", true);
            check(problems, worn == StageManager.TriggerResult.DELIVERED
                            && level.getBlockState(grass).is(Blocks.DIRT_PATH),
                    "worn_ground: " + worn + ", ground " + level.getBlockState(grass)
                            + ", above " + level.getBlockState(grass.above()));

            // === 7. second_bed: a second bed and a refused night ===
            ledger.home().setHearthOverride(null);
            // The override is removed and the cache dropped, so second_bed no longer sees the far
            // override as the Hearth.
            HearthManager.invalidate(player);
            StageManager.TriggerResult second = StageManager.trigger(player, "second_bed", true);
            check(problems, second == StageManager.TriggerResult.DELIVERED && ChangeInfo.secondBedStands(player),
                    "second_bed: " + second);

            // The event is posted directly at the own bed's head; the check expects a listener to
            // set OTHER_PROBLEM on it.
            CanPlayerSleepEvent sleep = NeoForge.EVENT_BUS
                    .post(new CanPlayerSleepEvent(player, head, null));
            check(problems, sleep.getProblem() == Player.BedSleepingProblem.OTHER_PROBLEM,
                    "your own bed must refuse you on the night the second bed appears, got "
                            + String.valueOf(sleep.getProblem()));

            // The own bed is refused only on the night the second bed appears, never after the next dawn.
            long today = DayClock.dayIndex();
            // Ticks per game day; today times 24000 plus 13000 is 13000 ticks into day today, and
            // plus 23900 is 23900 ticks into it.
            long dayTicks = 24000L;
            check(problems,
                    // The night of the appearance: refused.
                    SecondBedEvent.refusesOwnBed(today * dayTicks + 13000L, today, today)
                    // The next day: no longer refused.
                    && !SecondBedEvent.refusesOwnBed(today * dayTicks + 13000L, today, today + 1L)
                    // Many days later: no longer refused.
                    && !SecondBedEvent.refusesOwnBed(today * dayTicks + 23900L, today, today + 5L)
                    // Without a recorded appearance time: refused on the same day only.
                    && SecondBedEvent.refusesOwnBed(Long.MIN_VALUE, today, today)
                    && !SecondBedEvent.refusesOwnBed(Long.MIN_VALUE, today, today + 1L)
                    && !SecondBedEvent.refusesOwnBed(Long.MIN_VALUE, Long.MIN_VALUE, today),
                    "second_bed: the own bed must be refused on its first night only, never after the next dawn");

            // === 8. Revert all changes and check that each one is undone ===
            ChangeReverts.Result reverted = ChangeReverts.revertAll(level.getServer(), player.getUUID());
            // These checks read the live world and the same chest block entity after revertAll, so
            // each one shows whether that specific edit was undone.
            check(problems, level.getBlockState(torch).is(Blocks.WALL_TORCH), "revert: the torch is back");
            check(problems, chest.getItem(0).is(Items.DIRT) && chest.getItem(1).is(Items.COBBLESTONE),
                    "revert: the slots are back");
            check(problems, level.getBlockState(markPos).isAir(),
                    "revert: the spike mark is gone, " + level.getBlockState(markPos));
            check(problems, level.getBlockState(grass).is(Blocks.GRASS_BLOCK), "revert: the grass is back");
            check(problems, !ChangeInfo.secondBedStands(player), "revert: the second bed is forgotten");
            // The scan covers the 5 by 3 by 5 box from the origin, 75 positions, and counts every
            // bed block, so one bed counts as two halves.
            int beds = 0;
            for (BlockPos p : BlockPos.betweenClosed(origin, origin.offset(4, 2, 4))) {
                if (level.getBlockState(p).getBlock() instanceof BedBlock) beds++;
            }
            check(problems, beds == 2, "revert: only the player's own bed remains (" + beds + " bed halves)");
            // Only lower bounds are checked on the revert counts, so extra reverted items do not
            // fail the test.
            check(problems, reverted.props() >= 3 && reverted.edits() >= 2,
                    "revert counts: " + reverted);
        } catch (Throwable t) {
            // Catching Throwable turns assertion errors and exceptions alike into a problem, and
            // the finally block still cleans up.
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] hearth/change failed", t);
        } finally {
            // Runs whether or not a stage threw, so the override never outlives the test.
            ledger.home().setHearthOverride(null);
            removePlayer(player);
        }
        // The verdict is given only after cleanup, so a failing test still leaves no player
        // behind.
        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            // All problems are logged above, but the failure message carries at most the first
            // five.
            helper.fail(problems.size() + " problem(s): "
                    + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
        }
    }

    /**
     * Records the message only when the condition is false.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Builds a server player that joins through an in-memory connection and stands inside the test
     * area.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // The profile's UUID comes from the name bytes, so a given name always maps to the same
        // UUID.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass forces isSpectator and isCreative to return false, so game-mode
        // checks see an ordinary survival player.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return false;
            }
        };
        // The connection is bound to an EmbeddedChannel so it has a working Netty channel without
        // a socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Sets up the mod's network registry for this mock connection before the player is placed.
        NetworkRegistry.configureMockConnection(connection);
        // Adding the player to the server's player list makes it visible to code that looks
        // players up there.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // The relative point (2.5, 1.0, 2.5) is the centre of cell (2,1,2), converted to world
        // coordinates.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0.0F, 0.0F);
        return player;
    }

    /**
     * Removes the player only if the list still holds it, and logs a warning instead of throwing
     * so cleanup cannot replace the test's own result.
     */
    private static void removePlayer(ServerPlayer player) {
        try {
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn(
                    "[SFO gametest] could not remove {}", player.getGameProfile().getName(), e);
        }
    }
}
