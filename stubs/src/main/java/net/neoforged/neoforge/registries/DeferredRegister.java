// Stand-in (skeleton, to be filled): net.neoforged.neoforge.registries.DeferredRegister.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
    public static class Blocks {}
    public static class DataComponents {}
    public static class Items {}
}
