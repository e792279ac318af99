/*
 * Integration tests confirming that the client side is wired in: the config screen, the playbill's
 * item property, the Wings dimension effects, the entity renderers and the breathe key. Each check
 * reads registries or printed output inside the running client, and the phantom check fixes the
 * player's random seed so that the spot it picks is repeatable.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.client.ModItemProperties;
import com.miralia.somethingfeelsoffremasteredmod.client.fx.WingsEffects;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillItem;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;
import java.util.List;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.*;

/** The client part loads, joined through the events NeoForge fires. */
class ClientJobTest extends GameSession {
    static float edition(PlaybillEdition edition) {
        ItemStack bill = PlaybillItem.create(ModItems.PLAYBILL.get(), edition);
        // The registered property function is called directly with no level or entity and seed 0.
        // Closing night reads 1 and the first edition reads 0.
        return ItemProperties.getProperty(bill, ModItemProperties.PLAYBILL_EDITION).call(bill, null, null, 0);
    }

    @Test
    void clientPartIsJoined() {
        // This opens the mod's config screen, prints it, and closes it with esc.
        String config = run("config miralia", "screen", "esc");
        assertTrue(config.contains("[screen] miralia configuration") && config.contains("[client]"), config);
        assertEquals(1f, edition(PlaybillEdition.CLOSING_NIGHT));
        assertEquals(0f, edition(PlaybillEdition.FIRST));
        assertInstanceOf(WingsEffects.class, DimensionSpecialEffects.EFFECTS.get(ModDimensions.THE_WINGS_EFFECTS));
        var providers = game.client.getEntityRenderDispatcher().providers;
        // Each of the four mod entity types must have a renderer provider. The failure message
        // names the missing type.
        for (var type : List.of(ModEntities.UNDERSTUDY, ModEntities.ONLOOKER, ModEntities.EFFIGY, ModEntities.REMNANT))
            assertTrue(providers.containsKey(type.get()), type.getId().toString());
        // The onlooker phantom is drawn by its renderer on the client.
        game.player().getRandom().setSeed(0); // the spot it picks
        String phantom = run("/sfo phantom onlooker Dev", "wait 5");
        assertTrue(phantom.contains("[entity] miralia:onlooker appears"), phantom);
        // A printed "renderer of" line would mean the phantom was not drawn by its own renderer.
        assertFalse(phantom.contains("renderer of"), phantom);
    }

    @Test
    void breatheKeyReachesTheServerUntilItsLimit() {
        String out = run("key key.miralia.breathe", "wait 2");
        assertTrue(out.contains("[actionbar] You hold your breath. Nothing happens. For now."), out);
        // Up to eight more presses, each followed by 2 ticks, run until the server reports the
        // limit.
        for (int i = 0; i < 8 && !out.contains("hold it any longer"); i++) out = run("key key.miralia.breathe", "wait 2");
        assertTrue(out.contains("[actionbar] You can't hold it any longer."), out);
    }
}
