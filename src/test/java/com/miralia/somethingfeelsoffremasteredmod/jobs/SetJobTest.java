/*
 * Builds a house with commands, then follows the Set through its lifecycle: refusals before a Set
 * or a snapshot exists, a build from the hearth_first snapshot, where it lands and what it holds,
 * discovery when the player comes near, and striking it back to nothing. record() reads the saved
 * record again on each call, so status changes made by commands show in later reads. planks()
 * counts blocks whose registry path ends in _planks inside a box, before and after the strike.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.world.set.SetSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.*;

/** The Set, a copy of the home built away from it from a hearth snapshot. */
class SetJobTest extends GameSession {
    /**
     * orElseThrow fails the test when the player has no saved record.
     */
    static SetSavedData.Record record() { return SetSavedData.get(game.server).find(game.player().getUUID()).orElseThrow(); }

    /** Planks of any wood: the copy's palette may differ from the home's. */
    static int planks(BoundingBox box) {
        int n = 0;
        // betweenClosed includes both corners, so a 7x4x7 box visits 196 positions.
        for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
            if (BuiltInRegistries.BLOCK.getKey(game.player().level().getBlockState(p).getBlock()).getPath().endsWith("_planks")) n++;
        return n;
    }

    @Test
    void theSetIsBuiltFromTheSnapshotFoundAndStruck() {
        run("/fill -3 64 -3 3 67 3 minecraft:oak_planks hollow", "/fill -2 64 -2 2 66 2 minecraft:air", "/setblock 0 64 -3 minecraft:oak_door",
                "/setblock 0 65 -3 minecraft:oak_door[half=upper]", "/setblock 1 64 1 minecraft:red_bed", "/setblock -2 64 2 minecraft:chest", "/sfo hearth set");
        // Before any build, remove reports that there is no Set.
        has(run("/sfo set remove"), "Dev has no Set.");
        // Setting the hearth alone is not enough; the build needs a ledger snapshot.
        has(run("/sfo set build"), "Dev has no hearth snapshot yet.");
        // The builder holds while a player looks toward its random site: the player looks at the ground and lets it go up.
        run("/sfo ledger snapshot hearth_first", "look 0 90");
        // The reply names the snapshot it builds from, here hearth_first.
        has(run("/sfo set build"), "Building the Set for Dev from hearth_first.");
        String out = awaitLine("The Set of Dev stands at ", 12);
        assertTrue(out.contains("The Set of Dev stands at "), out);

        SetSavedData.Record r = record();
        BoundingBox box = r.box().orElseThrow();
        BlockPos c = box.getCenter();
        // Horizontal distance of the Set's centre from the home at the origin; for a centre at
        // (200, y, 100) it is sqrt(40000 + 10000), about 223.6, inside the accepted 140 to 310.
        double far = Math.sqrt(c.getX() * c.getX() + c.getZ() * c.getZ());
        assertTrue(far >= 140 && far <= 310, "the Set stands " + far + " blocks from home");
        // More than 50 planks inside the box shows the walls were copied.
        assertTrue(planks(box) > 50, "the copy has no walls");
        // The show output is used as the failure message, so a missing effigy shows the whole
        // record.
        assertTrue(r.effigy().isPresent(), run("/sfo set show"));
        // A second build is refused and names where the first one stands.
        has(run("/sfo set build"), "The Set of Dev already stands at " + c.toShortString());
        has(run("/sfo set show"), "BUILT at " + c.toShortString() + " in minecraft:overworld · snapshot hearth_first");

        // Standing 10 blocks south of the centre for 100 ticks is enough to mark the Set
        // discovered.
        run("/tp Dev " + c.getX() + " 64 " + (c.getZ() + 10), "wait 100");
        assertTrue(record().discovered());

        has(run("/sfo set remove"), "Striking the Set of Dev at " + c.toShortString());
        has(awaitLine("The Set of Dev is struck; ", 12), "The Set of Dev is struck; " + r.blocks() + " blocks restored.");
        // After the strike the record remains with status REMOVED, no plank is left in the old
        // box, and remove then treats the player as having no Set.
        assertEquals(SetSavedData.Status.REMOVED, record().status());
        assertEquals(0, planks(box));
        has(run("/sfo set remove"), "Dev has no Set.");
    }
}
