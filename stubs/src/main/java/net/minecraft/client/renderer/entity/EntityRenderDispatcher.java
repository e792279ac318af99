// Stand-in for Minecraft's EntityRenderDispatcher: the entity renderers by type (made from the providers mods
// register) and where the camera is.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    /** What EntityRenderersEvent.RegisterRenderers fills. */
    public final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityRendererProvider<T> provider = (EntityRendererProvider<T>) providers.get(entity.getType());
        if (provider == null) return null;
        // Each renderer is made on its first request and then cached, while the game makes them
        // all up front when resources reload.
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), t -> provider.create(new EntityRendererProvider.Context(this)));
    }

    public double distanceToSqr(Entity entity) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return entity.distanceToSqr(cam.x, cam.y, cam.z);
    }
}
