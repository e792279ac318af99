// Stand-in (skeleton, to be filled): net.minecraft.client.KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}
