// Stand-in for Minecraft's ResourceLocationException: a malformed resource location.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
