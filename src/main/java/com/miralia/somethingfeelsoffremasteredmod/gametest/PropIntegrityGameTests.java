/*
 * Game tests for the mod's prop tracking, plus a revert tag that must load and save a full block
 * state and a Hearth anchor lookup for respawn points. Each test places blocks, records entries
 * through PropTracker, and then runs real game code: an explosion, survival block breaking, a
 * piston push, or an NBT load and save. It then compares block states, dropped items and tracker
 * entries with what it expects. check gathers every failed expectation into one list and finish
 * reports them together. Tests that need a player build one with mockPlayer and remove it in a
 * finally block, and wipe clears entries, blocks and drops at the end.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeData;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropKind;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The {@link PropTracker} contract in a real server: what a revert brings
 * back, what a moved block carries with it, and who owns the drops of a
 * record that is already stale.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class PropIntegrityGameTests {

    /**
     * Every test here names this template. Because the holder turns template prefixing off, it is
     * looked up as plain "empty" in the holder's "miralia" namespace.
     */
    public static final String EMPTY = "empty";

    /** An explosion removes props without drops and drops a swap's original block. */
    @GameTest(template = EMPTY, batch = "sfo_prop_integrity")
    public static void propsInExplosion(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        UUID owner = UUID.randomUUID();

        // Each case has its own cell two blocks apart along x. The drops near each cell are
        // counted apart, by item kind.
        BlockPos swap = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos prop = helper.absolutePos(new BlockPos(3, 1, 1));
        level.setBlock(swap, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
        // SWAP case: cracked bricks stand in the world and the record holds plain stone bricks as
        // the original state.
        PropTracker.record(level, swap,
                Blocks.STONE_BRICKS.defaultBlockState(), PropKind.SWAP, owner);
        level.setBlock(prop, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // PROP case: the original state is air, so the planks were placed where nothing stood.
        PropTracker.record(level, prop, Blocks.AIR.defaultBlockState(),
                PropKind.PROP, owner);

        Vec3 c = Vec3.atCenterOf(swap);
        // An explosion with no source entity.
        Explosion explosion = new Explosion(level, null, c.x, c.y, c.z, 3f,
                false, Explosion.BlockInteraction.DESTROY, List.of(swap, prop));
        // Fire the detonate event as the game does before finalizing.
        EventHooks.onExplosionDetonate(level, explosion, new ArrayList<>(),
                6.0D);
        // false turns off particles. The blast acts only on the two positions passed to the
        // constructor, so nearby blocks stay.
        explosion.finalizeExplosion(false);

        check(problems, level.getBlockState(swap).isAir()
                        && level.getBlockState(prop).isAir(),
                "the blast should remove both props: "
                        + level.getBlockState(swap) + ", "
                        + level.getBlockState(prop));
        check(problems, !PropTracker.isProp(level, swap)
                        && !PropTracker.isProp(level, prop),
                "the blast should forget both entries");
        // Exactly one stone brick item: the blast must turn the swap's drop into its recorded
        // original. Cracked bricks must not drop as well.
        check(problems, countItems(level, swap, Items.STONE_BRICKS) == 1,
                "the SWAP should drop the original stone bricks");
        check(problems, countItems(level, swap, Items.CRACKED_STONE_BRICKS) == 0,
                "the SWAP must not drop its variant");
        check(problems, countItems(level, prop, Items.OAK_PLANKS) == 0,
                "a PROP must drop nothing in a blast");

        wipe(level, swap, prop);
        finish(helper, problems);
    }

    /**
     * A record can outlive the block it was made for. A stale record must
     * neither change the drops of the block standing there now nor make a
     * revert recreate a block that is gone.
     */
    @GameTest(template = EMPTY, batch = "sfo_prop_integrity")
    public static void staleEntriesNeverDuplicate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        List<String> problems = new ArrayList<>();
        UUID owner = UUID.randomUUID();
        // The fake player is created before the try, so the finally block can always remove it,
        // even when a check or call throws.
        ServerPlayer player = mockPlayer(helper, "sfo-prop-integrity");

        try {
            // Survival mode makes destroyBlock follow the normal tool and drop rules rather than
            // creative breaking.
            player.setGameMode(GameType.SURVIVAL);

            // Prop broken by hand: the block and its record are both gone.
            BlockPos hand = helper.absolutePos(new BlockPos(1, 1, 1));
            level.setBlock(hand, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
            PropTracker.record(level, hand, Blocks.STONE_BRICKS.defaultBlockState(),
                    PropKind.SWAP, owner);
            // Bare hand on stone bricks: the message below calls this the wrong tool. The block
            // must still go and its record must be forgotten.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.gameMode.destroyBlock(hand);
            check(problems, level.getBlockState(hand).isAir(),
                    "the hand-broken swap should be gone");
            check(problems, !PropTracker.isProp(level, hand),
                    "breaking a prop without the right tool should forget it");

            // Stale SWAP entry on a tile that now holds a different block.
            BlockPos replaced = helper.absolutePos(new BlockPos(2, 1, 1));
            level.setBlock(replaced, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
            PropTracker.record(level, replaced,
                    Blocks.STONE_BRICKS.defaultBlockState(), PropKind.SWAP, owner);
            // Same flags as wipe, so the cracked bricks leave without drops and no other block is
            // placed. The test counts on the SWAP record still being there for a different block.
            level.setBlock(replaced, Blocks.COBBLESTONE.defaultBlockState(), 50);
            // With a pickaxe the cobblestone drops as normal. The check expects one cobblestone
            // and no stone bricks from the stale record.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.IRON_PICKAXE));
            player.gameMode.destroyBlock(replaced);
            check(problems, countItems(level, replaced, Items.COBBLESTONE) == 1
                            && countItems(level, replaced, Items.STONE_BRICKS) == 0,
                    "a stale SWAP entry must not replace the drops of the "
                            + "block that is there now");
            // Clears the cobblestone drop so it cannot affect later counts near this cell.
            clearItems(level, replaced);

            // A stale entry on a tile that is empty now must be forgotten by
            // a revert, not restored.
            BlockPos vanished = helper.absolutePos(new BlockPos(3, 1, 1));
            level.setBlock(vanished, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
            PropTracker.record(level, vanished,
                    Blocks.STONE_BRICKS.defaultBlockState(), PropKind.SWAP, owner);
            // The cell is emptied with the same silent flags, so this record now points at air.
            level.setBlock(vanished, Blocks.AIR.defaultBlockState(), 50);

            // And a live SWAP on the same ledger must still restore.
            BlockPos live = helper.absolutePos(new BlockPos(3, 1, 3));
            level.setBlock(live, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
            PropTracker.record(level, live, Blocks.STONE_BRICKS.defaultBlockState(),
                    PropKind.SWAP, owner);

            // revertAll returns how many blocks it restored. Both air cells must stay air, so the
            // count should be exactly 1 (the live swap).
            int restored = PropTracker.revertAll(server, owner);
            check(problems, level.getBlockState(hand).isAir()
                            && level.getBlockState(vanished).isAir(),
                    "the revert recreated a removed block: "
                            + level.getBlockState(hand) + ", "
                            + level.getBlockState(vanished));
            check(problems, level.getBlockState(live).is(Blocks.STONE_BRICKS)
                            && restored == 1,
                    "the revert should restore exactly the live swap, restored "
                            + restored + ", live " + level.getBlockState(live));
            check(problems, !PropTracker.isProp(level, vanished),
                    "the revert should drop the stale entry");
        } finally {
            removePlayer(player);
            // Cleanup covers x = 1..3 on both the z = 1 and z = 3 rows, which includes the live
            // swap at (3,1,3).
            for (int x = 1; x <= 3; x++) {
                wipe(level, helper.absolutePos(new BlockPos(x, 1, 1)),
                        helper.absolutePos(new BlockPos(x, 1, 3)));
            }
        }
        // finish runs after the finally block, so the player is already gone when the result is
        // reported.
        finish(helper, problems);
    }

    /**
     * Breaking a window swapped to a wall block drops the original glass
     * or pane, not the wall block.
     */
    @GameTest(template = EMPTY, batch = "sfo_prop_integrity")
    public static void brickedWindowGivesGlass(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        ServerPlayer player = mockPlayer(helper, "sfo-prop-window");

        try {
            player.setGameMode(GameType.SURVIVAL);
            BlockPos window = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockPos pane = helper.absolutePos(new BlockPos(3, 1, 1));
            level.setBlock(window, Blocks.STONE_BRICKS.defaultBlockState(), 3);
            // Each swap gets its own random owner. The test only looks at drops, not at reverts by
            // owner.
            PropTracker.record(level, window, Blocks.GLASS.defaultBlockState(),
                    PropKind.SWAP, UUID.randomUUID());
            level.setBlock(pane, Blocks.STONE_BRICKS.defaultBlockState(), 3);
            PropTracker.record(level, pane,
                    Blocks.GLASS_PANE.defaultBlockState(), PropKind.SWAP, UUID.randomUUID());

            // A pickaxe lets stone bricks drop normally. That way, a missing brick drop shows the
            // tracker replaced the drop, not that the tool was wrong.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.IRON_PICKAXE));
            player.gameMode.destroyBlock(window);
            player.gameMode.destroyBlock(pane);

            // The window must give one glass and no stone bricks; the pane case only checks for
            // its one pane.
            check(problems, countItems(level, window, Items.GLASS) == 1
                            && countItems(level, window, Items.STONE_BRICKS) == 0,
                    "the bricked-up window should give back its glass, not "
                            + "the wall block");
            check(problems, countItems(level, pane, Items.GLASS_PANE) == 1,
                    "the bricked-up pane should give back its pane");
        } finally {
            removePlayer(player);
            wipe(level, helper.absolutePos(new BlockPos(1, 1, 1)),
                    helper.absolutePos(new BlockPos(3, 1, 1)));
        }
        finish(helper, problems);
    }

    /**
     * A piston pushes a tracked prop; the entry must move with the block
     * to its new cell.
     */
    @GameTest(template = EMPTY, batch = "sfo_prop_integrity")
    public static void pistonCarriesProp(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();
        AABB bounds = helper.getBounds();
        // o is the structure's minimum corner, taken from its bounds, so the coordinates below are
        // relative to the test area.
        BlockPos o = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);

        // Piston at z=2 pushing east along y=1, with room to extend.
        BlockPos piston = o.offset(0, 1, 2);
        BlockPos from = piston.east();
        BlockPos to = from.east();
        // Clears x = 0..4 on rows y = 1 and y = 2 at z = 2. This frees the piston's cell, the cell
        // above it, and the cells the block moves into.
        for (int x = 0; x <= 4; x++) {
            // Flag 2 only updates clients, so clearing sends no neighbour updates to this row.
            level.setBlock(o.offset(x, 1, 2), Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(o.offset(x, 2, 2), Blocks.AIR.defaultBlockState(), 2);
        }

        level.setBlock(from, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        PropTracker.record(level, from, Blocks.AIR.defaultBlockState(),
                PropKind.PROP, UUID.randomUUID());

        BlockState pistonState = Blocks.PISTON.defaultBlockState()
                .setValue(PistonBaseBlock.FACING, Direction.EAST);
        // Also flag 2: neither the piston nor the redstone block sends neighbour updates, so the
        // push happens only through the event below.
        level.setBlock(piston, pistonState, 2);
        // The redstone block powers the piston. On the server the extend event does nothing
        // without a signal, and the check would then fail.
        level.setBlock(piston.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 2);

        // Event id 0 is the extend action, run at once instead of on a later tick. The direction
        // value tells it to push east.
        boolean pushed = level.getBlockState(piston)
                .triggerEvent(level, piston, 0, Direction.EAST.get3DDataValue());
        check(problems, pushed, "the piston should extend: piston "
                + level.getBlockState(piston) + ", from "
                + level.getBlockState(from) + ", to "
                + level.getBlockState(to) + ", beyond "
                + level.getBlockState(to.east()));

        // The entry must already be at the new cell while the block is still moving, before it
        // lands.
        check(problems, PropTracker.isProp(level, to),
                "the pushed prop should carry its entry to its new cell");
        check(problems, !PropTracker.isProp(level, from),
                "the old cell should no longer hold the entry");

        // Right after the push, the target cell holds a moving-block entity. finalTick lands the
        // planks now, so the next check sees the final block.
        if (level.getBlockEntity(to) instanceof PistonMovingBlockEntity travelling) {
            travelling.finalTick();
        }
        check(problems, level.getBlockState(to).is(Blocks.OAK_PLANKS)
                        && PropTracker.isProp(level, to),
                "the planks should land with their entry: "
                        + level.getBlockState(to));

        // The old cell now holds the moving piston head. Finishing it first stops it from landing
        // after wipe has cleared the area.
        if (level.getBlockEntity(from) instanceof PistonMovingBlockEntity head) {
            head.finalTick();
        }
        wipe(level, piston.above(), piston, from, to);
        finish(helper, problems);
    }

    /**
     * A revert keeps its full block state: it is saved as a block-state tag,
     * not a numeric id, and reads back as the same state.
     */
    @GameTest(template = EMPTY, batch = "sfo_prop_integrity")
    public static void changeRevertsSaveBlockStates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<String> problems = new ArrayList<>();

        // A facing other than the default makes sure the test checks the full state, not just the
        // block.
        BlockState torch = Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, Direction.WEST);
        UUID who = UUID.randomUUID();

        // Hand-built revert tag in the current shape.
        CompoundTag revert = new CompoundTag();
        // The kind is stored as an enum ordinal, so reordering RevertKind changes what old tags
        // load as.
        revert.putInt("kind", ChangeData.RevertKind.MOVE.ordinal());
        revert.putString("dim", level.dimension().location().toString());
        revert.putLong("from", BlockPos.ZERO.asLong());
        revert.putLong("to", BlockPos.ZERO.east().asLong());
        // Only the block-state compound is written; no numeric "state" key is added.
        revert.put("block_state", NbtUtils.writeBlockState(torch));

        ListTag reverts = new ListTag();
        reverts.add(revert);
        CompoundTag player = new CompoundTag();
        player.put("reverts", reverts);
        CompoundTag players = new CompoundTag();
        players.put(who.toString(), player);
        CompoundTag root = new CompoundTag();
        // Nesting is root → "players" → player UUID string → "reverts" list of compounds, the
        // shape ChangeData.load reads.
        root.put("players", players);

        ChangeData data = ChangeData.load(root, level.registryAccess());
        ChangeData.PlayerChange change = data.all().get(who);
        // In memory the revert holds a numeric state id. It must equal the torch's id, so the
        // block-state tag was turned back into the same west-facing state.
        check(problems, change != null && change.reverts().size() == 1
                        && change.reverts().get(0).stateId()
                        == Block.getId(torch),
                "the revert should load its moved state");

        CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
        CompoundTag again = (CompoundTag) saved.getCompound("players")
                .getCompound(who.toString()).getList("reverts", Tag.TAG_COMPOUND).get(0);
        // The saved tag must have the compound and no numeric "state" key.
        check(problems, again.contains("block_state", Tag.TAG_COMPOUND)
                        && !again.contains("state"),
                "the revert should be saved as a block-state tag, not a "
                        + "numeric id: " + again);
        // Block states are shared instances, so == on the state read back checks that block and
        // facing both match exactly.
        check(problems, NbtUtils.readBlockState(
                        level.holderLookup(Registries.BLOCK),
                        again.getCompound("block_state")) == torch,
                "the saved block state should read back as the torch");

        finish(helper, problems);
    }

    /**
     * A respawn point in an unloaded Nether position must not become the
     * Hearth bed, while a far Overworld respawn bed still counts.
     */
    @GameTest(template = EMPTY, batch = "sfo_prop_integrity")
    public static void netherAnchorIsNotTheHearthBed(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        ServerPlayer player = mockPlayer(helper, "sfo-prop-anchor");

        try {
            // Start from a clean ledger: no Hearth override, sleeps or beds.
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // Clears the Hearth override, recent sleeps and known beds on the player's ledger
            // before any respawn point is set.
            ledger.home().setHearthOverride(null);
            ledger.home().recentSleeps().clear();
            ledger.home().beds().clear();

            MinecraftServer server = player.server;

            // A spawn point set far out in the Nether.
            BlockPos far = new BlockPos(3_625_000, 64, 3_625_000);
            // The Nether may not be loaded in a test server, so this case runs only when that
            // level exists.
            if (server.getLevel(Level.NETHER) != null) {
                player.setRespawnPosition(Level.NETHER,
                        far, 0f, false, false);
                // Each time the respawn point changes below, invalidate comes before resolve.
                // Every case keeps this order.
                HearthManager.invalidate(player);
                Optional<HearthAnchor> anchor = HearthManager.resolve(player);
                // Passes if nothing resolves or if the anchor is of any kind other than
                // RESPAWN_BED.
                check(problems,
                        anchor.isEmpty() || anchor.get().kind()
                                != HearthAnchor.Kind.RESPAWN_BED,
                        "an unloaded Nether anchor became the Hearth bed: "
                                + anchor);
            }

            // The counter-case: a far, unloaded Overworld spawn point must
            // still resolve as the respawn bed.
            BlockPos farOverworld = new BlockPos(20_000_000, 64, 20_000_000);
            // This far Overworld point must still give a RESPAWN_BED anchor, even though nothing
            // is loaded around it.
            player.setRespawnPosition(Level.OVERWORLD,
                    farOverworld, 0f, false, false);
            HearthManager.invalidate(player);
            Optional<HearthAnchor> bed = HearthManager.resolve(player);
            check(problems, bed.isPresent() && bed.get().kind()
                            == HearthAnchor.Kind.RESPAWN_BED,
                    "an unloaded Overworld respawn bed should still count: "
                            + bed);

            // Clear the respawn point again.
            player.setRespawnPosition(Level.OVERWORLD,
                    null, 0f, false, false);
            // Invalidating again after clearing the respawn point leaves the player with no Hearth
            // state from this test before removal.
            HearthManager.invalidate(player);
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * Adds up stack sizes, not entities, so one entity holding two items counts as 2. The box
     * reaches 1.5 blocks past the cell on every side: x-1.5 to x+2.5 for a cell at x.
     */
    private static int countItems(ServerLevel level, BlockPos pos,
                                  Item item) {
        int n = 0;
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(pos).inflate(1.5))) {
            if (e.getItem().is(item)) n += e.getItem().getCount();
        }
        return n;
    }

    private static void wipe(ServerLevel level, BlockPos... positions) {
        for (BlockPos pos : positions) {
            PropTracker.forget(level, pos);
            // 50: update clients, skip shape updates, suppress drops.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
        }
        // Items are cleared in a second pass after every block is gone. Drops that land near a
        // cell already cleared are still removed.
        for (BlockPos pos : positions) clearItems(level, pos);
    }

    /**
     * Uses the same inflated box as countItems, so whatever could be counted near a cell is
     * removed.
     */
    private static void clearItems(ServerLevel level, BlockPos pos) {
        level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5))
                .forEach(Entity::discard);
    }

    /**
     * Records the message instead of failing at once, so later checks in the same test still run.
     */
    private static void check(List<String> problems, boolean condition,
                              String message) {
        if (!condition) problems.add(message);
    }

    /**
     * With no problems the test succeeds. Otherwise each problem is logged on its own and the
     * failure message joins them with " | " after the count.
     */
    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error(
                "[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): "
                + String.join(" | ", problems));
    }

    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        // A name-based UUID gives the same player id on every run for a given name.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name),
                false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation()) {
            // Always reports not spectating, whatever game mode is set later.
            @Override
            public boolean isSpectator() {
                return false;
            }
        };
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an embedded channel gives it a live Netty channel without a
        // socket, so placeNewPlayer can send packets to it.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        // Adds the player to the server's player list through the normal join path.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // Stand inside the structure, away from the strips the cases build on.
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1, 4.5));
        // Position (2.5, 1, 4.5) is at z 4.5, past the z = 1 and z = 3 rows the cases use, so the
        // player blocks none of their cells.
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0f, 0f);
        return player;
    }

    private static void removePlayer(ServerPlayer player) {
        try {
            // Removes the player only if the server still lists this UUID, so a player that has
            // already left is not removed twice.
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn(
                    "[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), e);
        }
    }
}
