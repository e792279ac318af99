// Stand-in (skeleton, to be filled): net.neoforged.neoforge.registries.DeferredBlock.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
