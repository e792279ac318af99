// Stand-in (skeleton, to be filled): net.minecraft.client.resources.PlayerSkin.
package net.minecraft.client.resources;

public class PlayerSkin {
    public static class Model {}
}
