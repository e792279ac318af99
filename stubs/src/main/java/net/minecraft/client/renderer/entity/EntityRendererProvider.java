// Stand-in for Minecraft's EntityRendererProvider: makes an entity's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Context here gives only the dispatcher and font, unlike Minecraft's fuller Context.
     */
    class Context {
        private final EntityRenderDispatcher dispatcher;

        public Context(EntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }

        public Font getFont() { return Minecraft.getInstance().font; }
    }
}
