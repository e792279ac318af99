// Stand-in for NeoForge's VanillaGuiLayers: names of the vanilla HUD layers the mod places its own layers by.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.withDefaultNamespace("camera_overlays");
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
}
