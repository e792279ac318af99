// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.toasts.ToastComponent.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}
