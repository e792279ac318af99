// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.SplashRenderer.
package net.minecraft.client.gui.components;

public class SplashRenderer {
}
