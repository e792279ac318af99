// Stand-in (skeleton, to be filled): net.neoforged.neoforge.capabilities.Capabilities.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class ItemHandler {}
}
