/*
 * Game tests that copy a small build into a numbered Wings plot and check what happens to items
 * there. Each test places blocks in the empty template, snapshots them with HearthSnapshots, and
 * turns the snapshot into a DreamPlan through WingsHarness. It then runs a staged sequence from
 * helper.onEachTick, where `stage` and `stageTick` decide which checks run on which tick. A
 * per-test Run collects failed checks instead of stopping at the first one, owns the joined
 * players and the standIn, and reports once in end(). The shared LAST_SESSION map lets dreaming()
 * explain a session that disappeared.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamBuilder;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamPlan;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamReturn;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamSession;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamType;
import com.miralia.somethingfeelsoffremasteredmod.dream.InventorySnapshot;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsCopy;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsDimension;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsHarness;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsPlots;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsPropBlock;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Item tests for the Wings: copied automation moves nothing, chests keep their
 * contents, no cart can enter the Wings, a logout mid-dream returns every item
 * exactly once, the janitor leaves an offline dreamer's plot alone, and dying
 * in the Wings keeps the armour, the offhand and the crafting grid.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class WingsItemGameTests {

    /**
     * Template name used by all four tests; every block in a build is placed afterwards with
     * helper.setBlock.
     */
    private static final String EMPTY = "empty";

    /**
     * Each test works on its own plot number, passed to copyPlan, copyBase, pinPlot and
     * standInPlot, so copies and pinned plots of different tests do not overlap.
     */
    private static final int PLOT_HOPPER = 9101;
    private static final int PLOT_LOGOUT = 9102;
    private static final int PLOT_JANITOR = 9103;
    private static final int PLOT_DEATH = 9104;

    /**
     * 20 * 80 = 1600 ticks, which is 80 seconds at 20 ticks per second; it is both the game-test
     * timeout and the duration given to standInPlot.
     */
    private static final int TIMEOUT = 20 * 80;

    /**
     * Places a working hopper build, checks the plan before building, and queues a PlotJob whose
     * callback sets stage 1. Stage 1 checks placement and item capabilities, then fills the top
     * chest. Stage 2 runs 40 ticks later, checks that nothing moved, queues a clearing job and
     * ends.
     */
    @GameTest(template = EMPTY, batch = "sfo_wings_items_hopper", timeoutTicks = TIMEOUT)
    public static void copiedAutomationMovesNothing(GameTestHelper helper) {
        ServerLevel world = helper.getLevel();
        // The Run starts at stage 0, and nothing happens on ticks until the build callback moves
        // it to stage 1.
        Run run = new Run(helper);

        // A 5x3x5 working build: chests top and bottom with a hopper chain
        // between them, a furnace, a dropper, a dispenser, a crafter and a
        // brewing stand.
        BlockState eastHopper = Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.EAST);
        // The top chest sits on the east-facing hopper at (1,2,1), which feeds the default
        // down-facing hopper at (2,2,1), which feeds the bottom chest at (2,1,1). In a normal
        // world this chain would carry items from the top chest into the bottom one.
        helper.setBlock(new BlockPos(1, 3, 1), Blocks.CHEST.defaultBlockState());
        helper.setBlock(new BlockPos(1, 2, 1), eastHopper);
        helper.setBlock(new BlockPos(2, 2, 1), Blocks.HOPPER.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.CHEST.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.FURNACE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.DROPPER.defaultBlockState());
        helper.setBlock(new BlockPos(1, 1, 3), Blocks.DISPENSER.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.CRAFTER.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.BREWING_STAND.defaultBlockState());

        // The snapshot starts at relative (0,1,0), so plan offsets are one lower in y. The top
        // chest at (1,3,1) becomes base.offset(1,2,1), and the bottom chest at (2,1,1) becomes
        // base.offset(2,0,1).
        CompoundTag snapshot = HearthSnapshots.take(world, helper.absolutePos(new BlockPos(0, 1, 0)), new Vec3i(5, 3, 5));
        // When no snapshot is taken, the test fails at once, before any plan, job or tick handler
        // exists.
        if (snapshot == null) {
            helper.fail("could not snapshot the test build");
            return;
        }
        // The plan is built from the snapshot and is only read here; the world is changed later by
        // the queued PlotJob.
        DreamPlan plan = WingsHarness.copyPlan(DreamType.WRONG_HOUSE, PLOT_HOPPER, DreamBuilder.readTemplate(snapshot));
        BlockPos base = WingsHarness.copyBase(PLOT_HOPPER);
        BlockPos topChest = base.offset(1, 2, 1);
        BlockPos bottomChest = base.offset(2, 0, 1);

        // The copied machines are props of the original block, with no block
        // entity of their own.
        List<BlockPos> movers = List.of(base.offset(1, 1, 1), base.offset(2, 1, 1), base.offset(3, 0, 1),
                base.offset(3, 0, 3), base.offset(1, 0, 3), base.offset(2, 0, 3), base.offset(3, 1, 3));
        // Parallel to movers: entry i is the block that movers.get(i) was copied from. For
        // example, index 0 is the hopper from (1,2,1), now at base.offset(1,1,1). Reordering one
        // list without the other breaks every check in the loop below.
        List<Block> originals = List.of(Blocks.HOPPER, Blocks.HOPPER, Blocks.FURNACE, Blocks.DROPPER,
                Blocks.DISPENSER, Blocks.CRAFTER, Blocks.BREWING_STAND);
        // For each mover, the planned state must be a WingsPropBlock whose original() is the
        // matching block; otherwise the message records the block's registry key and the planned
        // state.
        for (int i = 0; i < movers.size(); i++) {
            BlockState planned = plan.get(movers.get(i));
            run.check(planned.getBlock() instanceof WingsPropBlock prop && prop.original() == originals.get(i),
                    "the plan copies " + BuiltInRegistries.BLOCK.getKey(originals.get(i)) + " as " + planned);
        }
        // Only the first mover, the east-facing hopper, is checked in detail: prop.original(state)
        // must give back the exact east-facing state, and its shape against an empty getter at the
        // origin must equal the real hopper's shape.
        BlockState copiedHopper = plan.get(movers.get(0));
        if (copiedHopper.getBlock() instanceof WingsPropBlock prop) {
            run.check(prop.original(copiedHopper).equals(eastHopper), "the copied hopper lost its state: " + copiedHopper);
            run.check(copiedHopper.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                    .equals(eastHopper.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)),
                    "the copied hopper has another shape");
        }
        // Chests are expected as real chest blocks in the plan, not as props, so later code can
        // read them as Containers.
        run.check(plan.get(topChest).is(Blocks.CHEST) && plan.get(bottomChest).is(Blocks.CHEST),
                "the chests were not copied");

        // The job id carries the plot number. The callback ignores its argument and only sets
        // stage 1; whether the build worked is read on the next tick through job.succeeded().
        DreamBuilder.PlotJob job = new DreamBuilder.PlotJob("dream.test_items:" + PLOT_HOPPER, world,
                PLOT_HOPPER, plan.box(), plan, done -> run.stage = 1);
        ServerScheduler.queue(job);

        MinecraftServer server = world.getServer();
        // Runs every tick until run.done is set. The stage checks make each branch run once.
        helper.onEachTick(() -> {
            if (run.done) {
                return;
            }
            try {
                // Moving to stage 2 first makes this branch run only once, even when it returns
                // early.
                if (run.stage == 1) {
                    run.stage = 2;
                    run.stageTick = server.getTickCount();
                    // A failed build ends the run with the job's failure text and skips every
                    // other check.
                    if (!job.succeeded()) {
                        run.problems.add("the copy was not built: " + job.failure());
                        run.end();
                        return;
                    }
                    // Counts plan entries whose world state is not the identical BlockState
                    // instance; any nonzero count is reported.
                    long wrong = plan.blocks().entrySet().stream()
                            .filter(e -> world.getBlockState(e.getKey()) != e.getValue())
                            .count();
                    run.check(wrong == 0, wrong + " copied blocks are not in place");
                    // Each copied mover must have no block entity, and WingsCopy.unsafeAt must
                    // report false at its position.
                    for (BlockPos pos : movers) {
                        run.check(world.getBlockEntity(pos) == null,
                                "a copied item mover has a block entity at " + pos);
                        run.check(!WingsCopy.unsafeAt(world, pos),
                                "a copied block still handles items at " + pos);
                    }
                    // Outside the dream the copied chest is a chest.
                    IItemHandler outside = world.getCapability(Capabilities.ItemHandler.BLOCK, topChest, Direction.DOWN);
                    // This query runs before standInPlot, so it sees the chest as a normal 27-slot
                    // chest outside the Wings.
                    run.check(outside != null && outside.getSlots() == 27,
                            "the copied chest is not a chest outside the Wings");

                    // Inside the stand-in Wings, automation reaches nothing.
                    run.standIn = WingsHarness.standInPlot(world, PLOT_HOPPER, TIMEOUT);
                    // The same query after standInPlot must give a handler with 0 slots; a null
                    // handler also fails the check, with "no handler" in the message.
                    IItemHandler inside = world.getCapability(Capabilities.ItemHandler.BLOCK, topChest, Direction.DOWN);
                    run.check(inside != null && inside.getSlots() == 0,
                            "automation still reaches the chest in the Wings: "
                                    + (inside == null ? "no handler" : inside.getSlots() + " slots"));

                    // Items put in the copied chest must not be moved by anything.
                    Container chest = (Container) world.getBlockEntity(topChest);
                    // Items are put in directly through the Container, not through automation;
                    // stage 2 checks these same 16 diamonds and 1 sword.
                    chest.setItem(0, new ItemStack(Items.DIAMOND, 16));
                    chest.setItem(1, new ItemStack(Items.DIAMOND_SWORD));

                    // A hopper minecart may not enter the Wings, and cannot
                    // pull from the chest above it.
                    MinecartHopper cart = new MinecartHopper(EntityType.HOPPER_MINECART, world);
                    // Centred one block below the top chest, the position where the copied hopper
                    // base.offset(1,1,1) stands.
                    cart.setPos(topChest.getX() + 0.5, topChest.getY() - 1.0, topChest.getZ() + 0.5);
                    // addFreshEntity must return false. suckInItems is then called directly on the
                    // cart that was not added, so pulling is checked even without the cart being
                    // in the world.
                    run.check(!world.addFreshEntity(cart), "a hopper minecart entered the Wings");
                    run.check(!HopperBlockEntity.suckInItems(world, cart), "a hopper minecart took from a Wings chest");
                    run.check(cart.isEmpty(), "the hopper minecart holds something");
                    // Even a cart that exists offers no automation handler.
                    IItemHandler cartHandler = cart.getCapability(Capabilities.ItemHandler.ENTITY_AUTOMATION, Direction.UP);
                    // Either no automation handler or one with 0 slots passes.
                    run.check(cartHandler == null || cartHandler.getSlots() == 0,
                            "a cart in the Wings is open to automation");
                    // A chest minecart is tried at base.offset(0,0,-2) and must also be refused by
                    // addFreshEntity.
                    MinecartChest chestCart = new MinecartChest(EntityType.CHEST_MINECART, world);
                    chestCart.setPos(Vec3.atBottomCenterOf(base.offset(0, 0, -2)));
                    run.check(!world.addFreshEntity(chestCart), "a chest minecart entered the Wings");

                } else if (run.stage == 2 && server.getTickCount() - run.stageTick >= 40) {
                    run.stage = 3;
                    Container top = (Container) world.getBlockEntity(topChest);
                    Container bottom = (Container) world.getBlockEntity(bottomChest);
                    // The top chest must still hold exactly 16 diamonds and 1 sword; if the block
                    // entity is missing, the message says "no chest".
                    run.check(top != null && countIn(top, Items.DIAMOND) == 16 && countIn(top, Items.DIAMOND_SWORD) == 1,
                            "the copied chest's items moved: "
                                    + (top == null ? "no chest" : countIn(top, Items.DIAMOND) + " diamonds"));
                    // The bottom chest, at the end of the copied hopper chain, must stay empty.
                    run.check(bottom != null && bottom.isEmpty(),
                            "items reached the chest at the end of the hopper chain");
                    // No item entity or item-holding entity is in the copy.
                    run.check(world.getEntitiesOfClass(Entity.class, AABB.of(plan.box()),
                            e -> e instanceof ItemEntity || WingsCopy.itemHolder(e)).isEmpty(),
                            "an item entity is in the copy");

                    // Clear the plot again.
                    ServerScheduler.queue(new DreamBuilder.PlotJob("dream.test_items_clear:" + PLOT_HOPPER, world,
                            PLOT_HOPPER, plan.box(), null, done -> { }));
                    run.end();
                }
            } catch (GameTestAssertException rethrow) {
                throw rethrow;
            } catch (RuntimeException e) {
                run.threw(e);
            }
        });
    }

    /**
     * Starts a dream with a chest and a barrel, spreads the player's items into the dream, and
     * disconnects. It checks that everything is back in the pockets at logout, rejoins 5 ticks
     * later, and after 30 more ticks checks that the return was settled with nothing dropped or
     * duplicated.
     */
    @GameTest(template = EMPTY, batch = "sfo_wings_items_logout", timeoutTicks = TIMEOUT)
    public static void logoutMidDreamReturnsEveryItemOnce(GameTestHelper helper) {
        ServerLevel world = helper.getLevel();
        MinecraftServer server = world.getServer();
        String name = "sfo-wings-logout";
        Run run = new Run(helper);

        // A one-level build with a chest and a barrel.
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.BARREL.defaultBlockState());
        // A 5x1x5 snapshot from relative y 1, so the chest at (1,1,1) is base.offset(1,0,1) and
        // the barrel at (3,1,1) is base.offset(3,0,1).
        CompoundTag snapshot = HearthSnapshots.take(world, helper.absolutePos(new BlockPos(0, 1, 0)), new Vec3i(5, 1, 5));
        if (snapshot == null) {
            helper.fail("could not snapshot the test build");
            return;
        }
        BlockPos base = WingsHarness.copyBase(PLOT_LOGOUT);
        BlockPos chestPos = base.offset(1, 0, 1);
        BlockPos barrelPos = base.offset(3, 0, 1);

        // join() also calls WingsHarness.resetPlayer, so the player starts with no earlier dream
        // state.
        ServerPlayer player = run.join(name);
        // The plot is pinned to this player's UUID before the dream starts.
        WingsHarness.pinPlot(server, player.getUUID(), PLOT_LOGOUT);
        Inventory inv = player.getInventory();
        // Slots 0 to 2 are hotbar slots; in the vanilla Inventory, 39 is the head armour slot and
        // 40 is the offhand.
        inv.clearContent();
        inv.setItem(0, new ItemStack(Items.DIAMOND, 20));
        inv.setItem(1, new ItemStack(Items.DIAMOND_SWORD));
        inv.setItem(2, new ItemStack(Items.BREAD, 5));
        inv.setItem(39, new ItemStack(Items.IRON_HELMET));
        inv.setItem(40, new ItemStack(Items.TORCH, 8));
        // The Wings plot is opened before WingsHarness.start, and run.end() closes it.
        run.standIn = WingsHarness.standInPlot(world, PLOT_LOGOUT, TIMEOUT);

        DreamPlan plan = WingsHarness.copyPlan(DreamType.WRONG_HOUSE, PLOT_LOGOUT, DreamBuilder.readTemplate(snapshot));
        // An empty string means the dream started; any other text is the reason it did not, and
        // the test ends with it.
        String problem = WingsHarness.start(player, plan);
        if (!problem.isEmpty()) {
            run.problems.add("the dream did not start: " + problem);
            run.end();
            return;
        }

        // A one-element array lets the tick lambda store the player created by rejoin, since a
        // captured local cannot be reassigned.
        ServerPlayer[] again = new ServerPlayer[1];
        helper.onEachTick(() -> {
            if (run.done) {
                return;
            }
            try {
                long now = server.getTickCount();
                // dreaming() throws if the session is gone; the throw ends the run through
                // threw().
                if (run.stage == 0 && dreaming(player)) {
                    run.stage = 1;
                    run.check(WingsDimension.isWings(player), "dreaming outside the stand-in Wings");
                    Container chest = (Container) world.getBlockEntity(chestPos);
                    Container barrel = (Container) world.getBlockEntity(barrelPos);
                    if (chest == null || barrel == null) {
                        run.problems.add("the dream's chest or barrel is missing");
                        run.end();
                        return;
                    }
                    // Spend from every place a borrowed item can sit: a slot
                    // of the opened chest, the barrel, the cursor, and the
                    // two-by-two crafting grid of the inventory screen.
                    chest.setItem(0, inv.removeItem(0, 12));
                    barrel.setItem(4, inv.removeItem(1, 1));
                    player.inventoryMenu.setCarried(inv.removeItem(2, 3));
                    player.inventoryMenu.getCraftSlots().setItem(0, inv.removeItem(2, 2));
                    // Disconnecting and then removing from the player list happens in the same
                    // tick, and the checks below expect the items to be back in the inventory
                    // right after the removal returns.
                    player.disconnect();
                    server.getPlayerList().remove(player);
                    // At logout everything lent out is back in the pockets.
                    run.check(count(player, Items.DIAMOND) == 20 && count(player, Items.DIAMOND_SWORD) == 1
                                    && count(player, Items.BREAD) == 5,
                            "at logout the pockets hold " + count(player, Items.DIAMOND) + " diamonds, "
                                    + count(player, Items.DIAMOND_SWORD) + " swords, "
                                    + count(player, Items.BREAD) + " bread");
                    // And the dream's containers are empty.
                    run.check(chest.isEmpty() && barrel.isEmpty(),
                            "the dream's containers were not emptied at logout");
                    // The return attachment must still be pending after logout; it is settled only
                    // at the next login.
                    run.check(player.getData(ModAttachments.DREAM_RETURN).isPending(),
                            "the return is not owed at logout");
                    // itemsAround both counts and discards floor items, so a later count does not
                    // see these ones again.
                    run.check(itemsAround(world, plan, player.position()) == 0, "items were dropped at logout");
                    run.stageTick = now;

                } else if (run.stage == 1 && now - run.stageTick >= 5) {
                    run.stage = 2;
                    again[0] = run.rejoin(name);
                    run.stageTick = now;

                } else if (run.stage == 2 && now - run.stageTick >= 30) {
                    run.stage = 3;
                    ServerPlayer back = again[0];
                    DreamReturn ret = back.getData(ModAttachments.DREAM_RETURN);
                    run.check(!ret.isPending(), "the return is still owed after the login");
                    run.check(!ret.hasOwed(), "items are still kept for later");
                    run.check(!WingsDimension.isWings(back), "still in the Wings after the login");
                    // Nothing is dropped on the way back.
                    int dropped = itemsAround(world, plan, back.position());
                    run.check(dropped == 0, dropped + " items were dropped");
                    // Exact counts catch both loss and duplication; for example, 32 diamonds would
                    // mean the 12 in the chest came back twice.
                    run.check(count(back, Items.DIAMOND) == 20,
                            "diamonds after the return: " + count(back, Items.DIAMOND));
                    run.check(count(back, Items.DIAMOND_SWORD) == 1,
                            "swords after the return: " + count(back, Items.DIAMOND_SWORD));
                    run.check(count(back, Items.BREAD) == 5,
                            "bread after the return: " + count(back, Items.BREAD));
                    // The helmet in slot 39 and the 8 torches in slot 40 were never moved and must
                    // be unchanged.
                    run.check(back.getInventory().getItem(39).is(Items.IRON_HELMET), "the helmet moved");
                    run.check(back.getInventory().getItem(40).getCount() == 8
                                    && back.getInventory().getItem(40).is(Items.TORCH),
                            "the offhand torches changed");
                    run.end();
                }
            } catch (GameTestAssertException rethrow) {
                throw rethrow;
            } catch (RuntimeException e) {
                run.threw(e);
            }
        });
    }

    /**
     * Moves all of a dreamer's items into the dream chest, drops the session, logs the player out
     * and runs the janitor twice while they are offline. It then checks that the chest and the
     * dirty plot are kept, and that after rejoining the items come back and the chest is emptied.
     */
    @GameTest(template = EMPTY, batch = "sfo_wings_items_janitor", timeoutTicks = TIMEOUT)
    public static void janitorSparesOfflineDreamer(GameTestHelper helper) {
        ServerLevel world = helper.getLevel();
        MinecraftServer server = world.getServer();
        String name = "sfo-wings-janitor";
        Run run = new Run(helper);

        // The chest at relative (2,1,2) becomes copyBase(PLOT_JANITOR).offset(2,0,2) under the
        // y-shifted snapshot.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.CHEST.defaultBlockState());
        CompoundTag snapshot = HearthSnapshots.take(world, helper.absolutePos(new BlockPos(0, 1, 0)), new Vec3i(5, 1, 5));
        if (snapshot == null) {
            helper.fail("could not snapshot the test build");
            return;
        }
        BlockPos chestPos = WingsHarness.copyBase(PLOT_JANITOR).offset(2, 0, 2);

        ServerPlayer player = run.join(name);
        WingsHarness.pinPlot(server, player.getUUID(), PLOT_JANITOR);
        Inventory inv = player.getInventory();
        inv.clearContent();
        inv.setItem(0, new ItemStack(Items.EMERALD, 6));
        inv.setItem(1, new ItemStack(Items.GOLDEN_SWORD));
        run.standIn = WingsHarness.standInPlot(world, PLOT_JANITOR, TIMEOUT);

        DreamPlan plan = WingsHarness.copyPlan(DreamType.WRONG_HOUSE, PLOT_JANITOR, DreamBuilder.readTemplate(snapshot));
        String problem = WingsHarness.start(player, plan);
        if (!problem.isEmpty()) {
            run.problems.add("the dream did not start: " + problem);
            run.end();
            return;
        }

        ServerPlayer[] again = new ServerPlayer[1];
        helper.onEachTick(() -> {
            if (run.done) {
                return;
            }
            try {
                long now = server.getTickCount();
                if (run.stage == 0 && dreaming(player)) {
                    run.stage = 1;
                    Container chest = (Container) world.getBlockEntity(chestPos);
                    if (chest == null) {
                        run.problems.add("the dream's chest is missing");
                        run.end();
                        return;
                    }
                    // Moves all 6 emeralds and the golden sword, so the inventory is empty when
                    // the player logs out.
                    chest.setItem(0, inv.removeItem(0, 6));
                    chest.setItem(1, inv.removeItem(1, 1));
                    // Drop the session first, so the logout leaves the return
                    // owed.
                    WingsHarness.dropSession(player.getUUID());
                    player.disconnect();
                    server.getPlayerList().remove(player);
                    run.check(player.getData(ModAttachments.DREAM_RETURN).isPending(),
                            "the return is not owed");
                    // A janitor pass while the dreamer is offline.
                    WingsHarness.runJanitor(server);
                    run.stageTick = now;

                } else if (run.stage == 1 && now - run.stageTick == 30) {
                    // A second janitor pass, still offline.
                    WingsHarness.runJanitor(server);

                } else if (run.stage == 1 && now - run.stageTick >= 80) {
                    run.stage = 2;
                    // The chest must still hold the dreamer's items.
                    BlockEntity blockEntity = world.getBlockEntity(chestPos);
                    // A missing block entity or a non-container becomes null, and the message then
                    // shows the block state found there.
                    Container chest = blockEntity instanceof Container container ? container : null;
                    run.check(chest != null && countIn(chest, Items.EMERALD) == 6
                                    && countIn(chest, Items.GOLDEN_SWORD) == 1,
                            "the janitor touched an offline dreamer's chest: "
                                    + (chest == null ? world.getBlockState(chestPos) : countIn(chest, Items.EMERALD) + " emeralds"));
                    // The plot must still have a dirty box, showing the janitor did not clear it.
                    run.check(WingsPlots.get(server).dirtyBox(PLOT_JANITOR).isPresent(),
                            "the plot was cleared");
                    // Rejoins with the same name and UUID; rejoin skips resetPlayer, so the
                    // pending return is left for the login.
                    again[0] = run.rejoin(name);
                    run.stageTick = now;

                } else if (run.stage == 2 && now - run.stageTick >= 30) {
                    run.stage = 3;
                    ServerPlayer back = again[0];
                    run.check(!back.getData(ModAttachments.DREAM_RETURN).isPending(),
                            "the return is still owed");
                    run.check(count(back, Items.EMERALD) == 6,
                            "emeralds after the return: " + count(back, Items.EMERALD));
                    run.check(count(back, Items.GOLDEN_SWORD) == 1,
                            "golden swords after the return: " + count(back, Items.GOLDEN_SWORD));
                    int dropped = itemsAround(world, plan, back.position());
                    run.check(dropped == 0, dropped + " items were dropped");
                    BlockEntity blockEntity = world.getBlockEntity(chestPos);
                    // Passes when there is no container at the position, or when the container
                    // there is empty.
                    run.check(!(blockEntity instanceof Container container) || container.isEmpty(),
                            "the chest still holds items after the return");
                    run.end();
                }
            } catch (GameTestAssertException rethrow) {
                throw rethrow;
            } catch (RuntimeException e) {
                run.threw(e);
            }
        });
    }

    /**
     * Fills armour, offhand, hotbar and crafting grid, kills the player in the Wings, and checks
     * that nothing drops and the death is marked. It then respawns the player and checks that the
     * new instance has every item and a settled return. All checks run in the single tick where
     * the dream is first seen.
     */
    @GameTest(template = EMPTY, batch = "sfo_wings_items_death", timeoutTicks = TIMEOUT)
    public static void deathInWingsKeepsArmourAndOffhand(GameTestHelper helper) {
        ServerLevel world = helper.getLevel();
        MinecraftServer server = world.getServer();
        String name = "sfo-wings-death";
        Run run = new Run(helper);

        ServerPlayer player = run.join(name);
        WingsHarness.pinPlot(server, player.getUUID(), PLOT_DEATH);
        Inventory inv = player.getInventory();
        inv.clearContent();
        // Slots 36 to 39 are armour from feet to head and 40 is the offhand; hotbar slots 0 to 2
        // hold a bow, 12 bread and 2 sticks.
        inv.setItem(0, new ItemStack(Items.BOW));
        inv.setItem(1, new ItemStack(Items.BREAD, 12));
        inv.setItem(2, new ItemStack(Items.STICK, 2));
        inv.setItem(36, new ItemStack(Items.GOLDEN_BOOTS));
        inv.setItem(37, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        inv.setItem(38, new ItemStack(Items.IRON_CHESTPLATE));
        inv.setItem(39, new ItemStack(Items.DIAMOND_HELMET));
        inv.setItem(40, new ItemStack(Items.SHIELD));
        // Copies of the armour and offhand to compare against after the respawn.
        List<ItemStack> layout = new ArrayList<>();
        // Copies slots 36 to 40 into five entries, where entry i is slot 36 + i.
        for (int slot = 36; slot <= 40; slot++) {
            layout.add(inv.getItem(slot).copy());
        }
        run.standIn = WingsHarness.standInPlot(world, PLOT_DEATH, TIMEOUT);

        // An empty template list gives a plan with no copied blocks; this test needs only the
        // plot.
        DreamPlan plan = WingsHarness.copyPlan(DreamType.WRONG_HOUSE, PLOT_DEATH, List.of());
        String problem = WingsHarness.start(player, plan);
        if (!problem.isEmpty()) {
            run.problems.add("the dream did not start: " + problem);
            run.end();
            return;
        }

        helper.onEachTick(() -> {
            if (run.done) {
                return;
            }
            try {
                // Waits until the session is DREAMING, then runs everything once, since stage
                // becomes 1 at once.
                if (run.stage != 0 || !dreaming(player)) {
                    return;
                }
                run.stage = 1;
                // Put part of the sticks in the crafting grid.
                player.inventoryMenu.getCraftSlots().setItem(0, inv.removeItem(2, 2));
                player.kill();
                // If the kill did not make the player dead or dying, the run ends without checking
                // drops.
                if (!player.isDeadOrDying()) {
                    run.problems.add("the kill did not get through");
                    run.end();
                    return;
                }
                // A death in the Wings drops nothing and is marked.
                run.check(itemsAround(world, plan, player.position()) == 0,
                        "the death dropped items in the Wings");
                run.check(player.getData(ModAttachments.DREAM_RETURN).diedInWings(),
                        "the death was not marked");

                // Respawn, then read the new instance; a stale reference still
                // points at the one that died.
                ServerPlayer fresh = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
                // Adding the new instance makes end() remove it. The dead instance is skipped
                // there because the player list no longer maps the UUID to it.
                run.players.add(fresh);
                Inventory now = fresh.getInventory();
                for (int i = 0; i < layout.size(); i++) {
                    int slot = 36 + i;
                    // ItemStack.matches compares item, count and components, so a changed count or
                    // damage value also fails.
                    run.check(ItemStack.matches(now.getItem(slot), layout.get(i)),
                            "slot " + slot + " holds " + now.getItem(slot) + " after the respawn, expected " + layout.get(i));
                }
                run.check(count(fresh, Items.BOW) == 1, "bows after the respawn: " + count(fresh, Items.BOW));
                run.check(count(fresh, Items.BREAD) == 12,
                        "bread after the respawn: " + count(fresh, Items.BREAD));
                run.check(count(fresh, Items.STICK) == 2,
                        "sticks (the crafting grid) after the respawn: " + count(fresh, Items.STICK));
                DreamReturn ret = fresh.getData(ModAttachments.DREAM_RETURN);
                // After the respawn the return must be fully settled: not pending, no death mark,
                // nothing owed.
                run.check(!ret.isPending() && !ret.diedInWings() && !ret.hasOwed(),
                        "the return was not settled: pending " + ret.isPending()
                                + ", died " + ret.diedInWings() + ", owed " + ret.hasOwed());
                run.check(!DreamManager.isDreaming(fresh), "still dreaming after the respawn");
                run.check(itemsAround(world, plan, fresh.position()) == 0,
                        "items were dropped at the respawn");
                run.end();
            } catch (GameTestAssertException rethrow) {
                throw rethrow;
            } catch (RuntimeException e) {
                run.threw(e);
            }
        });
    }

    /**
     * Mutable state of one test run, changed only from the test method and its tick lambda.
     * `stage` starts at 0, and end() runs its work once even if called again.
     */
    private static final class Run {
        final GameTestHelper helper;
        /**
         * Messages from failed checks; end() succeeds only if this list is empty.
         */
        final List<String> problems = new ArrayList<>();
        /**
         * Every ServerPlayer created by join, rejoin or a respawn, removed in end().
         */
        final List<ServerPlayer> players = new ArrayList<>();
        WingsDimension.StandIn standIn;
        /**
         * Which step the tick handler is on; each test sets it forward and never back.
         */
        int stage;
        /**
         * Server tick count when the current stage began, used to time the next stage.
         */
        long stageTick;
        boolean done;

        Run(GameTestHelper helper) {
            this.helper = helper;
        }

        /**
         * Records the message instead of throwing, so one run reports every failed check together.
         */
        void check(boolean condition, String message) {
            if (!condition) {
                problems.add(message);
            }
        }

        /**
         * Creates a player through mockPlayer, clears its dream state with
         * WingsHarness.resetPlayer, and registers it for removal in end().
         */
        ServerPlayer join(String name) {
            ServerPlayer player = mockPlayer(helper, name);
            WingsHarness.resetPlayer(player);
            players.add(player);
            return player;
        }

        /**
         * Same as join but without resetPlayer, so the player's state is left as placeNewPlayer
         * set it for that UUID.
         */
        ServerPlayer rejoin(String name) {
            ServerPlayer player = mockPlayer(helper, name);
            players.add(player);
            return player;
        }

        /**
         * Logs the exception with its stack trace, records it as a problem, and ends the run.
         */
        void threw(RuntimeException e) {
            MiraLia.LOGGER.error("[SFO gametest] Wings items", e);
            problems.add("threw " + e);
            end();
        }

        /**
         * Returns early when already done, so a second call neither closes the standIn again nor
         * reports twice.
         */
        void end() {
            if (done) {
                return;
            }
            done = true;
            if (standIn != null) {
                standIn.close();
            }
            // Clears LAST_SESSION entries as well as players, so a later test cannot read a
            // session left over from this one.
            for (ServerPlayer player : players) {
                LAST_SESSION.remove(player.getUUID());
                removePlayer(player);
            }
            if (problems.isEmpty()) {
                helper.succeed();
            } else {
                problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
                // The failure message holds only the first five problems; for example, 7 problems
                // are all logged but show as "7 problem(s): " with 5 of them.
                helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
            }
        }
    }

    /**
     * Latest session seen by dreaming() for each UUID, so an error can describe a session after it
     * has gone.
     */
    private static final Map<UUID, DreamSession> LAST_SESSION =
            new ConcurrentHashMap<>();

    /**
     * Whether the player's dream session is DREAMING. Throws if the session is
     * gone, with what the last seen session knew about its end.
     */
    private static boolean dreaming(ServerPlayer player) {
        // On an empty session, removes the last seen one and throws with its ending and its build
        // job's status and failure, or "no session" if none was ever seen. Otherwise it stores the
        // current session and compares its state.
        Optional<DreamSession> session = DreamManager.session(player);
        if (session.isEmpty()) {
            DreamSession last = LAST_SESSION.remove(player.getUUID());
            throw new IllegalStateException("the dream ended before it began: "
                    + (last == null ? "no session"
                    : "ending " + last.ending() + ", build " + last.job().status() + " " + last.job().failure()));
        }
        LAST_SESSION.put(player.getUUID(), session.get());
        return session.get().state() == DreamSession.State.DREAMING;
    }

    /** Removes and counts every item on the floor across the plot and around. */
    private static int itemsAround(ServerLevel level, DreamPlan plan, Vec3 at) {
        int n = 0;
        for (AABB box : List.of(AABB.of(plan.box()).inflate(4), new AABB(at, at).inflate(8))) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
                n += item.getItem().getCount();
                item.discard();
            }
        }
        return n;
    }

    /**
     * Reads a per-item-id count map from InventorySnapshot.countItems; an item that is absent
     * counts as 0.
     */
    private static int count(ServerPlayer player, Item item) {
        return InventorySnapshot.countItems(player.getInventory())
                .getOrDefault(BuiltInRegistries.ITEM.getKey(item), 0);
    }

    /**
     * Sums stack counts of every slot holding the item; an empty container or no match gives 0.
     */
    private static int countIn(Container container, Item item) {
        int n = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(item)) {
                n += container.getItem(slot).getCount();
            }
        }
        return n;
    }

    /**
     * The UUID comes from the name bytes, so the same name always gives the same UUID; join and
     * rejoin depend on this to bring back the same player. isSpectator and isCreative are
     * overridden to return false.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public boolean isSpectator() {
                return false;
            }

            @Override
            public boolean isCreative() {
                return false;
            }
        };
        // An embedded channel gives the mock player a live connection to send to.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is created only for its effect on the connection; the object itself is not
        // kept.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Relative (2.5, 1, 2.5) is the centre of a 5x5 floor at the template's y 1, inside the
        // area each build snapshots.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0, 0);
        return player;
    }

    /**
     * Removes the player only while the list still maps its UUID to this exact instance. A player
     * already removed at logout, or an instance replaced by respawn, is left alone; a failure is
     * logged as a warning so end() can carry on.
     */
    private static void removePlayer(ServerPlayer player) {
        try {
            if (player.server.getPlayerList().getPlayer(player.getUUID()) == player) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}", player.getGameProfile().getName(), e);
        }
    }
}
