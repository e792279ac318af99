// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.gui.VanillaGuiLayers.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
