// Stand-in for NeoForge's RegisterGuiLayersEvent: mods add HUD layers, in drawing order, to the client's layer list (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final LinkedHashMap<ResourceLocation, LayeredDraw.Layer> layers;

    /** The poster passes the client's ordered layer map (vanilla layers already in it); it is edited in place. */
    public RegisterGuiLayersEvent(LinkedHashMap<ResourceLocation, LayeredDraw.Layer> layers) { this.layers = layers; }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("Layer already registered: " + id);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        if (!layers.containsKey(other)) {
            registerAboveAll(id, layer); // the poster's map may hold no vanilla layers: then it simply goes on top
            return;
        }
        if (layers.containsKey(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> order = new ArrayList<>(layers.entrySet());
        layers.clear();
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : order) {
            layers.put(e.getKey(), e.getValue());
            if (e.getKey().equals(other)) layers.put(id, layer);
        }
    }
}
