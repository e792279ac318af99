// Stand-in (skeleton, to be filled): com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
