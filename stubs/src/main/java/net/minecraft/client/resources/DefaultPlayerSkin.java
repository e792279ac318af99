// Stand-in (skeleton, to be filled): net.minecraft.client.resources.DefaultPlayerSkin.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
