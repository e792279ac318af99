// Stand-in (skeleton, to be filled): net.neoforged.neoforge.registries.DeferredHolder.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T0, T1> {
}
