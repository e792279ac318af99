// Stand-in (skeleton, to be filled): net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public class DeltaTracker {
}
