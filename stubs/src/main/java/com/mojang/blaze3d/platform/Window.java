// Stand-in for Blaze3D's Window: a fixed 854x480 window at GUI scale 2; its title is printed when set.
package com.mojang.blaze3d.platform;

import standin.HostOutput;

public class Window {
    private String title = "Minecraft";

    public void setTitle(String title) {
        if (title.equals(this.title)) return;
        this.title = title;
        HostOutput.line("window-title", title);
    }

    public String getTitle() { return title; }
    public int getWidth() { return 854; }
    public int getHeight() { return 480; }
    public double getGuiScale() { return 2.0; }
    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
    public boolean isFullscreen() { return false; }
}
