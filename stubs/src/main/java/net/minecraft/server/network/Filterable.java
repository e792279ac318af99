// Stand-in (skeleton, to be filled): net.minecraft.server.network.Filterable.
package net.minecraft.server.network;

public class Filterable<T> {
}
