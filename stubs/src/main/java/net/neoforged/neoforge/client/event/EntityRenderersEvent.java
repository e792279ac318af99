// Stand-in for NeoForge's EntityRenderersEvent: mods register their entity renderers (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers;

        /** The poster passes the client's map of renderer providers. */
        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) { this.providers = providers; }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            providers.put(entityType, provider);
        }
    }
}
