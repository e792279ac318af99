// Stand-in for NeoForge's EventHooks: helpers the game calls to post events at fixed points.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class EventHooks {
    /** Posted after an explosion has collected its blocks and entities, before it destroys them. */
    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, double diameter) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, list));
    }
}
