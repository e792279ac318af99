// Stand-in (skeleton, to be filled): net.neoforged.neoforge.registries.DeferredItem.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
