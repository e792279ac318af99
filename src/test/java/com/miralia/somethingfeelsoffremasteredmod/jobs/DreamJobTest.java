package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import org.junit.jupiter.api.*;

/** Dreams in the Wings, rolled at lying down or forced, and the way back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DreamJobTest extends GameSession {
    /** The operator's knobs: no playtime needed first, a dream on every sleep from phase 4. */
    @Override
    String serverConfig() { return "[dreams]\n\tminActiveHours = 0.0\n\tmaxChance = 1.0\n"; }

    static boolean inWings() { return game.player().level().dimension() == ModDimensions.THE_WINGS; }

    static int count(Item item) { return game.player().getInventory().countItem(item); }

    @Test
    @Order(1)
    void sleepingFromPhaseTwoRollsADreamThatLeavesAPage() {
        game.run("/sfo phase set 4");
        game.run("/sfo familiarity set 100");
        assertTrue(said(game.run("/sfo status"), "Dream chance 100.0% · a dream is possible"));
        run("place minecraft:red_bed 3 64 3", "/time set 13000", "walk 3.5 64 1.5", "use 3 64 3", "sleep");
        game.tick(60);
        assertTrue(inWings() && DreamManager.isDreaming(game.player()), "woke into a dream");
        assertTrue(said(game.run("/sfo dream end"), "Woke Dev."));
        game.tick(60);
        assertFalse(inWings());
        // The dream leaves its script page; read, it opens as a book.
        var inv = game.player().getInventory();
        int slot = 0;
        while (!BuiltInRegistries.ITEM.getKey(inv.getItem(slot).getItem()).toString().equals("miralia:script_page")) slot++;
        run("hold " + slot, "wait 1", "useitem");
        assertTrue(said(game.run("screen"), "Enter Dev."));
        game.run("click Done");
    }

    @Test
    @Order(2)
    void whatIsTakenInTheDreamStaysThere() {
        // No director event lays a page on the pillow beside the player while the items are counted.
        game.run("/sfo director pause");
        game.run("/give Dev minecraft:bread 5");
        game.player().getInventory().setItem(35, new ItemStack(Items.IRON_PICKAXE));
        assertTrue(said(game.run("/sfo dream start waiting_room"), "Dream waiting_room started for Dev."));
        game.tick(60);
        assertTrue(inWings());
        assertTrue(game.player().level().getBlockState(game.player().blockPosition().below()).canOcclude(), "the plot's floor is built");
        game.run("/give Dev minecraft:diamond 3");
        // A bundle found in the dream, in a slot before the pickaxe: it goes back with its own pickaxe only.
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.IRON_PICKAXE))));
        game.player().getInventory().add(bundle);
        game.run("walk 0.5 64 3"); // up to the bed: the dream lets go
        game.tick(80);
        assertFalse(inWings());
        assertEquals(5, count(Items.BREAD));
        assertEquals(0, count(Items.DIAMOND), "the dream's diamonds are gone");
        assertEquals(0, count(Items.BUNDLE));
        assertEquals(1, count(Items.IRON_PICKAXE), "the pickaxe held before the dream stays");
        assertEquals(1, count(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse("miralia:script_page"))),
                "one page a descent");
    }

    @Test
    @Order(3)
    void everyDreamTypeIsBuiltFromItsMaterial() {
        game.run("/fill -3 64 -3 3 66 3 minecraft:oak_planks");
        game.run("/fill -2 64 -2 2 65 2 minecraft:air");
        game.run("/sfo ledger snapshot hearth_first");
        game.run("/tp Dev 20.5 64 20.5");
        game.run("/damage Dev 100");
        game.run("respawn");
        for (String type : new String[] {"hall_of_doors", "waiting_room", "wrong_house", "where_you_fell"}) {
            assertTrue(said(game.run("/sfo dream start " + type), "Dream " + type + " started"), type);
            game.tick(60);
            assertTrue(inWings(), type);
            assertTrue(said(game.run("/sfo dream start hall_of_doors"), "could not start for Dev: busy right now"));
            game.run("/sfo dream end");
            game.tick(60);
            assertFalse(inWings(), type);
        }
    }

    @Test
    @Order(4)
    void refusals() {
        // No such dream: the command does not parse (its error line is plain chat, which may drift at phase 4).
        assertFalse(said(game.run("/sfo dream start nightmare"), "started"));
        assertFalse(DreamManager.isDreaming(game.player()));
        assertTrue(said(game.run("/sfo dream end"), "Dev is not dreaming."));
        assertFalse(inWings());
    }
}
