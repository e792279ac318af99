// Stand-in (skeleton, to be filled): net.minecraft.client.CameraType.
package net.minecraft.client;

public class CameraType {
}
