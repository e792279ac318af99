// Stand-in (skeleton, to be filled): com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Type {}
}
