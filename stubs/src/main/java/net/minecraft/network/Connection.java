// Stand-in (skeleton, to be filled): net.minecraft.network.Connection.
package net.minecraft.network;

public class Connection {
}
