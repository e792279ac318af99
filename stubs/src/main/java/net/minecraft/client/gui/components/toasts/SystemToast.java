// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.toasts.SystemToast.
package net.minecraft.client.gui.components.toasts;

public class SystemToast {
    public static class SystemToastId {}
}
