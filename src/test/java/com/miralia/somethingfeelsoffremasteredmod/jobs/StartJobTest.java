/*
 * Checks that the mod loaded: blocks, items, entities, effects, block entities, paintings and
 * events are registered, a config default is in place, and the descent sync reached the client's
 * HUD. The second test reads the status and event list commands, then checks the world and player
 * resets, including that a world reset without confirm changes nothing. The class sets no method
 * order, and the second test ends with the world reset to phase 0 after moving it to phase 3.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsProps;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.*;

/** The mod loads; the status and the resets. */
class StartJobTest extends GameSession {
    /**
     * All ids are looked up in the miralia namespace.
     */
    static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("miralia", path); }

    @Test
    void modLoadsWhole() {
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("ghost_light")));
        // 13 of the originals have a prop mapped; changing the prop table changes this count.
        assertEquals(13, WingsProps.originals().stream().filter(b -> WingsProps.propFor(b) != null).count());
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("prompt_book")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("understudy")));
        assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(id("sleepless")));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("ghost_light")));
        // Painting variants are read from the server's registry access, since they are data-driven
        // rather than in a built-in registry.
        assertEquals(6, game.server.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT).keySet().stream()
                .filter(k -> k.getNamespace().equals("miralia")).count());
        // The total of registered events; adding or removing one means updating this number.
        assertEquals(56, EventRegistry.all().size());
        assertEquals(75.0, ServerConfig.descentHours());
        // the descent sync payload reached the client's handler
        game.run("/sfo debug overlay");
        // The overlay line can only show phase 0 if the sync payload was handled on the client.
        assertTrue(game.run("hud").stream().anyMatch(l -> l.startsWith("[hud] SFO phase 0")));
    }

    @Test
    void statusListsAndResets() {
        List<String> status = game.run("/sfo status");
        assertTrue(status.get(0).contains("Status for Dev"));
        assertTrue(status.stream().anyMatch(l -> l.contains("Phase 0 (House Lights)")));
        assertTrue(status.size() >= 14, status.toString());
        List<String> list = game.run("/sfo event list 3");
        assertTrue(list.get(0).contains("phase 3"));
        assertTrue(list.stream().anyMatch(l -> l.contains("knock")));
        // The phase 3 list includes knock but not kettle.
        assertFalse(list.stream().anyMatch(l -> l.contains("kettle")), "kettle starts at phase 4");

        game.run("/sfo phase set 3");
        long before = DescentManager.descentId(game.server);
        // Without confirm the reset only replies asking for it.
        assertTrue(game.run("/sfo reset world").get(0).contains("confirm"));
        assertEquals(3, DescentManager.phase(game.server).id(), "refused without confirm");
        assertTrue(game.run("/sfo reset world confirm").get(0).contains("World reset"));
        assertEquals(0, DescentManager.phase(game.server).id());
        // A confirmed reset sets the phase back to 0 and starts a new descent id.
        assertNotEquals(before, DescentManager.descentId(game.server));
        // An unknown name is refused by the player argument before the reset runs.
        assertTrue(game.run("/sfo reset player Nobody").get(0).contains("No player was found"));
        assertTrue(game.run("/sfo reset player Dev").get(0).contains("Reset Dev"));
    }
}
