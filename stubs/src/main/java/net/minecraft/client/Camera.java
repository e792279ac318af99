// Stand-in (skeleton, to be filled): net.minecraft.client.Camera.
package net.minecraft.client;

public class Camera {
}
