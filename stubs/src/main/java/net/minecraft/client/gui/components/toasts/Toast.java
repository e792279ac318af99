// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.toasts.Toast.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
