/*
 * Integration tests of the tampering change events. The setup builds a walled home with a door,
 * bed, chest, torches, a tamed wolf named Rex and a ghost light, then forces each event and checks
 * its log entry and its revert. The tests run in order on the same world: test 1 removes its extra
 * door, test 2 depends on the home built in setUp, and test 3 starts after test 2 has reverted
 * everything. The server config allows 60 real edits per hour so that fourteen forced edits in a
 * row are not throttled.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.*;

/** The fourteen change events forced on a small home, logged, and reverted. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChangeEventsJobTest extends GameSession {
    /**
     * DOOR is the gap broken in the north wall, CHEST sits inside the home, and PATH lies on the
     * walk route at x 20, one block below the player's feet.
     */
    static final BlockPos DOOR = new BlockPos(0, 64, -4), CHEST = new BlockPos(-3, 64, 2), PATH = new BlockPos(20, 63, 0);
    /**
     * A LinkedHashMap keeps insertion order, so the events fire in the order the arrays list them.
     */
    static final Map<String, TamperLog.Kind> KINDS = new java.util.LinkedHashMap<>();

    static {
        // ids and kinds pair by index and must stay the same length. Two events share
        // PLAYER_MOVED, so one log kind can stand for more than one event.
        String[] ids = {"torch_out", "torch_shift", "door_ajar", "wrong_slot", "worn_ground", "spike_mark", "hearth_painting",
                "tally_board", "somnambulist", "while_you_were_away", "pet_ignores", "second_bed", "misremembering", "ghost_light_betrayal"};
        TamperLog.Kind[] kinds = {TamperLog.Kind.TORCH_TAKEN_DOWN, TamperLog.Kind.MOVED_TORCH, TamperLog.Kind.OPENED_DOOR,
                TamperLog.Kind.SWAPPED_SLOT, TamperLog.Kind.WORN_GROUND, TamperLog.Kind.SPIKE_MARK, TamperLog.Kind.PAINTING,
                TamperLog.Kind.TALLY_BOARD, TamperLog.Kind.PLAYER_MOVED, TamperLog.Kind.PLAYER_MOVED, TamperLog.Kind.OTHER,
                TamperLog.Kind.SECOND_BED, TamperLog.Kind.SWAP, TamperLog.Kind.GHOST_LIGHT_MOVED};
        for (int i = 0; i < ids.length; i++) KINDS.put(ids[i], kinds[i]);
    }

    @Override
    String serverConfig() { return "[tampering]\n\tmaxRealEditsPerHour = 60\n"; }

    @Override
    String clientConfig() { return PLAIN_TEXT; }

    @BeforeAll
    static void setUp() {
        // Four oak-plank walls, three blocks high, enclose x and z from -4 to 4. The door gap is
        // broken out and the door is placed facing 180. The bed is slept in at night, and the
        // chest is opened before the wolf is summoned and bones are handed out in slot 0.
        lines("/fill -4 64 -4 4 66 -4 minecraft:oak_planks", "/fill -4 64 4 4 66 4 minecraft:oak_planks",
                "/fill -4 64 -3 -4 66 3 minecraft:oak_planks", "/fill 4 64 -3 4 66 3 minecraft:oak_planks",
                "break 0 64 -4", "break 0 65 -4", "look 180 0", "place minecraft:oak_door 0 64 -4",
                "place minecraft:red_bed 2 64 3", "place minecraft:chest -3 64 2", "place minecraft:torch 1 64 1",
                "place minecraft:torch 8 64 0", "place minecraft:torch -8 64 0", "use -3 64 2",
                "/time set 13000", "use 2 64 3", "sleep", "/summon minecraft:wolf 1 64 0", "/give Dev minecraft:bone 64", "hold 0");
        // Taming succeeds at random, so this feeds the wolf up to 40 times and stops as soon as
        // any animal is tame.
        for (int i = 0; i < 40 && !tame(); i++) game.run("interact wolf");
        // The name tag gives the wolf the name "Rex" that the pet_ignores check looks for. The
        // walk out past PATH and back, with 1500 ticks waited at each end, finishes the setup.
        lines("/give Dev minecraft:name_tag[custom_name='\"Rex\"']", "hold 1", "interact wolf", "place miralia:ghost_light 3 64 -2",
                "walk 20 64 0", "wait 1500", "walk -1 64 -1", "wait 1500");
    }

    static boolean tame() {
        return StreamSupport.stream(level().getAllEntities().spliterator(), false).anyMatch(e -> e instanceof TamableAnimal t && t.isTame());
    }

    static ServerLevel level() { return game.server.overworld(); }

    /**
     * The head of this list is treated as the newest entries: fourteen events' checks slice from
     * index 0 by the number of entries added.
     */
    static List<TamperLog.Entry> log() { return TamperLog.get(game.server).recent(game.player().getUUID(), 1000); }

    static ChangeData.Revert firstRevert(ChangeData.RevertKind kind) {
        // This takes the first pending revert of the given kind for Dev and throws if there is
        // none.
        return ChangeData.player(game.server, game.player().getUUID()).reverts().stream().filter(r -> r.kind() == kind).findFirst().orElseThrow();
    }

    static List<ItemStack> chest() {
        // The chest's stacks are copied into a list so that a before-and-after comparison through
        // toString shows any swapped slot.
        Container c = (Container) level().getBlockEntity(CHEST);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < c.getContainerSize(); i++) items.add(c.getItem(i));
        return items;
    }

    static boolean painting() {
        return StreamSupport.stream(level().getAllEntities().spliterator(), false).anyMatch(e -> e instanceof Painting && e.isAlive());
    }

    @Test
    @Order(1)
    void homeRuleSparesThePlayersOwnDoorBeforeTampering() {
        lines("/sfo phase set 2");
        // In phase 2 the only door is the home's own, and the forced event refuses to touch it.
        assertTrue(lines("/sfo event trigger door_ajar Dev force").get(0).contains("door_ajar did not reach Dev"));
        assertFalse(level().getBlockState(DOOR).getValue(DoorBlock.OPEN));
        lines("place minecraft:oak_door 30 64 0");
        // A second door 30 blocks out counts as away from home, so the same event now opens it.
        assertTrue(lines("/sfo event trigger door_ajar Dev force").get(0).contains("Delivered door_ajar"));
        assertTrue(level().getBlockState(new BlockPos(30, 64, 0)).getValue(DoorBlock.OPEN), "a door away from home opens");
        // The revert and the break remove that door, so later events see only the home door.
        lines("/sfo tamper revert Dev", "break 30 64 0");
        assertFalse(level().getBlockState(new BlockPos(30, 64, 0)).is(Blocks.OAK_DOOR));
    }

    @Test
    @Order(2)
    void fourteenChangesLandAreLoggedAndRevert() {
        // The event runs at phase 4 with the prompt book forced first, then waits 2 ticks before
        // the chest is snapshotted.
        lines("/sfo phase set 4", "/sfo event trigger prompt_book Dev force", "wait 2");
        List<ItemStack> chestBefore = chest();
        ChangeData.Revert torch = null;
        for (Map.Entry<String, TamperLog.Kind> e : KINDS.entrySet()) {
            // The log size is taken before each event so that only the entries it adds are
            // searched.
            int before = log().size();
            List<String> out = lines("/sfo event trigger " + e.getKey() + " Dev force");
            assertTrue(out.stream().anyMatch(l -> l.contains("Delivered " + e.getKey())), out.toString());
            if (e.getKey().equals("pet_ignores")) assertTrue(lines("walk 1 64 1", "interact wolf").contains("[entity] Rex did not respond"));
            if (e.getKey().equals("door_ajar")) assertTrue(level().getBlockState(DOOR).getValue(DoorBlock.OPEN));
            if (e.getKey().equals("torch_shift")) {
                // Checked where the move is taken: later events may put their own props on the freed cell.
                torch = firstRevert(ChangeData.RevertKind.MOVE);
                assertTrue(level().getBlockState(torch.to()).is(Blocks.TORCH) && level().getBlockState(torch.from()).isAir(), "the torch moved");
            }
            if (e.getKey().equals("wrong_slot")) assertNotEquals(chestBefore.toString(), chest().toString());
            // Two ticks let the event's log entry land before it is read.
            lines("wait 2");
            assertTrue(log().subList(0, log().size() - before).stream().anyMatch(x -> x.kind() == e.getValue()), e.getKey());
        }
        BlockPos bed = log().stream().filter(x -> x.kind() == TamperLog.Kind.SECOND_BED).findFirst().orElseThrow().pos();
        assertTrue(level().getBlockState(bed).getBlock() instanceof BedBlock);
        assertTrue(level().getBlockState(PATH).is(Blocks.DIRT_PATH));
        assertTrue(painting());
        // Fourteen events leave 10 entries in the tamper log.
        assertTrue(lines("/sfo tamper log Dev").get(0).contains("Tamper log of Dev (10 entries)"));

        List<String> reverted = lines("/sfo tamper revert Dev");
        // The second line of the revert report shows that nothing is left pending.
        assertTrue(reverted.get(1).contains("0 still pending"), reverted.toString());
        // Every change is undone: the torch, door, chest contents, bed, path and painting are each
        // back as before.
        assertTrue(level().getBlockState(torch.from()).is(Blocks.TORCH) && level().getBlockState(torch.to()).isAir(), "the torch is back");
        assertFalse(level().getBlockState(DOOR).getValue(DoorBlock.OPEN));
        assertEquals(chestBefore.toString(), chest().toString());
        assertTrue(level().getBlockState(bed).isAir());
        assertTrue(level().getBlockState(PATH).is(Blocks.GRASS_BLOCK));
        assertFalse(painting());
    }

    @Test
    @Order(3)
    void revertDropsWhatNoLongerMatchesAndRefusals() {
        lines("/sfo event trigger torch_shift Dev force");
        ChangeData.Revert moved = firstRevert(ChangeData.RevertKind.MOVE);
        // Breaking the moved torch at its new cell means the revert no longer matches, so it is
        // dropped rather than applied: 0 edits, 0 pending, and the list is empty.
        lines("break " + moved.to().getX() + " " + moved.to().getY() + " " + moved.to().getZ());
        assertTrue(lines("/sfo tamper revert Dev").get(1).contains("Reverted 0 edits, 0 still pending"));
        assertTrue(level().getBlockState(moved.from()).isAir(), "a torch the player took is not put back");
        assertTrue(ChangeData.player(game.server, game.player().getUUID()).reverts().isEmpty());

        lines("/sfo event trigger second_bed Dev force");
        // While the first second bed stands, a second one is refused.
        assertTrue(lines("/sfo event trigger second_bed Dev force").get(0).contains("cannot run for Dev"), "one second bed at a time");
        assertTrue(lines("/sfo event trigger nope Dev force").get(0).contains("No event called nope"));
        assertTrue(lines("/sfo event trigger torch_shift Nobody force").get(0).contains("No player was found"));
        assertTrue(lines("/sfo tamper log Nobody").get(0).contains("No player was found"));
    }
}
