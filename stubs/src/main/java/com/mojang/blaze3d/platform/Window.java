// Stand-in (skeleton, to be filled): com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

public class Window {
}
