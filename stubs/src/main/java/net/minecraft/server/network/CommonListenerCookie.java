// Stand-in (skeleton, to be filled): net.minecraft.server.network.CommonListenerCookie.
package net.minecraft.server.network;

public class CommonListenerCookie {
}
