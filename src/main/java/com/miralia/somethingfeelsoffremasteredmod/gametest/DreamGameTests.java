package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamBuilder;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamPlan;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamReturn;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamSession;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamType;
import com.miralia.somethingfeelsoffremasteredmod.dream.InventorySnapshot;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsDimension;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsPlots;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsRules;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for dreams: the snapshot rule that decides what leaves the
 * Wings, the per-player return state and its save, plots and the plans built
 * on them, the plot builder, and a full dream cycle through the commands.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class DreamGameTests {

    /**
     * With the class prefix off, this is the template's plain name.
     */
    private static final String EMPTY = "empty";

    /**
     * The whole Wings Chest bargain: what leaves the Wings is what entered,
     * surplus is taken back, a placed Torch is given back. Built with the raw
     * algorithm rather than a real chest so the test covers the rule itself.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100, batch = "sfo_dreams")
    public static void snapshotRule(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper, "sfo-dream-snapshot");
        List<String> problems = new ArrayList<>();
        try {
            player.getInventory().clearContent();
            player.getInventory().add(new ItemStack(Items.DIRT, 5));
            player.getInventory().add(new ItemStack(Items.TORCH, 3));
            player.getInventory().add(new ItemStack(Items.COAL, 4));
            player.getInventory().add(new ItemStack(Items.IRON_PICKAXE, 1));

            DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
            ret.begin(GlobalPos.of(player.level().dimension(), player.blockPosition()),
                    0f, 0f, DreamReturn.Reason.DREAM, InventorySnapshot.capture(player));
            check(problems, ret.isPending(), "begin() did not make the return pending");

            // Inside the Wings: the dreamer picked up dirt and a diamond, placed
            // two torches and used up some coal. A pickaxe was put in the dream chest.
            player.getInventory().add(new ItemStack(Items.DIRT, 4));
            player.getInventory().add(new ItemStack(Items.DIAMOND, 1));
            player.getInventory().removeItem(
                    player.getInventory().findSlotMatchingItem(new ItemStack(Items.TORCH)), 2);
            // One call per placed torch. Without them the two missing torches would not be given
            // back.
            ret.countWingsPlaced(BuiltInRegistries.ITEM.getKey(Items.TORCH));
            ret.countWingsPlaced(BuiltInRegistries.ITEM.getKey(Items.TORCH));
            player.getInventory().removeItem(
                    player.getInventory().findSlotMatchingItem(new ItemStack(Items.COAL)), 3);
            ItemStack fromChest = player.getInventory().removeItem(
                    player.getInventory().findSlotMatchingItem(new ItemStack(Items.IRON_PICKAXE)), 1);

            // A zero-count stack is empty to ItemStack. It sits in the chest list next to the
            // pickaxe and must change nothing: dirt still ends at 5.
            int removed = DreamManager.applySnapshotRule(player, ret, List.of(
                    new ItemStack(Items.DIRT, 0), fromChest));
            ret.clear();

            // 4 extra dirt plus 1 diamond makes 5. Torches, coal and the pickaxe are owed back,
            // not taken, so they don't count here.
            check(problems, removed == 5, "expected 5 surplus items removed, got " + removed);
            // 5 dirt at entry; the 4 picked up and the diamond are the surplus.
            check(problems, count(player, Items.DIRT) == 5, "dirt should be back to 5, is " + count(player, Items.DIRT));
            check(problems, count(player, Items.DIAMOND) == 0, "the diamond left the Wings");
            // 3 at entry, 2 removed leaves 1. The two countWingsPlaced calls must bring it back to
            // 3.
            check(problems, count(player, Items.TORCH) == 3,
                    "placed torches were not given back: " + count(player, Items.TORCH));
            // 4 at entry, 3 used leaves 1. Nothing counted the coal as placed, so only the
            // snapshot can restore it to 4.
            check(problems, count(player, Items.COAL) == 4,
                    "consumed coal was not restored: " + count(player, Items.COAL));
            // Exactly 1: 0 means the chest's pickaxe was lost, and 2 means the snapshot and the
            // chest list both returned it.
            check(problems, count(player, Items.IRON_PICKAXE) == 1,
                    "the pickaxe in the dream chest was not given back, or was duplicated: "
                            + count(player, Items.IRON_PICKAXE));
            check(problems, !ret.isPending(), "clear() left the return pending");

        } catch (Throwable t) {
            // An exception becomes a problem, so finish still reports the test through the helper.
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] snapshotRule", t);
        } finally {
            // The mock player leaves the server even when a check throws. The result is reported
            // only after that.
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * A full inventory whose layout no longer matches the snapshot: the
     * chest's diamonds have to come back without being duplicated. Counted on
     * the diamonds, including any that were dropped on the floor, because a
     * dropped diamond next to the one given back would be the duplication.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100, batch = "sfo_dreams")
    public static void snapshotRuleOverflowNoDupe(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper, "sfo-dream-overflow");
        List<String> problems = new ArrayList<>();
        try {
            var inv = player.getInventory();
            inv.clearContent();
            // Slots 0 to 35 are the main inventory, 36 to 39 the armour, 40 the offhand.
            int last = 35; // the last main-inventory slot
            // 35 full stacks: 35 times 64 is 2240 cobblestone, checked below.
            for (int i = 0; i < last; i++) inv.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            inv.setItem(last, new ItemStack(Items.DIAMOND, 64));
            inv.setItem(40, new ItemStack(Items.STICK, 1));

            DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
            ret.begin(GlobalPos.of(player.level().dimension(), player.blockPosition()),
                    0f, 0f, DreamReturn.Reason.DREAM, InventorySnapshot.capture(player));

            // The diamonds went into the dream chest, and the stick that was in
            // the offhand moved to the freed slot, so the layout is no longer
            // the snapshot's.
            ItemStack chest = inv.removeItemNoUpdate(last);
            // Slot 40 is the offhand. After this, the main inventory is full, the offhand is free,
            // and no slot holds what the snapshot recorded there.
            inv.setItem(last, inv.removeItemNoUpdate(40));

            DreamManager.applySnapshotRule(player, ret, new ArrayList<>(List.of(chest)));
            ret.clear();

            // Diamonds dropped on the floor count as well; every nearby drop is
            // swept away.
            int onFloor = 0;
            // Drops are counted before they are discarded, so none linger in the level.
            for (ItemEntity item : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    player.getBoundingBox().inflate(8))) {
                if (item.getItem().is(Items.DIAMOND)) onFloor += item.getItem().getCount();
                item.discard();
            }
            int total = count(player, Items.DIAMOND) + onFloor;

            // Above 64 means duplication, below 64 means loss.
            check(problems, total == 64, "diamonds after the return: "
                    + total + " (" + onFloor + " dropped), expected 64");
            check(problems, count(player, Items.COBBLESTONE) == 35 * 64,
                    "cobblestone changed: " + count(player, Items.COBBLESTONE));
            check(problems, count(player, Items.STICK) == 1,
                    "the stick changed: " + count(player, Items.STICK));
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] snapshotRuleOverflowNoDupe", t);
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * A return without a snapshot keeps the whole inventory and hands back
     * exactly what is owed. Taking surplus here would steal real items.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100, batch = "sfo_dreams")
    public static void returnWithoutSnapshotKeepsInventory(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper, "sfo-dream-visitor");
        List<String> problems = new ArrayList<>();
        try {
            var inv = player.getInventory();
            inv.clearContent();
            inv.add(new ItemStack(Items.BREAD, 12));
            inv.add(new ItemStack(Items.DIAMOND_SWORD, 1));
            inv.setItem(39, new ItemStack(Items.IRON_HELMET));
            inv.setItem(40, new ItemStack(Items.SHIELD));

            DreamReturn ret = player.getData(ModAttachments.DREAM_RETURN);
            // No pending return, so returnFromWings takes the path without a snapshot.
            ret.clear();
            // The player holds no emeralds, so a count of 3 shows they were handed back exactly
            // once.
            ret.addOwed(new ItemStack(Items.EMERALD, 3));
            check(problems, !ret.isPending(), "a return is pending before the test");

            DreamManager.returnFromWings(player);

            check(problems, count(player, Items.BREAD) == 12, "bread lost: " + count(player, Items.BREAD));
            check(problems, count(player, Items.DIAMOND_SWORD) == 1, "the sword was removed");
            check(problems, inv.getItem(39).is(Items.IRON_HELMET), "the helmet was removed");
            check(problems, inv.getItem(40).is(Items.SHIELD), "the offhand shield was removed");
            check(problems, count(player, Items.EMERALD) == 3,
                    "owed emeralds not handed back: " + count(player, Items.EMERALD));
            check(problems, !ret.hasOwed(), "owed items are still kept");
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] returnWithoutSnapshotKeepsInventory", t);
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * The per-player return state, its save through the codec the server
     * writes with, putting a death's drops back into their slots, and the
     * station lock. One player for all of it: each of these is small, and a
     * game-test run is not.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100, batch = "sfo_dreams")
    public static void dreamReturnHistoryDeathAndStations(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper, "sfo-dream-return-data");
        List<String> problems = new ArrayList<>();
        try {
            // 1. The player's dream memory: last dream, seen set, number.
            DreamReturn ret = new DreamReturn();
            // Five dreams with WRONG_HOUSE twice: 4 distinct seen, a count of 5, and WRONG_HOUSE
            // as the last.
            for (DreamType type : new DreamType[] {DreamType.WRONG_HOUSE, DreamType.WHERE_YOU_FELL,
                    DreamType.HALL_OF_DOORS, DreamType.WAITING_ROOM, DreamType.WRONG_HOUSE}) {
                ret.recordDream(type.id(), 1L);
            }
            check(problems, ret.lastDream().equals(DreamType.WRONG_HOUSE.id()),
                    "the last dream is " + ret.lastDream() + ", expected " + DreamType.WRONG_HOUSE.id());
            check(problems, ret.seen().size() == 4 && ret.dreamCount() == 5,
                    "seen " + ret.seen() + ", count " + ret.dreamCount());

            ret.setDiedInWings(true);
            ret.addOwed(new ItemStack(Items.DIAMOND_SWORD));
            // The save below still expects the died-in-the-Wings mark and the owed sword, so
            // clear() must not drop either of them. Only the pending return goes.
            ret.clear();

            // 2. Through the codec the save uses, with the server's registry
            //    context, so the round trip is the real one.
            RegistryOps<Tag> ops = player.server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            Tag saved = DreamReturn.CODEC.encodeStart(ops, ret).getOrThrow();
            DreamReturn loaded = DreamReturn.CODEC.parse(ops, saved).getOrThrow();
            check(problems, loaded.diedInWings(), "the died-in-the-Wings mark did not survive a save");
            check(problems, loaded.lastDream().equals(DreamType.WRONG_HOUSE.id()), "the last dream did not survive");
            List<ItemStack> owed = loaded.takeOwed();
            check(problems, owed.size() == 1 && owed.get(0).is(Items.DIAMOND_SWORD),
                    "owed items did not survive: " + owed);

            // 3. Death in the Wings: every slot gets its own item back, so a
            //    dream death costs no one their kit.
            var inv = player.getInventory();
            inv.clearContent();
            // Counts 1 to 36 make every main slot distinct. ItemStack.matches compares counts, so
            // a stack put back one slot off shows as a mismatch.
            for (int i = 0; i < 36; i++) inv.setItem(i, new ItemStack(Items.COBBLESTONE, 1 + i));
            // Slots 36 to 39 hold boots to helmet, and 40 the offhand.
            inv.setItem(36, new ItemStack(Items.DIAMOND_BOOTS));
            inv.setItem(37, new ItemStack(Items.DIAMOND_LEGGINGS));
            inv.setItem(38, new ItemStack(Items.DIAMOND_CHESTPLATE));
            inv.setItem(39, new ItemStack(Items.DIAMOND_HELMET));
            inv.setItem(40, new ItemStack(Items.TOTEM_OF_UNDYING));

            var layout = new ArrayList<ItemStack>();
            // Copies, because the stacks themselves are moved into the drops below.
            for (int i = 0; i < inv.getContainerSize(); i++) layout.add(inv.getItem(i).copy());

            // Empty every slot, from the last one down, and put the drops back
            // in that order.
            List<ItemStack> drops = new ArrayList<>();
            // Drops run from slot 40 down to 0, the order a putBack has to cope with.
            for (int i = inv.getContainerSize() - 1; i >= 0; i--) drops.add(inv.removeItemNoUpdate(i));

            DreamReturn deathRet = new DreamReturn();
            // Whatever cannot be put back is kept as owed on deathRet; that is checked below.
            for (ItemStack stack : drops) WingsRules.putBack(inv, layout, stack, deathRet);

            int wrong = 0;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (!ItemStack.matches(inv.getItem(i), layout.get(i))) wrong++;
            }
            check(problems, wrong == 0, wrong + " slots differ after putting a death's drops back");
            check(problems, !deathRet.hasOwed(), "drops were left over although every slot was free");

            // 4. The station lock: work stations are locked in a dream, a
            //    chest is not.
            for (Block block : List.of(Blocks.FURNACE, Blocks.SMOKER, Blocks.BLAST_FURNACE,
                    Blocks.BREWING_STAND, Blocks.CRAFTER, Blocks.HOPPER, Blocks.DISPENSER, Blocks.DROPPER, Blocks.JUKEBOX)) {
                check(problems, WingsRules.workStation(block.defaultBlockState()),
                        BuiltInRegistries.BLOCK.getKey(block) + " still works in a dream");
            }
            check(problems, !WingsRules.workStation(Blocks.CHEST.defaultBlockState()),
                    "a dream chest does not open");

        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] dreamReturnHistoryDeathAndStations", t);
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * The plot map and the plans it produces. No build runs here.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100, batch = "sfo_dreams")
    public static void plotsAndPlans(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-dream-plans");
        List<String> problems = new ArrayList<>();
        try {
            // 1. Plot bookkeeping: stable, distinct, far apart, saved.
            WingsPlots plots = WingsPlots.get(server);
            // Fixed UUIDs give the same keys every run. plotIndex must return the same index when
            // asked again.
            java.util.UUID a = java.util.UUID.nameUUIDFromBytes("sfo-plot-a".getBytes());
            java.util.UUID b = java.util.UUID.nameUUIDFromBytes("sfo-plot-b".getBytes());
            int ia = plots.plotIndex(a);
            int ib = plots.plotIndex(b);
            check(problems, ia != ib && plots.plotIndex(a) == ia, "plot indexes are not stable and distinct");
            check(problems, Math.abs(WingsPlots.centre(ia).getX() - WingsPlots.centre(ib).getX()) >= 2048,
                    "plots are closer than 2048 blocks");

            // inflatedBy(3) around the centre gives a 7 by 7 by 7 box.
            plots.markDirty(ia, new BoundingBox(WingsPlots.centre(ia)).inflatedBy(3));
            CompoundTag saved = plots.save(new CompoundTag(), server.registryAccess());
            // Loaded into a separate copy, so the check reads the saved data and not the live
            // object.
            WingsPlots copy = WingsPlots.load(saved, server.registryAccess());
            check(problems, copy.dirtyBox(ia).isPresent() && copy.plotIndex(a) == ia,
                    "WingsPlots did not survive a save");

            // Cleaning with the same box must remove the dirty box entirely.
            plots.markClean(ia, new BoundingBox(WingsPlots.centre(ia)).inflatedBy(3));
            check(problems, plots.dirtyBox(ia).isEmpty(), "markClean kept the box");

            // 2. The snapshot take/parse round trip, on the test structure.
            BlockPos min = helper.absolutePos(BlockPos.ZERO);
            // A 5 by 3 by 5 region from the test origin. The check below expects the same size
            // back.
            CompoundTag tag = HearthSnapshots.take(level, min, new Vec3i(5, 3, 5));
            check(problems, tag != null, "could not take a snapshot of the test structure");
            if (tag != null) {
                List<DreamBuilder.TemplateBlock> blocks = DreamBuilder.readTemplate(tag);
                check(problems, blocks.stream().anyMatch(t -> !t.state().isAir()), "the snapshot of the test floor parsed to nothing");
                check(problems, DreamBuilder.templateSize(tag).equals(new Vec3i(5, 3, 5)), "snapshot size mismatch");
            }

            // 3. Plans: the ledger seeds the wrong-house plan, every dream gets
            //    a standable arrival inside its plot, and a way out.
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // The spruce door is what hall_of_doors is checked for further down.
            ledger.works().countPlaced(BuiltInRegistries.BLOCK.getKey(Blocks.SPRUCE_DOOR));
            ledger.works().countPlaced(BuiltInRegistries.BLOCK.getKey(Blocks.BIRCH_PLANKS));
            // The fall death goes through the event bus rather than straight into the ledger.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, level.damageSources().fall()));

            int index = plots.plotIndex(player.getUUID());
            for (DreamType type : DreamType.values()) {
                DreamBuilder.Result result = DreamBuilder.plan(player, type, index, null, player.getRandom());
                if (result.plan().isEmpty()) {
                    // wrong_house is allowed to plan nothing when the player
                    // has no house. Any other dream failing to plan is a problem.
                    boolean allowed = type == DreamType.WRONG_HOUSE && result.problem().equals("no_house");
                    check(problems, allowed, type.id() + " could not be planned: " + result.problem());
                    continue;
                }
                DreamPlan plan = result.plan().get();
                // containing floors the spawn point to the block the feet are in.
                BlockPos feet = BlockPos.containing(plan.spawn());
                check(problems, plan.standable(feet), type.id() + ": the arrival point is not standable at " + feet);
                check(problems, WingsPlots.area(index).isInside(feet), type.id() + ": the arrival is outside the plot");
                check(problems, !plan.blocks().isEmpty(), type.id() + ": the plan has no blocks");
                boolean hasEnd = plan.touchSpot().isPresent() || plan.doorExit().isPresent()
                        || plan.foreignBlock().isPresent();
                // WRONG_HOUSE alone may have no touch spot, door exit or foreign block.
                check(problems, hasEnd || type == DreamType.WRONG_HOUSE, type.id() + ": the dream has no way out");
                // Each dream's identifying feature must actually be in its plan.
                switch (type) {
                    case HALL_OF_DOORS -> {
                        check(problems,
                                plan.doorExit().isPresent() && plan.watcher().isPresent(),
                                "hall_of_doors: no open door or no watcher");
                        check(problems, plan.blocks().values().stream().anyMatch(s -> s.is(Blocks.SPRUCE_DOOR)),
                                "hall_of_doors: the player's spruce door is missing");
                    }
                    case WAITING_ROOM -> check(problems, plan.sleeper().isPresent(), "waiting_room: nobody in the bed");
                    case WHERE_YOU_FELL -> check(problems,
                            plan.silent() && plan.touchSpot().isPresent(),
                            "where_you_fell: not silent or no spot to touch");
                    case WRONG_HOUSE -> check(problems, plan.roomTone().isPresent(), "wrong_house: no room tone");
                    default -> {} // the other dreams have no marker of their own
                }
            }
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] plotsAndPlans", t);
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * A waiting_room plan goes through the real builder: the plot is built,
     * checked block by block, then cleared again.
     */
    @GameTest(template = EMPTY, timeoutTicks = 1500, batch = "sfo_dream_build")
    public static void plotJobBuildsAndClears(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = mockPlayer(helper, "sfo-dream-build");
        // A plot index picked from the player's UUID.
        int index = 900 + Math.floorMod(player.getUUID().hashCode(), 50);
        DreamBuilder.Result result = DreamBuilder.plan(player, DreamType.WAITING_ROOM, index, null, player.getRandom());
        // The build needs only the plan, so the player is gone before any job runs.
        removePlayer(player);
        if (result.plan().isEmpty()) {
            helper.fail("waiting_room could not be planned: " + result.problem());
            return;
        }
        DreamPlan plan = result.plan().get();
        BlockPos bed = plan.centre();
        // 0 building, 1 built, 2 clearing, 3 cleared, 4 done, 9 failed
        int[] stage = {0};
        DreamBuilder.PlotJob[] jobs = new DreamBuilder.PlotJob[2];
        // The callback only marks completion. Whether the job succeeded is checked on the next
        // tick.
        jobs[0] = new DreamBuilder.PlotJob("dream.test:" + index, level, index, null, plan, job -> stage[0] = 1);
        ServerScheduler.queue(jobs[0]);
        // Stages 4 and 9 match neither branch, so later ticks do nothing, and succeed or fail is
        // called only once.
        helper.onEachTick(() -> {
            if (stage[0] == 1) {
                if (!jobs[0].succeeded()) {
                    stage[0] = 9;
                    helper.fail("the build failed: " + jobs[0].failure());
                    return;
                }
                if (!level.getBlockState(bed).is(BlockTags.BEDS)) {
                    stage[0] = 9;
                    helper.fail("no bed at the plot centre after the build: " + level.getBlockState(bed));
                    return;
                }
                long wrong = plan.blocks().entrySet().stream()
                        .filter(e -> level.getBlockState(e.getKey()) != e.getValue()).count();
                if (wrong > 0) {
                    stage[0] = 9;
                    helper.fail(wrong + " planned blocks are not in place");
                    return;
                }
                stage[0] = 2;
                // A clear job takes the plan's box and no plan.
                jobs[1] = new DreamBuilder.PlotJob("dream.test_clear:" + index, level, index, plan.box(), null,
                        job -> stage[0] = 3);
                ServerScheduler.queue(jobs[1]);
            } else if (stage[0] == 3) {
                stage[0] = 4;
                // Every planned position must be air again after the clear.
                long left = plan.blocks().keySet().stream().filter(p -> !level.getBlockState(p).isAir()).count();
                if (jobs[1].succeeded() && left <= 0) {
                    helper.succeed();
                } else {
                    helper.fail("the fill left " + left + " blocks (" + jobs[1].failure() + ")");
                }
            }
        });
    }

    /**
     * A dream end to end: the /sfo dream subcommands parse, a waiting_room
     * dream starts in the Wings and is ended, and the player wakes where they
     * were, with the inventory unchanged and no dream shield left on. Without
     * the Wings, a start must be refused instead.
     */
    @GameTest(template = EMPTY, timeoutTicks = 1600, batch = "sfo_dream_cycle")
    public static void dreamCycle(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = mockPlayer(helper, "sfo-dream-cycle");
        var dispatcher = server.getCommands().getDispatcher();
        // Permission 4 runs the admin subcommands, and suppressed output keeps command feedback
        // away from the mock player.
        CommandSourceStack admin = player.createCommandSourceStack()
                .withPermission(4).withSuppressedOutput();
        List<String> problems = new ArrayList<>();

        // Every dream subcommand must parse; a syntax error is a problem.
        for (String command : new String[] {
                "sfo dream end",
                "sfo dream start hall_of_doors sfo-dream-cycle",
                "sfo dream end sfo-dream-cycle",
        }) {
            try {
                // Only a CommandSyntaxException counts as a parse failure; any other throwable is
                // recorded separately.
                dispatcher.execute(command, admin);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                problems.add("/" + command + ": does not parse (" + e.getMessage() + ")");
            } catch (Throwable t) {
                problems.add("/" + command + ": threw " + t);
            }
        }

        // Without the Wings dreams are off, and a start is refused.
        if (!com.miralia.somethingfeelsoffremasteredmod.dream.WingsDimension.exists(server)) {
            MiraLia.LOGGER.info("[SFO gametest] no Wings level on this server: checking the refusal");
            check(problems, DreamManager.forceStart(player, DreamType.WAITING_ROOM).equals("no_wings"),
                    "without the Wings a dream did not refuse with no_wings");
            check(problems, !DreamManager.isDreaming(player), "a session exists without the Wings");
            check(problems, !player.getData(ModAttachments.DREAM_RETURN).isPending(),
                    "a return is pending without the Wings");
            check(problems, !com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager
                            .has(player, com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason.DREAM),
                    "a dream shield is on without the Wings");
            removePlayer(player);
            finish(helper, problems);
            return;
        }

        // The start command in the loop above may have opened a session. It is ended so the real
        // start below begins from no dream.
        DreamManager.forceEnd(player);

        // A recognisable inventory, so the return can be judged on it.
        player.getInventory().clearContent();
        player.getInventory().add(new ItemStack(Items.BREAD, 7));

        // The position before the dream; the wake-up must land within 2 blocks of it.
        Vec3 overworld = player.position();
        String problem = DreamManager.forceStart(player, DreamType.WAITING_ROOM);
        if (!problem.isEmpty()) {
            problems.add("waiting_room did not start: " + problem);
            removePlayer(player);
            finish(helper, problems);
            return;
        }

        boolean[] ended = {false};
        boolean[] sawWings = {false};
        // succeedWhen retries this every tick until it runs without throwing.
        helper.succeedWhen(() -> {
            var session = DreamManager.session(player);
            if (session.isPresent() && session.get().state() == DreamSession.State.DREAMING) {
                sawWings[0] = true;
                if (!WingsDimension.isWings(player.level()))
                    throw new net.minecraft.gametest.framework.GameTestAssertException(
                            "dreaming outside the Wings");
                // succeedWhen runs this every tick; the flag makes forceEnd run only once.
                if (!ended[0]) {
                    ended[0] = true;
                    DreamManager.forceEnd(player);
                    // The wake-up is checked on a later tick, once the session is gone.
                }
            }
            // sawWings keeps the empty session before the dream begins from being read as a
            // wake-up.
            if (sawWings[0] && session.isEmpty()) {
                // The checks for a dream that has ended.
                try {
                    if (WingsDimension.isWings(player.level()))
                        throw new net.minecraft.gametest.framework.GameTestAssertException(
                                "still in the Wings after waking");
                    if (player.position().distanceTo(overworld) > 2.0)
                        throw new net.minecraft.gametest.framework.GameTestAssertException(
                                "woke " + player.position().distanceTo(overworld) + " blocks away");
                    if (player.getData(ModAttachments.DREAM_RETURN).isPending())
                        throw new net.minecraft.gametest.framework.GameTestAssertException(
                                "the return is still pending");
                    if (count(player, Items.BREAD) != 7)
                        throw new net.minecraft.gametest.framework.GameTestAssertException(
                                "the inventory changed: " + count(player, Items.BREAD) + " bread");
                    if (com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager
                            .has(player, com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason.DREAM))
                        throw new net.minecraft.gametest.framework.GameTestAssertException(
                                "the dream shield is still on");
                    // The problems from the command loop are only reported here, because this path
                    // never calls finish.
                    if (!problems.isEmpty())
                        throw new net.minecraft.gametest.framework.GameTestAssertException(
                                String.join(" | ", problems));
                } finally {
                    // The player is removed only once out of the Wings and out of any session.
                    if (!WingsDimension.isWings(player.level()) && !DreamManager.isDreaming(player))
                        removePlayer(player);
                }
                return;
            }
            // Throwing makes succeedWhen retry on the next tick, until the 1600-tick timeout.
            throw new net.minecraft.gametest.framework.GameTestAssertException("waiting for the dream");
        });
    }

    private static int count(ServerPlayer player, Item item) {
        // Counted the way the snapshot counts, by registry id, with 0 when the item is absent.
        return InventorySnapshot.countItems(player.getInventory())
                .getOrDefault(BuiltInRegistries.ITEM.getKey(item), 0);
    }

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // nameUUIDFromBytes is deterministic: a name always maps to the same UUID. Each test
        // therefore uses its own name.
        var cookie = CommonListenerCookie.createInitial(new GameProfile(
                java.util.UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // Spectator and creative are always reported false, so the rules under test see a survival
        // player whatever the game mode.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The connection is the handler of an in-memory channel, so placeNewPlayer can send
        // packets without a socket.
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        net.neoforged.neoforge.network.registration.NetworkRegistry.configureMockConnection(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Stand the player on the test structure, not at the level origin.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1, 2.5));
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0, 0);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        // The player may already be gone; only a listed player is removed.
        try {
            // The player may already be gone, so only a listed player is removed.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null)
                player.server.getPlayerList().remove(player);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }

    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            // Only the first five problems go into the failure message; all of them are logged
            // above.
            helper.fail(problems.size() + " problem(s): "
                    + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
        }
    }
}
