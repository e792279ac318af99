// Stand-in for Minecraft's LayeredDraw (with NeoForge's layer names): the HUD's ordered layers. A named
// layer is announced through RenderGuiLayerEvent.Pre and skipped when that is canceled.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LayeredDraw {
    private final List<ResourceLocation> names = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) { return add(null, layer); }

    public LayeredDraw add(ResourceLocation name, Layer layer) {
        names.add(name);
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (int i = 0; i < layers.size(); i++) {
            ResourceLocation name = names.get(i);
            if (name != null && NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(name)).isCanceled()) continue;
            layers.get(i).render(graphics, delta);
        }
    }

    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
